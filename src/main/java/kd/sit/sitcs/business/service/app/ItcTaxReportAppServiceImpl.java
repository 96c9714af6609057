/*
 * Report service for app id itc, writing to itc_taxcalreport and itc_taxtaskrecord.
 */
package kd.sit.sitcs.business.service.app;

public class ItcTaxReportAppServiceImpl extends BaseTaxReportAppServiceImpl {

    public ItcTaxReportAppServiceImpl() {
        super("itc");
    }

}
