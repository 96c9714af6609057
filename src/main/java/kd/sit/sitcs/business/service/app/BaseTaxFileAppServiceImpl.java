/*
 * Base for app-specific tax file services; it stores an app id and derives the service name from
 * it, so itc gives itcTaxFileAppService.
 */
package kd.sit.sitcs.business.service.app;

import kd.sit.sitcs.business.api.app.TaxFileAppService;

public abstract class BaseTaxFileAppServiceImpl implements TaxFileAppService {

    private final String appId;

    protected BaseTaxFileAppServiceImpl(String appId) {
        this.appId = appId;
    }


    @Override
    public String name() {
        return appId + "TaxFileAppService";
    }

}
