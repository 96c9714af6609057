/*
 * Shared data-access helpers, each bound to one entity by name. Interface fields are implicitly
 * public static final, so each helper is created once when the interface is initialized and then
 * shared by all callers.
 */
package kd.sit.sitcs.business.sinsur.dcl;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public interface DclServiceHelper {

    HRBaseServiceHelper SINSUR_PERSON_HELPER = new HRBaseServiceHelper("hcsi_sinsurperson");
    HRBaseServiceHelper SINSUR_FILE_HELPER = new HRBaseServiceHelper("hcsi_sinsurfile");
    HRBaseServiceHelper DCL_PERSON_HELPER = new HRBaseServiceHelper("hcsi_dclperson");
    HRBaseServiceHelper DCL_RECODE_HELPER = new HRBaseServiceHelper("hcsi_dclrecord");
    HRBaseServiceHelper SINSUR_BASE_HELPER = new HRBaseServiceHelper("hcsi_sinsurbase");
    HRBaseServiceHelper EMP_ENTREL_HELPER = new HRBaseServiceHelper("hrpi_empentrel");
    HRBaseServiceHelper TRIAL_PERIOD_HELPER = new HRBaseServiceHelper("hrpi_trialperiod");
    HRBaseServiceHelper PERCRE_HELPER = new HRBaseServiceHelper("hrpi_percre");
    HRBaseServiceHelper PERNONTSPROP_HELPER = new HRBaseServiceHelper("hrpi_pernontsprop");
    /**
     * DclMultiThreadService reads item id, group id and insurance-type attribute id through this
     * helper to build its item lookup table.
     */
    HRBaseServiceHelper SINSUR_ITEM_HELPER = new HRBaseServiceHelper("sitbs_insuranceitem");
    HRBaseServiceHelper DCL_FILE_EXP_HELPER = new HRBaseServiceHelper("hcsi_dclfileexp");

}
