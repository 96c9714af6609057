// Stand-in for the suite's timing logger: start/end points with elapsed milliseconds.
package kd.sit.sitbp.common.model;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.logging.Log;

public class EffectLogger {
    private final String prefix;
    private final Log log;
    private final Map<String, Long> starts = new ConcurrentHashMap<>();

    public EffectLogger(String name, String number, Log log) {
        this.prefix = name + "[" + number + "] ";
        this.log = log;
    }

    public void start(String point) {
        starts.put(point, System.currentTimeMillis());
    }

    public void end(String point) {
        end(point, null);
    }

    /** Logs the time since start(point); an end without start logs "?". */
    void end(String point, String detail) {
        Long t = starts.remove(point);
        log.info(prefix + point + " cost " + (t == null ? "?" : System.currentTimeMillis() - t) + "ms"
                + (detail == null ? "" : " " + detail));
    }

    public void log(String message) {
        log.info(prefix + message);
    }

    public void error(String message, Throwable e) {
        log.error(prefix + message, e);
    }
}
