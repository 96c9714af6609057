/*
 * Calculation service bound to app id itc through its base class.
 */
package kd.sit.sitcs.business.service.app;

public class ItcTaxCalAppServiceImpl extends BaseTaxCalAppServiceImpl {
    public ItcTaxCalAppServiceImpl() {
        super("itc");
    }
}
