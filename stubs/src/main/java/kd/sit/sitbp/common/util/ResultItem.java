// Stand-in for the suite's failed item of a batch result.
package kd.sit.sitbp.common.util;

import java.io.Serializable;

/** One failed item: the original data object, the message and the status. */
public class ResultItem<T> implements Serializable {
    private static final long serialVersionUID = 1L;

    private final T data;
    private final String message;
    private final int status;

    public ResultItem(T data, String message, int status) {
        this.data = data;
        this.message = message;
        this.status = status;
    }

    public T getData() {
        return data;
    }

    public String getMessage() {
        return message;
    }
}
