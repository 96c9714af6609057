// Stand-in for the suite's pre-calculation configuration of a welfare payer.
package kd.sit.sitbp.common.entity.social;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/** Pre-calculation configuration of a welfare payer: its insured standards by standard BO id. */
public class PreCalCfgDTO implements Serializable {
    private static final long serialVersionUID = 1L;

    public Long welfarePayerId;
    public Map<Long, InsuredStandardDTO> insuredStandardMap = new HashMap<>();

    public Long getWelfarePayerId() {
        return welfarePayerId;
    }

    public Map<Long, InsuredStandardDTO> getInsuredStandardMap() {
        return insuredStandardMap;
    }
}
