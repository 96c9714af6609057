// Stand-in for the formula engine's function: a named JEXL function literal from an hrcs_function row.
package kd.hr.hbp.business.service.formula.cal.vo;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * funcexp is a JEXL function literal, e.g. "function(a, b) { a > b ? a : b }"; formulas call it by
 * name. Import codes are class names the body may use as namespaces by simple name ("Math:max").
 */
public class FunctionVO {
    private String name;
    private String funcExp;
    private final List<String> importCodes = new ArrayList<>();

    public static FunctionVO getFunctionVO(DynamicObject row) {
        FunctionVO vo = new FunctionVO();
        vo.name = row.getString("name");
        vo.funcExp = row.getString("funcexp");
        DynamicObjectCollection imports = row.getDynamicObjectCollection("importentry");
        if (imports != null) {
            for (DynamicObject imp : imports) {
                String code = imp.getString("importcode");
                if (code != null && !code.isBlank()) {
                    vo.importCodes.add(code.trim());
                }
            }
        }
        return vo;
    }

    public String getName() {
        return name;
    }

    public String getFuncExp() {
        return funcExp;
    }

    public List<String> getImportCodes() {
        return importCodes;
    }
}
