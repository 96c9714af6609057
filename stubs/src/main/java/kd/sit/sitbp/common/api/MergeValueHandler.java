// Stand-in for the suite's value accessor of a merge.
package kd.sit.sitbp.common.api;

import java.util.Map;

public interface MergeValueHandler<T, V> {

    V get(T row);

    void set(T row, V value, Map<String, Object> param);
}
