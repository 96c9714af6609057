// Stand-in for the suite's calculation rule value object.
package kd.sit.sitbp.common.entity;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/** One version of a calculation rule: tax item id -> formula BO id, in the order of its entries. */
public class CalRuleEntity implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long id;
    private final Map<Long, Long> taxItemFormulaMap = new LinkedHashMap<>(16);

    /** Reads a sitbs_calrule version row with its calruleitementry (taxitem, formula). */
    public CalRuleEntity initBy(DynamicObject row) {
        id = row.getLong("id");
        taxItemFormulaMap.clear();
        for (DynamicObject entry : row.getDynamicObjectCollection("calruleitementry")) {
            taxItemFormulaMap.put(entry.getLong("taxitem"), entry.getLong("formula"));
        }
        return this;
    }

    /** The rule version id. */
    public Long getId() {
        return id;
    }

    public Map<Long, Long> getTaxItemFormulaMap() {
        return taxItemFormulaMap;
    }
}
