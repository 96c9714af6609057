/*
 * Raw data service contract resolved through BizServiceFactory under the app id plus
 * "TaxRawDataAppService".
 */
package kd.sit.sitcs.business.api.app;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sit.sitbp.common.api.BizService;
import kd.sit.sitbp.common.model.TaxDataGetContext;
import kd.sit.sitbp.common.util.BizServiceFactory;

public interface TaxRawDataAppService extends BizService {

    static TaxRawDataAppService lookUpTaxRawDataAppService(String appId) {
        return BizServiceFactory.lookup(appId + "TaxRawDataAppService");
    }

    /**
     * Takes the whole fetch context as query input and returns an array.
     */
    DynamicObject[] queryTaxRawDataStatus(TaxDataGetContext param);
}
