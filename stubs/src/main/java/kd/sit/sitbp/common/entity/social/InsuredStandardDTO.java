// Stand-in for the suite's insured standard reference.
package kd.sit.sitbp.common.entity.social;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** An insured standard version: its item configurations, currency and result table. */
public class InsuredStandardDTO implements Serializable {
    private static final long serialVersionUID = 1L;

    public Long vid;
    public Long currencyId;
    public List<InsuredParamConfigResultDTO> insuredParamConfigResults = new ArrayList<>();
    public InsuredStandardTableDTO insuredStandardTable = new InsuredStandardTableDTO();

    public Long getVid() {
        return vid;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public List<InsuredParamConfigResultDTO> getInsuredParamConfigResults() {
        return insuredParamConfigResults;
    }

    public InsuredStandardTableDTO getInsuredStandardTable() {
        return insuredStandardTable;
    }
}
