// Stand-in for the suite's formula item builders: per dependency group, load the data, describe the items, give the values.
package kd.sit.sitbp.business.formula.builder;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.service.formula.cal.vo.CalAllParamVO;
import kd.hr.hbp.business.service.formula.cal.vo.CalItemVO;
import kd.sit.sitbp.common.api.TaxCalItemUniCodeResolver;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.model.TaxCalContext;
import kd.sit.sitbp.common.model.TaxCalUnit;

/**
 * One builder per dependency group of the tax formulas: "TI" tax items, "TF" tax file fields, "AC"
 * accumulators. A formula item's unique code is TaxCalItemUniCodeResolver.uniCode(group, code).
 * Builders are shared by threads and keep no state.
 */
public abstract class BaseFormulaNodeItemBuilder {

    private static final Map<String, BaseFormulaNodeItemBuilder> BUILDERS = Map.of(
        "TI", new TaxItemNodeItemBuilder(), "TF", new TaxFileNodeItemBuilder(), "AC", new AccumulatorNodeItemBuilder());

    /** The builder of the group, or null for a group without one. */
    public static BaseFormulaNodeItemBuilder getInstance(String groupKey) {
        return groupKey == null ? null : BUILDERS.get(groupKey);
    }

    /** Loads the group's data of the units (fields: the codes asked for, null for all) into the units. */
    public abstract void queryCalElements(TaxCalContext ctx, TaxTaskEntity task, Map<String, TaxCalUnit> units,
                                          Set<String> fields);

    /** Puts one item description per code of the group into the map. */
    public abstract void genCalItemVO(DynamicObject formulaDy, Set<String> itemCodes,
                                      Map<String, CalItemVO> uniqueCodeCalItemMap, TaxCalContext ctx);

    /** Puts the record's values of the codes into paramVO.getParamIdToParamMap().get(srcDataKey). */
    public abstract void resolveParams(CalAllParamVO paramVO, Set<String> itemCodes, TaxCalContext ctx,
                                       TaxTaskEntity task, Long categoryId, String srcDataKey, TaxCalUnit unit);

    protected abstract String group();

    protected String uniCode(String code) {
        return TaxCalItemUniCodeResolver.uniCode(group(), code);
    }

    protected CalItemVO item(String code, String name) {
        CalItemVO item = new CalItemVO();
        item.setUniqueCode(uniCode(code));
        item.setName(name == null ? uniCode(code) : name);
        return item;
    }

    protected static Map<String, Object> params(CalAllParamVO paramVO, String srcDataKey) {
        return paramVO.getParamIdToParamMap().computeIfAbsent(srcDataKey, k -> new HashMap<>(16));
    }

    protected static Long longOf(String code) {
        try {
            return Long.valueOf(code.trim());
        } catch (RuntimeException e) {
            return null;
        }
    }
}
