// Stand-in for the suite's plain business message (status code plus text).
package kd.sit.sitbp.common.model;

import java.io.Serializable;

import kd.sit.sitbp.common.api.BizMessage;

public class DefaultBizMessage implements BizMessage, Serializable {
    private final int status;
    private final String message;

    public DefaultBizMessage(int status, String message) {
        this.status = status;
        this.message = message;
    }

    @Override
    public int getStatus() {
        return status;
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return status + ":" + message;
    }
}
