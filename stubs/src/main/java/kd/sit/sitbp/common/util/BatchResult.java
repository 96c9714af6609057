// Stand-in for the suite's batch result.
package kd.sit.sitbp.common.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.sit.sitbp.common.enums.ResultStatusEnum;

/**
 * Outcome of a batch: the items that succeeded and the failed ones with their messages. A
 * successful batch may still hold failed items (partly successful).
 */
public class BatchResult<T> implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final int FAIL = ResultStatusEnum.ERROR.getCode();

    private boolean success;
    private String message;
    private final List<T> successResult = new ArrayList<>();
    private final List<ResultItem<T>> failResultOriginal = new ArrayList<>();

    /** Successful: every item succeeded; unsuccessful: every item failed. */
    public BatchResult(boolean success, List<T> data) {
        this.success = success;
        if (data != null) {
            for (T item : data) {
                if (success) {
                    successResult.add(item);
                } else {
                    failResultOriginal.add(new ResultItem<>(item, null, FAIL));
                }
            }
        }
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public List<T> getSuccessResult() {
        return successResult;
    }

    public List<ResultItem<T>> getFailResultOriginal() {
        return failResultOriginal;
    }

    /** Records a failed item; it leaves the successes if it was one. */
    public void addFailItem(T item, String message, int status) {
        successResult.remove(item);
        failResultOriginal.add(new ResultItem<>(item, message, status));
    }

    /** Moves one successful item to the failures; null or an item not among the successes is ignored. */
    public void successItemToFail(T item, String message) {
        if (item != null && successResult.remove(item)) {
            failResultOriginal.add(new ResultItem<>(item, message, FAIL));
        }
    }

    /** Moves every success to the failures; failBatch also marks the whole batch failed with the message. */
    public void successToFail(String message, boolean failBatch) {
        for (T item : successResult) {
            failResultOriginal.add(new ResultItem<>(item, message, FAIL));
        }
        successResult.clear();
        if (failBatch) {
            this.success = false;
            this.message = message;
        }
    }
}
