// Stand-in for the suite's API request parameter: fix (kept with a cached context) and temp (per request) params plus the request status.
package kd.sit.sitbp.common.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

public class ApiParam<R> implements Serializable {
    private final Map<String, Object> fixParams = new HashMap<>(16);
    // Per-request state is transient, so a context restored from the cache starts clean.
    private transient Map<String, Object> tempParams;
    private transient boolean failed;
    private transient String message;

    public void addFixParam(String key, Object value) {
        fixParams.put(key, value);
    }

    public Object getFixParam(String key) {
        return fixParams.get(key);
    }

    public Object removeFixParam(String key) {
        return fixParams.remove(key);
    }

    private Map<String, Object> temp() {
        if (tempParams == null) {
            tempParams = new HashMap<>(8);
        }
        return tempParams;
    }

    public void addTempParam(String key, Object value) {
        temp().put(key, value);
    }

    @SuppressWarnings("unchecked")
    public <V> V getTempParam(String key) {
        return (V) temp().get(key);
    }

    @SuppressWarnings("unchecked")
    public <V> V removeTempParam(String key) {
        return (V) temp().remove(key);
    }

    public Object computeTempParamIfAbsent(String key, Function<String, ?> creator) {
        return temp().computeIfAbsent(key, creator);
    }

    /** Fails the whole request; messages of repeated calls are joined. */
    public void requestFail(String msg) {
        failed = true;
        if (message == null || message.isEmpty()) {
            message = msg;
        } else if (msg != null && !message.contains(msg)) {
            message = message + "; " + msg;
        }
    }

    public boolean isSuccess() {
        return !failed;
    }

    public String getMessage() {
        return message;
    }

    /**
     * The response: success (only when flag and the request did not fail), status 200 or 400,
     * message and data (the per-key results). The map is mutable.
     */
    public Map<String, Object> toMap(boolean flag) {
        boolean ok = flag && isSuccess();
        Map<String, Object> map = new LinkedHashMap<>(8);
        map.put("success", ok);
        map.put("status", ok ? 200 : 400);
        map.put("message", message);
        map.put("data", resultData());
        return map;
    }

    /** Per-key results of the request; none here. */
    protected Object resultData() {
        return new ArrayList<>(0);
    }
}
