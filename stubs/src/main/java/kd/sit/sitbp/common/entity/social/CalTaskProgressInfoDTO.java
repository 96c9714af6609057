// Stand-in for the suite's progress of a calculation or declaration task.
package kd.sit.sitbp.common.entity.social;

import java.io.Serializable;

/** Progress counts of a task kept in the app cache; status 2 is completed. */
public class CalTaskProgressInfoDTO implements Serializable {
    private static final long serialVersionUID = 1L;

    public int total;
    public int success;
    public int fail;
    public int status;
    public int taskNum;

    public int getTotal() {
        return total;
    }

    public int getSuccess() {
        return success;
    }

    public void setSuccess(int success) {
        this.success = success;
    }

    public int getFail() {
        return fail;
    }

    public void setFail(int fail) {
        this.fail = fail;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getTaskNum() {
        return taskNum;
    }
}
