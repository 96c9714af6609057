// Stand-in for the formula engine's formula: a name and its expression text (JEXL).
package kd.hr.hbp.business.service.formula.cal.vo;

public class FormulaVO {
    private String name;
    private String executeCode;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getExecuteCode() {
        return executeCode;
    }

    public void setExecuteCode(String executeCode) {
        this.executeCode = executeCode;
    }
}
