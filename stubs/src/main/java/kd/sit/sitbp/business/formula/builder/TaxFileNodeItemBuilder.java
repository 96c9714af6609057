// Stand-in for the suite's formula item builder of tax file fields ("TF").
package kd.sit.sitbp.business.formula.builder;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.service.formula.cal.vo.CalAllParamVO;
import kd.hr.hbp.business.service.formula.cal.vo.CalItemVO;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.model.TaxCalContext;
import kd.sit.sitbp.common.model.TaxCalUnit;

/**
 * Code = a path of the tax file version the unit's tax data basic uses ("taxunit.id"), or
 * "&lt;entity&gt;$&lt;path&gt;" for a record the basic refers to, found by the entity name without its app
 * prefix ("itc_employment$taxpayertype.id": the basic's employment; "iit_person$id": its taxperson).
 * Loading puts the unit's values in its extra param "TF" under the code with "$" read as ".".
 */
class TaxFileNodeItemBuilder extends BaseFormulaNodeItemBuilder {

    @Override
    protected String group() {
        return "TF";
    }

    @Override
    public void queryCalElements(TaxCalContext ctx, TaxTaskEntity task, Map<String, TaxCalUnit> units, Set<String> fields) {
        for (TaxCalUnit unit : units.values()) {
            DynamicObject basic = unit.getTaxData() == null ? null : unit.getTaxData().getBasicData();
            @SuppressWarnings("unchecked")
            Map<String, Object> values = (Map<String, Object>) unit.getExtraParam("TF");
            if (values == null) {
                values = new HashMap<>(16);
                unit.setExtraParam("TF", values);
            }
            for (String code : fields == null ? Set.<String>of() : fields) {
                values.put(code.replace('$', '.'), basic == null ? null : value(basic, code));
            }
        }
    }

    private static Object value(DynamicObject basic, String code) {
        int i = code.indexOf('$');
        if (i < 0) {
            return basic.get("taxfile." + code);
        }
        String name = code.substring(code.indexOf('_') + 1, i);
        for (String ref : new String[]{name, "tax" + name, "taxfile." + name}) {
            Object target = basic.get(ref);
            if (target instanceof DynamicObject || target instanceof Number && ((Number) target).longValue() != 0L) {
                return basic.get(ref + "." + code.substring(i + 1));
            }
        }
        return null;
    }

    @Override
    public void genCalItemVO(DynamicObject formulaDy, Set<String> itemCodes, Map<String, CalItemVO> map, TaxCalContext ctx) {
        itemCodes.forEach(code -> map.put(uniCode(code), item(code, null)));
    }

    @Override
    public void resolveParams(CalAllParamVO paramVO, Set<String> itemCodes, TaxCalContext ctx, TaxTaskEntity task,
                              Long categoryId, String srcDataKey, TaxCalUnit unit) {
        Map<String, Object> params = params(paramVO, srcDataKey);
        @SuppressWarnings("unchecked")
        Map<String, Object> values = (Map<String, Object>) unit.getExtraParam("TF");
        for (String code : itemCodes) {
            params.put(uniCode(code), values == null ? null : values.get(code.replace('$', '.')));
        }
    }
}
