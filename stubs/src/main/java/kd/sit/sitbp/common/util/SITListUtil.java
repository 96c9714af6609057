// Stand-in for the suite's list helpers.
package kd.sit.sitbp.common.util;

import java.util.ArrayList;
import java.util.List;

/** List chunking and emptiness. */
public final class SITListUtil {

    private SITListUtil() {
    }

    /** Consecutive chunks of at most size elements; null or empty gives no chunk. */
    public static <T> List<List<T>> split(List<T> list, int size) {
        List<List<T>> chunks = new ArrayList<>();
        for (int i = 0; list != null && i < list.size(); i += size) {
            chunks.add(new ArrayList<>(list.subList(i, Math.min(i + size, list.size()))));
        }
        return chunks;
    }

    public static boolean isEmpty(List<?> list) {
        return list == null || list.isEmpty();
    }
}
