// Stand-in for the suite's supplier of row accessors used by MergeAlgorithm.
package kd.sit.sitbp.common.api;

import java.util.Date;

public interface MergeAlgorithmParamInitializer<T> {

    MergeValueHandler<T, Object> mergeValueHandler();

    MergeLatestBy<T, Date> mergeLatestBy();

    String mergeAppendSplit();
}
