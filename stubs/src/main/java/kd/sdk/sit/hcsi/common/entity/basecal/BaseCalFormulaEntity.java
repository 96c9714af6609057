// Stand-in for the SDK's insurance base formula: the formula engine inputs of one sitbs_sinsurformula version.
package kd.sdk.sit.hcsi.common.entity.basecal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.hr.hbp.business.service.formula.cal.vo.CalItemVO;
import kd.hr.hbp.business.service.formula.cal.vo.FormulaVO;
import kd.hr.hbp.business.service.formula.cal.vo.FunctionVO;

public class BaseCalFormulaEntity {
    private Long id;
    private Long resultItemId;
    private Long sinsurtTypeId;
    private FormulaVO calFormula;
    private List<FunctionVO> functionVOList = new ArrayList<>();
    /** Group key ("FI", "II", ...) -> codes in the group. */
    private Map<String, Set<String>> dependentMap = new HashMap<>();
    private Map<String, CalItemVO> uniqueCodeCalItemMap = new HashMap<>();

    public void setId(Long id) {
        this.id = id;
    }

    public Long getResultItemId() {
        return resultItemId;
    }

    public void setResultItemId(Long resultItemId) {
        this.resultItemId = resultItemId;
    }

    public Long getSinsurtTypeId() {
        return sinsurtTypeId;
    }

    public void setSinsurtTypeId(Long sinsurtTypeId) {
        this.sinsurtTypeId = sinsurtTypeId;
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
        this.functionVOList = functionVOList;
    }

    public Map<String, Set<String>> getDependentMap() {
        return dependentMap;
    }

    public void setDependentMap(Map<String, Set<String>> dependentMap) {
        this.dependentMap = dependentMap;
    }

    public Map<String, CalItemVO> getUniqueCodeCalItemMap() {
        return uniqueCodeCalItemMap;
    }

    public void setUniqueCodeCalItemMap(Map<String, CalItemVO> uniqueCodeCalItemMap) {
        this.uniqueCodeCalItemMap = uniqueCodeCalItemMap;
    }
}
