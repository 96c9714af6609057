// Stand-in for the suite's tax-data algorithm handler contract and its lookup by algorithm code.
package kd.sit.sitbp.common.api.algo;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.extension.Registry;
import kd.sit.sitbp.common.model.algo.TaxDataDynObjWrapper;
import kd.sit.sitbp.common.util.BaseResult;
import kd.sit.sitbp.common.util.BatchResult;

public interface AlgoHandler {

    /** Works on the target rows with their source rows (grouped by target id); per-target failures are fail items. */
    BatchResult<DynamicObject> handleData(List<TaxDataDynObjWrapper> targets, Map<Long, List<TaxDataDynObjWrapper>> sources,
            Map<String, Object> param);

    /** The handler registered as "algohandler.&lt;code&gt;", or a failure. */
    static BaseResult<AlgoHandler> genAlgoHandler(String code) {
        try {
            AlgoHandler handler = Registry.instance("algohandler." + code);
            return handler != null ? BaseResult.success(handler)
                    : BaseResult.fail(ResManager.loadKDString("算法{0}没有注册处理器。", "AlgoHandler_0", "sit-sitbp-common", code));
        } catch (RuntimeException e) {
            return BaseResult.fromException(e);
        }
    }
}
