// Stand-in for the suite's "latest wins" time accessor of a merge.
package kd.sit.sitbp.common.api;

import java.util.Map;

public interface MergeLatestBy<T, V> {

    V getSrc(T row, Map<String, Object> param);

    V getTarget(T row, Map<String, Object> param);

    void setTarget(T row, V value, Map<String, Object> param);
}
