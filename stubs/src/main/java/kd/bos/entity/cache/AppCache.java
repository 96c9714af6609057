// Stand-in for the platform's app cache: one in-memory key/value map per region, shared by all threads.
package kd.bos.entity.cache;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.orm.Values;

public final class AppCache {

    /**
     * Regions live only in this process's memory, unlike the platform's app cache, which is a
     * distributed cache shared across servers.
     */
    private static final Map<String, IAppCache> REGIONS = new ConcurrentHashMap<>();

    private AppCache() {
    }

    public static IAppCache get(String region) {
        return REGIONS.computeIfAbsent(String.valueOf(region), r -> new Region());
    }

    private static final class Region implements IAppCache {

        private final Map<String, Object> values = new ConcurrentHashMap<>();

        @Override
        @SuppressWarnings("unchecked")
        public <T> T get(String key, Class<T> type) {
            Object v = values.get(key);
            if (v == null || type.isInstance(v)) {
                return (T) v;
            }
            // numbers and texts written in another form (e.g. by the start)
            if (type == Integer.class) {
                return (T) Integer.valueOf((int) Values.toLong(v));
            }
            if (type == Long.class) {
                return (T) Long.valueOf(Values.toLong(v));
            }
            if (type == Boolean.class) {
                return (T) Values.toBool(v);
            }
            if (type == Set.class && v instanceof Collection) {
                return (T) new HashSet<>((Collection<?>) v);
            }
            return type == String.class ? (T) Values.toStr(v) : type.cast(v);
        }

        @Override
        public void put(String key, Object value) {
            if (value == null) {
                values.remove(key);
            } else {
                values.put(key, value);
            }
        }

        @Override
        public void remove(String key) {
            values.remove(key);
        }
    }
}
