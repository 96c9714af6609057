/*
 * Supplies the split-value handler for LocalCalSplitAlgoHandler. The handler reads and writes an
 * entry row's calvalue and keys each row by its parent's id. Both the initializer and the handler
 * are stateless singletons.
 */
package kd.sit.sitcs.business.taxdata.algo;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sit.sitbp.common.api.algo.SplitAlgoParamInitializer;
import kd.sit.sitbp.common.api.algo.SplitValueHandler;

public class LocalCalSplitAlgoParamInitializer implements SplitAlgoParamInitializer {
    public static final LocalCalSplitAlgoParamInitializer INSTANCE = new LocalCalSplitAlgoParamInitializer();
    @Override
    public SplitValueHandler splitValueHandler() {
        return TaxDataSplitValueHandler.INSTANCE;
    }

    static class TaxDataSplitValueHandler implements SplitValueHandler<DynamicObject,Object> {
        public static final TaxDataSplitValueHandler INSTANCE = new TaxDataSplitValueHandler();
        @Override
        public Object getValue(DynamicObject targetData) {
            return targetData.get("calvalue");
        }

        @Override
        public void setValue(DynamicObject targetData, Object value) {
            targetData.set("calvalue",value);
        }

        @Override
        public String getKey(DynamicObject targetData) {
            // The key is the parent row's id as a string, the same form that String.valueOf gives
            // the source ids in LocalCalSplitAlgoHandler's ratio map.
            return ((DynamicObject)targetData.getParent()).getString("id");
        }
    }
}
