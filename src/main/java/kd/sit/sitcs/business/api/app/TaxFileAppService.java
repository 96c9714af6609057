/*
 * Declares no methods of its own; the lookup resolves the implementation registered under the app
 * id plus "TaxFileAppService".
 */
package kd.sit.sitcs.business.api.app;

import kd.sit.sitbp.common.api.BizService;
import kd.sit.sitbp.common.util.BizServiceFactory;

public interface TaxFileAppService extends BizService {
    static TaxFileAppService lookUpTaxFileAppService(String appId) {
        return BizServiceFactory.lookup(appId + "TaxFileAppService");
    }
}
