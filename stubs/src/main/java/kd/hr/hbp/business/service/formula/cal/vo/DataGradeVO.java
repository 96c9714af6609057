// Stand-in for the formula engine's data grade: a lookup table parsed from a sitbs_datagrade row.
package kd.hr.hbp.business.service.formula.cal.vo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;

/**
 * datagradeparam is JSON: {"conditionHeadList": [item unique codes], "conditionList": [one list per
 * row, one cell per head: null (any), a value (equal) or [low, high] (low < v <= high, null = open)],
 * "resultHeadMap": {key: name}, "resultList": [one {key: value} per row], "dataGradeResultMap":
 * {key: value} used when no row matches}. A formula naming the grade's unique code reads the result
 * map of the first matching row, e.g. DG_TAX.rate.
 */
public class DataGradeVO {
    private static final ObjectMapper JSON =
        new ObjectMapper().enable(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS)
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

    private String uniqueCode;
    private List<String> conditionHeadList = new ArrayList<>();
    private List<List<Object>> conditionList = new ArrayList<>();
    private Map<String, String> resultHeadMap = new LinkedHashMap<>();
    private List<Map<String, Object>> resultList = new ArrayList<>();
    private Map<String, Object> dataGradeResultMap = new LinkedHashMap<>();

    public static DataGradeVO getDataGradeVO(DynamicObject row) {
        String param = row.getString("datagradeparam");
        DataGradeVO vo;
        try {
            vo = param == null || param.isBlank() ? new DataGradeVO() : JSON.readValue(param, DataGradeVO.class);
        } catch (Exception e) {
            throw new KDBizException("data grade " + row.getString("name") + ": bad datagradeparam: " + e.getMessage());
        }
        vo.uniqueCode = row.getString("uniquecode");
        return vo;
    }

    public String getUniqueCode() {
        return uniqueCode;
    }

    public List<String> getConditionHeadList() {
        return conditionHeadList;
    }

    public List<List<Object>> getConditionList() {
        return conditionList;
    }

    public Map<String, String> getResultHeadMap() {
        return resultHeadMap;
    }

    public List<Map<String, Object>> getResultList() {
        return resultList;
    }

    public Map<String, Object> getDataGradeResultMap() {
        return dataGradeResultMap;
    }

    public void setConditionHeadList(List<String> conditionHeadList) {
        this.conditionHeadList = conditionHeadList;
    }

    public void setConditionList(List<List<Object>> conditionList) {
        this.conditionList = conditionList;
    }

    public void setResultHeadMap(Map<String, String> resultHeadMap) {
        this.resultHeadMap = resultHeadMap;
    }

    public void setResultList(List<Map<String, Object>> resultList) {
        this.resultList = resultList;
    }

    public void setDataGradeResultMap(Map<String, Object> dataGradeResultMap) {
        this.dataGradeResultMap = dataGradeResultMap;
    }
}
