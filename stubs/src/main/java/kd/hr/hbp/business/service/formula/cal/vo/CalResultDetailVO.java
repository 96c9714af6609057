// Stand-in for the formula engine's result of one record.
package kd.hr.hbp.business.service.formula.cal.vo;

import java.util.Map;

public class CalResultDetailVO {
    private final CalRecordVO calRecord;
    private final Map<String, CalResultVO> sumResultMap;
    private final Map<String, AddSumVO> addSumMap;

    public CalResultDetailVO(CalRecordVO calRecord, Map<String, CalResultVO> sumResultMap,
        Map<String, AddSumVO> addSumMap) {
        this.calRecord = calRecord;
        this.sumResultMap = sumResultMap;
        this.addSumMap = addSumMap;
    }

    public CalRecordVO getCalRecord() {
        return calRecord;
    }

    /** Result unique code -> value: the items the formulas assign. */
    public Map<String, CalResultVO> getSumResultMap() {
        return sumResultMap;
    }

    /** Accumulator unique code -> accumulator with current and total values; never null. */
    public Map<String, AddSumVO> getAddSumMap() {
        return addSumMap;
    }
}
