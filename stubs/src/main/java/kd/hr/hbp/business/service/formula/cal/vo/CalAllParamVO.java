// Stand-in for the formula engine's input of one calculation; maps are kept by reference.
package kd.hr.hbp.business.service.formula.cal.vo;

import java.util.Map;

public class CalAllParamVO {
    private Map<String, CalItemVO> uniqueCodeCalItemMap;
    private Map<String, DataGradeVO> dataGradeVOMap;
    /** paramId -> unique code -> value. */
    private Map<String, Map<String, Object>> paramIdToParamMap;
    /** paramId -> accumulator unique code -> accumulator. */
    private Map<String, Map<String, AddSumVO>> paramIdAddSumMap;

    public Map<String, CalItemVO> getUniqueCodeCalItemMap() {
        return uniqueCodeCalItemMap;
    }

    public void setUniqueCodeCalItemMap(Map<String, CalItemVO> uniqueCodeCalItemMap) {
        this.uniqueCodeCalItemMap = uniqueCodeCalItemMap;
    }

    public Map<String, DataGradeVO> getDataGradeVOMap() {
        return dataGradeVOMap;
    }

    public void setDataGradeVOMap(Map<String, DataGradeVO> dataGradeVOMap) {
        this.dataGradeVOMap = dataGradeVOMap;
    }

    public Map<String, Map<String, Object>> getParamIdToParamMap() {
        return paramIdToParamMap;
    }

    public void setParamIdToParamMap(Map<String, Map<String, Object>> paramIdToParamMap) {
        this.paramIdToParamMap = paramIdToParamMap;
    }

    public Map<String, Map<String, AddSumVO>> getParamIdAddSumMap() {
        return paramIdAddSumMap;
    }

    public void setParamIdAddSumMap(Map<String, Map<String, AddSumVO>> paramIdAddSumMap) {
        this.paramIdAddSumMap = paramIdAddSumMap;
    }
}
