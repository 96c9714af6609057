// Stand-in for the suite's social insurance calculation batch.
package kd.sit.sitbp.common.entity.social;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/** A batch of a social insurance calculation task, kept Base64-serialised in the app cache. */
public class CalTaskBatchDTO implements Serializable {
    private static final long serialVersionUID = 1L;

    public Long insuredPeriodId;
    public Map<Long, CalSocialDetailDTO> insuredFileIdDetailMap = new HashMap<>();
    public Long socialTaskId;
    public Long reportId;
    public Date periodEndDate;
    public Map<Long, Set<Long>> welfarePayerToFileMap = new HashMap<>();

    public Long getInsuredPeriodId() {
        return insuredPeriodId;
    }

    public Map<Long, CalSocialDetailDTO> getInsuredFileIdDetailMap() {
        return insuredFileIdDetailMap;
    }

    public Long getSocialTaskId() {
        return socialTaskId;
    }

    public Long getReportId() {
        return reportId;
    }

    public Date getPeriodEndDate() {
        return periodEndDate;
    }

    public Map<Long, Set<Long>> getWelfarePayerToFileMap() {
        return welfarePayerToFileMap;
    }
}
