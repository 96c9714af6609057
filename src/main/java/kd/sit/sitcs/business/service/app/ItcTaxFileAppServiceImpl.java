/*
 * Tax file service for app id itc, named itcTaxFileAppService.
 */
package kd.sit.sitcs.business.service.app;

public class ItcTaxFileAppServiceImpl extends BaseTaxFileAppServiceImpl {

    public ItcTaxFileAppServiceImpl() {
        super("itc");
    }

}
