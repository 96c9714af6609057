// Stand-in for the suite's single-result wrapper.
package kd.sit.sitbp.common.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.sit.sitbp.common.enums.ResultStatusEnum;

/** Outcome of one operation: success flag, status, message and the data on success. */
public class BaseResult<T> implements Serializable {
    private static final long serialVersionUID = 1L;

    protected boolean success;
    protected int status;
    protected String message;
    protected T data;

    public BaseResult(boolean success, int status, String message, T data) {
        this.success = success;
        this.status = status;
        this.message = message;
        this.data = data;
    }

    public static <T> BaseResult<T> success(T data) {
        return new BaseResult<>(true, ResultStatusEnum.SUCCESS.getCode(), null, data);
    }

    public static <T> BaseResult<T> fail(String message) {
        return new BaseResult<>(false, ResultStatusEnum.ERROR.getCode(), message, null);
    }

    public static <T> BaseResult<T> fromException(Throwable e) {
        return fail(e.getMessage() == null ? e.toString() : e.getMessage());
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public T getData() {
        return data;
    }

    /** The response map: success, status, message and data (the data only when asked for, else an empty list). */
    public Map<String, Object> toMap(boolean withData) {
        Map<String, Object> map = new LinkedHashMap<>(8);
        map.put("success", success);
        map.put("status", status);
        map.put("message", message);
        map.put("data", withData ? data : new ArrayList<>(0));
        return map;
    }
}
