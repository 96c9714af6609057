// Stand-in for the suite's declaration record calculation parameters.
package kd.sit.sitbp.common.entity.declare;

import java.io.Serializable;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * A declaration record as the generating app leaves it in the cache. Modify type: "A" add members,
 * "B" reduce members, "C" base change, anything else information change. No insurance types = all.
 */
public class DclRecordCalDTO implements Serializable {
    private static final long serialVersionUID = 1L;

    public Long dclRecordId;
    public String dclRecordName;
    public String opKey;
    public Boolean update = Boolean.FALSE;
    public Set<Long> standardBoIds = new HashSet<>();
    public Set<Long> insurTypes = new HashSet<>();
    public Date periodEndDate;
    public Date lastPeriodEndDate;
    public Long currPeriodId;
    public Long companyId;
    public Long orgId;
    public String modifyType;

    public Long getDclRecordId() {
        return dclRecordId;
    }

    public String getDclRecordName() {
        return dclRecordName;
    }

    public String getOpKey() {
        return opKey;
    }

    public Boolean getUpdate() {
        return update;
    }

    public Set<Long> getStandardBoIds() {
        return standardBoIds;
    }

    public Set<Long> getInsurTypes() {
        return insurTypes;
    }

    public Date getPeriodEndDate() {
        return periodEndDate;
    }

    public Date getLastPeriodEndDate() {
        return lastPeriodEndDate;
    }

    public Long getCurrPeriodId() {
        return currPeriodId;
    }

    public Long getCompanyId() {
        return companyId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public String getModifyType() {
        return modifyType;
    }
}
