// Stand-in for the suite's value accessor of split algorithms.
package kd.sit.sitbp.common.api.algo;

public interface SplitValueHandler<T, V> {

    /** The key of the row in the split ratios. */
    String getKey(T row);

    V getValue(T row);

    void setValue(T row, V value);
}
