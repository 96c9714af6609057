// Stand-in for the suite's supplier of the value accessor used by split algorithms.
package kd.sit.sitbp.common.api.algo;

import kd.bos.dataentity.entity.DynamicObject;

public interface SplitAlgoParamInitializer {

    SplitValueHandler<DynamicObject, Object> splitValueHandler();
}
