// Stand-in for the suite's assembled tax calculation formula.
package kd.sit.sitbp.common.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.hr.hbp.business.service.formula.cal.vo.CalItemVO;
import kd.hr.hbp.business.service.formula.cal.vo.DataGradeVO;
import kd.hr.hbp.business.service.formula.cal.vo.FormulaVO;
import kd.hr.hbp.business.service.formula.cal.vo.FunctionVO;

/**
 * One formula version made ready for the formula engine: its expression, the items, functions and
 * data grades it uses, and its dependencies (group code such as "TF"/"TI"/"AC" -> item codes).
 */
public class TaxCalFormulaEntity implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long id;
    private Map<String, Set<String>> dependentMap;
    private Map<String, CalItemVO> uniqueCodeCalItemMap = new HashMap<>(8);
    private String executeExp;
    private FormulaVO calFormula;
    private List<FunctionVO> functionVOList = new ArrayList<>(4);
    private Map<String, DataGradeVO> dataGradeVOMap;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /** The dependency map, created if absent; the same live map getDependentMap returns. */
    public Map<String, Set<String>> computeDependentMapIfAbsent(int initialCapacity) {
        if (dependentMap == null) {
            dependentMap = new HashMap<>(initialCapacity);
        }
        return dependentMap;
    }

    public Map<String, Set<String>> getDependentMap() {
        return dependentMap;
    }

    public Map<String, CalItemVO> getUniqueCodeCalItemMap() {
        return uniqueCodeCalItemMap;
    }

    public void setUniqueCodeCalItemMap(Map<String, CalItemVO> uniqueCodeCalItemMap) {
        this.uniqueCodeCalItemMap = uniqueCodeCalItemMap == null ? new HashMap<>(0) : uniqueCodeCalItemMap;
    }

    public void setExecuteExp(String executeExp) {
        this.executeExp = executeExp;
    }

    public FormulaVO getCalFormula() {
        return calFormula;
    }

    public void setCalFormula(FormulaVO calFormula) {
        this.calFormula = calFormula;
    }

    public List<FunctionVO> getFunctionVOList() {
        return functionVOList;
    }

    public void setFunctionVOList(List<FunctionVO> functionVOList) {
        this.functionVOList = functionVOList == null ? new ArrayList<>(0) : functionVOList;
    }

    public Map<String, DataGradeVO> getDataGradeVOMap() {
        return dataGradeVOMap;
    }

    public void setDataGradeVOMap(Map<String, DataGradeVO> dataGradeVOMap) {
        this.dataGradeVOMap = dataGradeVOMap;
    }
}
