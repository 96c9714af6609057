// Stand-in for the suite's formula item builder of accumulators ("AC").
package kd.sit.sitbp.business.formula.builder;

import java.math.BigDecimal;
import java.time.ZoneId;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.formula.cal.vo.AddSumVO;
import kd.hr.hbp.business.service.formula.cal.vo.CalAllParamVO;
import kd.hr.hbp.business.service.formula.cal.vo.CalItemVO;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.entity.accumulator.AccumulatorInfo;
import kd.sit.sitbp.common.model.TaxCalContext;
import kd.sit.sitbp.common.model.TaxCalUnit;
import kd.sit.sitbp.common.util.datatype.BaseDataConverter;

/**
 * Code = accumulator id (the context's accumulators). A tax file's accumulated value of one cycle is
 * an &lt;app&gt;_accresult row (accumulator, taxfile boid, cyclestartdate, cycleenddate, resultvalue);
 * what one task of one year-month added is an &lt;app&gt;_accdetail row (accresult, taxfile, taxtask,
 * taxcategory, yearmonth, taxdataid, currentvalue). The formula value is the total before this
 * calculation (a recalculation takes its own earlier detail off). The first category of a unit that
 * uses an effective accumulator gets its AddSumVO (members from the accumulator), which the engine
 * completes; the unit holds them in its extra params "AC", "AC_RESULT" and "AC_DETAIL".
 */
class AccumulatorNodeItemBuilder extends BaseFormulaNodeItemBuilder {

    @Override
    protected String group() {
        return "AC";
    }

    @Override
    public void queryCalElements(TaxCalContext ctx, TaxTaskEntity task, Map<String, TaxCalUnit> units, Set<String> fields) {
        Map<Long, AccumulatorInfo> accs = ctx.getAccInfoMap();
        Set<Long> ids = fields == null || accs == null ? Set.of()
            : fields.stream().map(BaseFormulaNodeItemBuilder::longOf).filter(accs::containsKey).collect(Collectors.toSet());
        Map<Long, TaxCalUnit> byFile = new HashMap<>(units.size());
        for (TaxCalUnit unit : units.values()) {
            byFile.put(unit.getTaxFileId(), unit);
            unit.setExtraParam("AC", new HashMap<Long, Map<String, AddSumVO>>(4));
            unit.setExtraParam("AC_RESULT", new HashMap<String, DynamicObject>(8));
            unit.setExtraParam("AC_DETAIL", new HashMap<String, DynamicObject>(8));
        }
        if (ids.isEmpty() || byFile.isEmpty()) {
            return;
        }
        String app = ctx.getAppId();
        Map<Long, DynamicObject> results = new HashMap<>();
        for (DynamicObject result : EntityStore.load(app + "_accresult", new QFilter[]{new QFilter("accumulator", "in", ids),
            new QFilter("taxfile", "in", byFile.keySet())}, "id")) {
            AccumulatorInfo acc = accs.get(result.getLong("accumulator"));
            TaxCalUnit unit = byFile.get(result.getLong("taxfile"));
            if (unit != null && Objects.equals(day(result.getDate("cyclestartdate")), day(acc.getCycleStartDate()))) {
                map(unit, "AC_RESULT").put(acc.getUniqueCode(), result);
                results.put(result.getLong("id"), result);
            }
        }
        if (results.isEmpty()) {
            return;
        }
        for (DynamicObject detail : EntityStore.load(app + "_accdetail", new QFilter[]{new QFilter("accresult", "in", results.keySet()),
            new QFilter("taxtask", "=", task.getId()), new QFilter("yearmonth", "=", task.yearMonth())}, "id")) {
            DynamicObject result = results.get(detail.getLong("accresult"));
            TaxCalUnit unit = byFile.get(result.getLong("taxfile"));
            map(unit, "AC_DETAIL").put(accs.get(result.getLong("accumulator")).getUniqueCode(), detail);
        }
    }

