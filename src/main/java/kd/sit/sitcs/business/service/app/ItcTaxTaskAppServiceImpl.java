/*
 * Tax task service bound to app id itc through its base class.
 */
package kd.sit.sitcs.business.service.app;

public class ItcTaxTaskAppServiceImpl extends BaseTaxTaskAppServiceImpl {

    public ItcTaxTaskAppServiceImpl() {
        super("itc");
    }

}
