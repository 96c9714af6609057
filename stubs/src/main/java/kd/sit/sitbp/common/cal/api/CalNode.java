// Stand-in for the suite's parsed calculation expression.
package kd.sit.sitbp.common.cal.api;

import java.util.Map;

public interface CalNode<T> {

    /** The value of the expression with the given variables (a variable may be a map, e.g. TP: item id -> value). */
    T result(Map<Object, Object> params);
}
