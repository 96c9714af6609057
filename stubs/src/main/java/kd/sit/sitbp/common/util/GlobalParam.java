// Stand-in for the suite's per-thread parameter cache.
package kd.sit.sitbp.common.util;

import java.util.HashMap;
import java.util.Map;

/** Parameters cached for the current thread; pool threads clear them when their work ends. */
public final class GlobalParam {

    private static final ThreadLocal<Map<String, Object>> PARAMS = ThreadLocal.withInitial(HashMap::new);

    private GlobalParam() {
    }

    public static void remove() {
        PARAMS.remove();
    }
}
