// Stand-in for the suite's insurance base calculation helper: formula inputs, standards and record counts.
package kd.sit.sitbp.business.basecal;

import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.formula.cal.vo.CalItemVO;
import kd.hr.hbp.business.service.formula.cal.vo.FormulaVO;
import kd.hr.hbp.business.service.formula.cal.vo.FunctionVO;
import kd.hr.hbp.business.service.formula.enums.DataTypeEnum;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.sit.hcsi.common.entity.basecal.BaseCalFormulaEntity;
import kd.sdk.sit.hcsi.common.entity.basecal.BaseCalParam;
import kd.sdk.sit.sitbp.service.spi.SInsurCalItemUniCodeResolver;
import kd.sit.sitbp.business.history.BaseDataHisHelper;
import kd.sit.sitbp.common.api.TaxCalItemUniCodeResolver;
import kd.sit.sitbp.common.model.Pair;

public final class BaseCalHelper {

    private static final String[] DEPENDENCY_FIELDS = {"dependentcalitem", "dependentcalitemforfunc",
        "resultitemuniquecode", "dependentcalitemfordg"};

    private BaseCalHelper() {
    }

    /**
     * Fills the formula entity from its sitbs_sinsurformula version: dependencies by group (from the
     * comma-separated unique codes of the dependency fields), one item per dependency, the result
     * item, the expression and the hrcs_function rows named in dependentfunc.
     */
    public static void assembleCalFormulaVO(DynamicObject formulaDy, BaseCalFormulaEntity entity, BaseCalParam param) {
        Map<String, Set<String>> dependentMap = new HashMap<>(8);
        Map<String, CalItemVO> items = new HashMap<>(16);
        for (String field : DEPENDENCY_FIELDS) {
            for (String uniCode : HRStringUtils.split(formulaDy.getString(field), ",")) {
                Pair<String, String> code = TaxCalItemUniCodeResolver.bizCode(uniCode);
                dependentMap.computeIfAbsent(code.getKey(), k -> new HashSet<>()).add(code.getValue());
                CalItemVO item = new CalItemVO();
                item.setUniqueCode(uniCode);
                item.setName(itemName(param, code.getKey(), code.getValue(), uniCode));
                // an insurance item read here is typed and rounded as the formulas computing it
                DynamicObjectCollection producer = "II".equals(code.getKey()) ? EntityStore.query("sitbs_sinsurformula",
                    "resultitemdatalength,resultitemdatatype,resultitemscale",
                    new QFilter[]{new QFilter("resultitemuniquecode", "=", uniCode)}, "bsed desc") : null;
                if (producer != null && !producer.isEmpty()) {
                    describe(item, producer.get(0));
                }
                items.put(uniCode, item);
            }
        }
        String resultCode = formulaDy.getString("resultitemuniquecode");
        if (HRStringUtils.isNotEmpty(resultCode)) {
            CalItemVO result = new CalItemVO();
            result.setUniqueCode(resultCode);
            result.setName(formulaDy.getString("resultitem.name"));
            describe(result, formulaDy);
            items.put(resultCode, result);
        }
        entity.setDependentMap(dependentMap);
        entity.setUniqueCodeCalItemMap(items);
        FormulaVO formula = new FormulaVO();
        formula.setName(formulaDy.getString("name"));
        formula.setExecuteCode(Objects.toString(formulaDy.getString("executeexp"), ""));
        entity.setCalFormula(formula);
        List<FunctionVO> functions = new ArrayList<>(4);
        Set<Long> functionIds = new HashSet<>();
        for (String id : HRStringUtils.split(formulaDy.getString("dependentfunc"), ",")) {
            functionIds.add(Long.valueOf(id));
        }
        if (!functionIds.isEmpty()) {
            for (DynamicObject row : EntityStore.load("hrcs_function", new QFilter[]{new QFilter("id", "in", functionIds)}, "id")) {
                functions.add(FunctionVO.getFunctionVO(row));
            }
        }
        entity.setFunctionVOList(functions);
    }

    private static void describe(CalItemVO item, DynamicObject formulaDy) {
        item.setRoundingMode(RoundingMode.HALF_UP);
        int length = formulaDy.getInt("resultitemdatalength");
        item.setDataLength(length == 0 ? 24 : length);
        DataTypeEnum type = DataTypeEnum.getDataType(formulaDy.getString("resultitemdatatype"));
        item.setDataType(type == null ? DataTypeEnum.NUM : type);
        item.setScale(formulaDy.getInt("resultitemscale"));
    }

    private static String itemName(BaseCalParam param, String group, String code, String uniCode) {
        Map<String, String> names = "II".equals(group) ? param.getItemNameMap() : "FI".equals(group) ? param.getFetchItemNameMap() : null;
        String name = names == null ? null : names.get(code);
        if (name == null) {
            SInsurCalItemUniCodeResolver resolver = SInsurCalItemUniCodeResolver.getResolverBy(group);
            name = resolver == null ? null : resolver.getUnicodeName(uniCode);
        }
        return name == null ? uniCode : name;
    }

    /**
     * Standard id -> insurance type ids of the sitbs_sinsurstd version (boid = the id) in effect at
     * bsed; the types are the welfaretype of its entryentity rows. Standards without a version are absent.
     */
    public static Map<Long, Set<Long>> getInsuranceStandardInsuranceType(Collection<Long> stdIds, Date bsed) {
        Set<Long> ids = stdIds.stream().filter(Objects::nonNull).collect(Collectors.toSet());
        Map<Long, Set<Long>> result = new HashMap<>(ids.size());
        if (ids.isEmpty()) {
            return result;
        }
        QFilter filter = new QFilter("boid", "in", ids);
        filter.and("bsed", "<=", bsed);
        filter.and("bsled", ">=", bsed);
        BaseDataHisHelper.addHisVerFilter(filter);
        for (DynamicObject std : EntityStore.load("sitbs_sinsurstd", filter.toArray(), "bsed desc")) {
            result.computeIfAbsent(std.getLong("boid"), k -> std.getDynamicObjectCollection("entryentity").stream()
                .map(e -> e.getLong("welfaretype.id")).filter(id -> id != 0L).collect(Collectors.toSet()));
        }
        return result;
    }

    /** File id -> the standard the file refers to at bsed (hcsi_sinsurfilestd history versions); files without one are absent. */
    public static Map<Long, Long> getSinsurFileAndRefStd(List<Long> fileIds, Date bsed) {
        Map<Long, Long> result = new HashMap<>(fileIds.size());
        QFilter filter = new QFilter("sinsurfile", "in", fileIds);
        filter.and("bsed", "<=", bsed);
        filter.and("bsled", ">=", bsed);
        BaseDataHisHelper.addHisVerFilter(filter);
        for (DynamicObject row : EntityStore.query("hcsi_sinsurfilestd", "sinsurfile.id,sinsurstd.id", filter.toArray(), "bsed desc")) {
            result.putIfAbsent(row.getLong("sinsurfile.id"), row.getLong("sinsurstd.id"));
        }
        return result;
    }

    /** Adds one batch's counts to the hcsi_basecalrecord row (successcount, failcount). */
    public static synchronized void updateCalRecord(Long recordId, int successCount, int failCount) {
        DynamicObject[] rows = EntityStore.load("hcsi_basecalrecord", new QFilter[]{new QFilter("id", "=", recordId)}, null);
        if (rows.length == 1) {
            rows[0].set("successcount", rows[0].getInt("successcount") + successCount);
            rows[0].set("failcount", rows[0].getInt("failcount") + failCount);
            EntityStore.save(rows);
        }
    }
}