    @SuppressWarnings("unchecked")
    private static <V> Map<String, V> map(TaxCalUnit unit, String key) {
        Object map = unit.getExtraParam(key);
        if (map == null) {
            map = new HashMap<String, V>(8);
            unit.setExtraParam(key, map);
        }
        return (Map<String, V>) map;
    }

    private static Object day(Date date) {
        return date == null ? null : date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }

    @Override
    public void genCalItemVO(DynamicObject formulaDy, Set<String> itemCodes, Map<String, CalItemVO> map, TaxCalContext ctx) {
        Map<Long, AccumulatorInfo> accs = ctx.getAccInfoMap();
        for (String code : itemCodes) {
            AccumulatorInfo acc = accs == null ? null : accs.get(longOf(code));
            CalItemVO item = item(code, acc == null ? null : acc.getUniqueCode());
            if (acc != null) {
                item.setScale(acc.getScale());
                item.setRoundingMode(acc.getRoundingMode());
            }
            map.put(item.getUniqueCode(), item);
        }
    }

    @Override
    public void resolveParams(CalAllParamVO paramVO, Set<String> itemCodes, TaxCalContext ctx, TaxTaskEntity task,
                              Long categoryId, String srcDataKey, TaxCalUnit unit) {
        Map<Long, AccumulatorInfo> accs = ctx.getAccInfoMap();
        Map<String, Object> params = params(paramVO, srcDataKey);
        Map<String, DynamicObject> results = map(unit, "AC_RESULT");
        Map<String, DynamicObject> details = map(unit, "AC_DETAIL");
        @SuppressWarnings("unchecked")
        Map<Long, Map<String, AddSumVO>> byCategory = (Map<Long, Map<String, AddSumVO>>) unit.getExtraParam("AC");
        if (byCategory == null) {
            byCategory = new HashMap<>(4);
            unit.setExtraParam("AC", byCategory);
        }
        String app = ctx.getAppId();
        for (String code : itemCodes) {
            AccumulatorInfo acc = accs == null ? null : accs.get(longOf(code));
            if (acc == null) {
                continue;
            }
            String accCode = acc.getUniqueCode();
            DynamicObject result = results.get(accCode);
            DynamicObject detail = details.get(accCode);
            BigDecimal original = result == null ? BigDecimal.ZERO
                : decimal(result.get("resultvalue")).subtract(detail == null ? BigDecimal.ZERO : decimal(detail.get("currentvalue")));
            params.put(uniCode(code), original);
            if (!acc.isBsed() || byCategory.values().stream().anyMatch(m -> m.containsKey(accCode))) {
                continue;
            }
            if (result == null) {
                result = EntityStore.newRow(app + "_accresult");
                result.set("accumulator", acc.getId());
                result.set("taxfile", unit.getTaxFileId());
                result.set("cyclestartdate", acc.getCycleStartDate());
                result.set("cycleenddate", acc.getCycleEndDate());
                result.set("resultvalue", BigDecimal.ZERO);
                results.put(accCode, result);
            }
            if (detail == null) {
                detail = EntityStore.newRow(app + "_accdetail");
                detail.set("taxfile", unit.getTaxFileId());
                detail.set("taxtask", task.getId());
                detail.set("taxcategory", categoryId);
                detail.set("yearmonth", task.yearMonth());
                details.put(accCode, detail);
            }
            AddSumVO sum = new AddSumVO();
            sum.setUniqueCode(accCode);
            sum.setOriginalValue(original);
            sum.setItemIsAddMap(acc.getItemIsAddMap());
            sum.setItemProportionMap(acc.getItemProportionMap());
            sum.setScale(acc.getScale());
            sum.setRoundingMode(acc.getRoundingMode());
            byCategory.computeIfAbsent(categoryId, k -> new HashMap<>(4)).put(accCode, sum);
            paramVO.getParamIdAddSumMap().computeIfAbsent(srcDataKey, k -> new HashMap<>(4)).put(accCode, sum);
        }
    }

    private static BigDecimal decimal(Object value) {
        BigDecimal number = BaseDataConverter.convert(value, BigDecimal.class);
        return number == null ? BigDecimal.ZERO : number;
    }
}
