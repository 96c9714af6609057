/*
 * Turns a tax calculation formula record into the model held by a TaxCalFormulaEntity: dependent
 * items grouped by type key, item VOs built by the matching node builders, the result item, the
 * executable formula, referenced functions and data grades valid in the task period.
 * assembleCalFormulaVO drives this per formula and fills the entity's dependent map first, which
 * the builders and addAccMemberItemToFormula then read. addAccMemberItemToFormula is a separate
 * pass over all formulas in a TaxCalContext that widens each formula's dependencies with the
 * members of the accumulators it uses. Functions and data grades are loaded by database queries.
 */
package kd.sit.sitcs.business.formula;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.service.formula.cal.vo.CalItemVO;
import kd.hr.hbp.business.service.formula.cal.vo.DataGradeVO;
import kd.hr.hbp.business.service.formula.cal.vo.FormulaVO;
import kd.hr.hbp.business.service.formula.cal.vo.FunctionVO;
import kd.hr.hbp.business.service.formula.enums.DataTypeEnum;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sit.sitbp.business.formula.builder.BaseFormulaNodeItemBuilder;
import kd.sit.sitbp.common.api.TaxCalItemUniCodeResolver;
import kd.sit.sitbp.common.entity.TaxCalFormulaEntity;
import kd.sit.sitbp.common.entity.TaxItemEntity;
import kd.sit.sitbp.common.entity.accumulator.AccMemberInfo;
import kd.sit.sitbp.common.entity.accumulator.AccumulatorInfo;
import kd.sit.sitbp.common.enums.YesOrNoEnum;
import kd.sit.sitbp.common.model.DateRange;
import kd.sit.sitbp.common.model.Pair;
import kd.sit.sitbp.common.model.TaxCalContext;
import kd.sit.sitbp.common.util.datatype.BaseDataConverter;

public class TaxCalFormulaServiceHelper {

    private static final Log LOGGER = LogFactory.getLog(TaxCalFormulaServiceHelper.class);

    public static void assembleCalFormulaVO(DynamicObject formulaDynamicObj,
        TaxCalFormulaEntity taxCalFormulaEntity, TaxCalContext taxCalContext, DateRange taxTaskPeriod) {

        // Dependencies are grouped by the key part of each resolved unique code, e.g. codes
        // resolving to (AC, 12) and (AC, 15) give AC -> {12, 15}; addAccMemberItemToFormula later
        // reads the AC group.
        Map<String, Set<String>> dependMap = taxCalFormulaEntity.computeDependentMapIfAbsent(8);
        // 计算公式的设置的依赖的计算项目
        addDependencyItem(dependMap, formulaDynamicObj, "dependentcalitem", "dependentcalitemforfunc", "resultitemuniquecode",
            "dependentcalitemfordg");
        // Attached to the entity up front; the builders and the result item below all put into
        // this same map instance, keyed by unique code.
        Map<String, CalItemVO> uniqueCodeCalItemMap = new HashMap<>();
        // 设置计算项目相关信息
        taxCalFormulaEntity.setUniqueCodeCalItemMap(uniqueCodeCalItemMap);
        // 设置计算项目
        for (Map.Entry<String, Set<String>> entry : dependMap.entrySet()) {
            BaseFormulaNodeItemBuilder itemBuilder = BaseFormulaNodeItemBuilder.getInstance(entry.getKey());
            // Keys without a registered builder are skipped, so their codes get no CalItemVO.
            if (itemBuilder != null) {
                itemBuilder.genCalItemVO(formulaDynamicObj, entry.getValue(), uniqueCodeCalItemMap, taxCalContext);
            }
        }
        CalItemVO resultItem = new CalItemVO();
        // The name comes from the context's tax item map and falls back to an empty string when
        // the map or the item is missing.
        resultItem.setName(getItemName(taxCalContext, formulaDynamicObj.getLong("resultitem.id")));
        resultItem.setUniqueCode(formulaDynamicObj.getString("resultitemuniquecode"));
        resultItem.setRoundingMode(RoundingMode.HALF_UP);
        int dataLength = formulaDynamicObj.getInt("resultitemdatalength");
        // A stored length of 0 means unset and is replaced by 24.
        resultItem.setDataLength(dataLength == 0 ? 24 : dataLength);
        resultItem.setDataType(DataTypeEnum.getDataType(formulaDynamicObj.getString("resultitemdatatype")));
        resultItem.setScale(formulaDynamicObj.getInt("resultitemscale"));
        // Put last, so it replaces any entry a builder made under the same unique code.
        uniqueCodeCalItemMap.put(formulaDynamicObj.getString("resultitemuniquecode"), resultItem);
        // 设置公式相关信息
        String executeExp = formulaDynamicObj.getString("executeexp");
        // Stored even when empty, while a FormulaVO is only set for a non-empty expression, so an
        // empty expression leaves the entity's formula VO untouched.
        taxCalFormulaEntity.setExecuteExp(executeExp);
        // 设置计算公式
        if (HRStringUtils.isNotEmpty(executeExp)) {
            String formulaName = formulaDynamicObj.getString("name");
            FormulaVO formulaVO = new FormulaVO();
            formulaVO.setName(formulaName);
            formulaVO.setExecuteCode(executeExp);
            taxCalFormulaEntity.setCalFormula(formulaVO);
        }
        // 包括依赖的函数
        String dependentFunc = formulaDynamicObj.getString("dependentfunc");
        List<FunctionVO> functionVOList = new ArrayList<>(10);
        // Always set on the entity, as an empty list when no function IDs are given.
        getFunctionVos(dependentFunc, functionVOList);
        taxCalFormulaEntity.setFunctionVOList(functionVOList);

        //包括依赖的数据分档的统一编码列表
        String dependentDg = formulaDynamicObj.getString("dependentdatagrade");
        LOGGER.info("formulaDynamicObj id is {}, name is {} starting getDataGradeVos", formulaDynamicObj.getLong("id"), formulaDynamicObj.getString("name"));
        // Only versions whose effective range overlaps the task period are considered.
        Map<String, DataGradeVO> dataGradeVOMap = getDataGradeVos(dependentDg, taxTaskPeriod);
        LOGGER.info("formulaDynamicObj id is {}, name is {} finishing getDataGradeVos", formulaDynamicObj.getLong("id"), formulaDynamicObj.getString("name"));
        taxCalFormulaEntity.setDataGradeVOMap(dataGradeVOMap);
    }

    /**
     * Reads each named property as a comma separated list of unique codes and merges them into
     * dependMap; empty properties are skipped and duplicate codes collapse in the sets.
     */
    private static void addDependencyItem(Map<String, Set<String>> dependMap, DynamicObject formulaDynamicObj,
        String... propNames) {
        for (String propName : propNames) {
            String dependencyValue = formulaDynamicObj.getString(propName);
            if (!StringUtils.isEmpty(dependencyValue)) {
                String[] calItemList = HRStringUtils.split(dependencyValue, ",");
                for (String uniCode : calItemList) {
                    Pair<String, String> bizCode = TaxCalItemUniCodeResolver.bizCode(uniCode);
                    Set<String> codeSet = dependMap.computeIfAbsent(bizCode.getKey(), key -> new HashSet<>(16));
                    codeSet.add(bizCode.getValue());
                }
            }
        }
    }

    private static String getItemName(TaxCalContext taxCalContext, Long id) {
        Map<Long, TaxItemEntity> map = taxCalContext.getItemEntityMap();
        if (map != null) {
            TaxItemEntity item = map.get(id);
            if (item != null) {
                return LocaleString.fromMap(item.getName()).getLocaleValue();
            }
        }
        return "";
    }

    /**
     * Adds one FunctionVO per distinct ID in the comma separated string, read from hrcs_function;
     * with no IDs nothing is queried and the list stays as passed.
     */
    private static void getFunctionVos(String dependentFunc, List<FunctionVO> functionVOList) {
        Set<String> functionIds = new HashSet<>(16);
        if (HRStringUtils.isNotEmpty(dependentFunc)) {
            functionIds.addAll(Arrays.asList(dependentFunc.split(",")));
        }
        if (!CollectionUtils.isEmpty(functionIds)) {
            HRBaseServiceHelper fucHelper = new HRBaseServiceHelper("hrcs_function");
            QFilter idFilter = new QFilter("id", "in",
                functionIds.stream().map(e -> BaseDataConverter.convert(e, Long.class)).toArray(Long[]::new));
            DynamicObject[] fucArray =
                fucHelper.query("id,name,funcexp,importentry.importcode", new QFilter[] {idFilter});
            for (DynamicObject fuc : fucArray) {
                functionVOList.add(FunctionVO.getFunctionVO(fuc));
            }
        }
    }

    /**
     * Returns data grade VOs keyed by unique code, one per business object ID, picking for each
     * the latest-starting version that overlaps the task period; an empty input yields an empty
     * map without a query.
     */
    private static Map<String, DataGradeVO> getDataGradeVos(String depDataGrade, DateRange taxTaskPeriod) {
        LOGGER.info("TaxCalFormulaServiceHelper.getDataGradeVos depDataGrades {}", depDataGrade);
        Map<String, DataGradeVO> dataGradeVOs = new HashMap<>(16);
        Set<String> dataGradeBoIds = new HashSet<>(16);
        if (HRStringUtils.isNotEmpty(depDataGrade)) {
            dataGradeBoIds.addAll(Arrays.asList(depDataGrade.split(",")));
        }
        if(!CollectionUtils.isEmpty(dataGradeBoIds)) {
            HRBaseServiceHelper dgHelper = new HRBaseServiceHelper("sitbs_datagrade");
            List<Long> boIdList = dataGradeBoIds.stream().map(e -> BaseDataConverter.convert(e, Long.class)).collect(Collectors.toList());
            LOGGER.info("taxTaskPeriod startDate is {},endDate is {}", taxTaskPeriod.getFrom(), taxTaskPeriod.getTo());
            // Each listed ID may be a boid or a row id, so both columns are matched.
            QFilter filter = new QFilter("boid","in",boIdList);
            filter.or("id", "in", boIdList);
            QFilter filter1 = new QFilter("iscurrentversion", "=", YesOrNoEnum.NO.getCode());
            // Requiring bsed before the period end and bsled after its start keeps only versions
            // whose range overlaps the period.
            QFilter filter2 = new QFilter("bsed", "<", taxTaskPeriod.getTo());
            QFilter filter3 = new QFilter("bsled", ">", taxTaskPeriod.getFrom());
            QFilter filter4 = new QFilter("status", "=","C");
            QFilter filter5 = new QFilter("datastatus", "in", new String[]{"2","1", "0"});
            List<QFilter> qFilters = Lists.newArrayList(filter, filter1, filter2, filter3, filter4, filter5);
            // Sorting by bsed descending lets the putIfAbsent below keep the newest start per
            // boid, e.g. overlapping versions of boid 100 starting in January and in March leave
            // only the March one.
            DynamicObject[] dgData = dgHelper.query("id,boid,hisversion,number,name,description,datagradeparam,uniquecode", qFilters.toArray(new QFilter[0]), "bsed desc");
            Map<Long,DynamicObject> firstObjs = Maps.newHashMapWithExpectedSize(dgData.length);
            Arrays.stream(dgData).forEach(dy -> firstObjs.putIfAbsent(dy.getLong("boid"),dy));

            LOGGER.info("getDataGradeVos is {}", firstObjs.values().stream().map(dy->dy.getLong("id")).collect(Collectors.toList()).toString());
            for(Map.Entry<Long, DynamicObject> entry : firstObjs.entrySet()){
                DynamicObject obj = entry.getValue();
                DataGradeVO dataGradeVO = DataGradeVO.getDataGradeVO(obj);
                LOGGER.info("getDataGradeVo ConditionHeadList {},ConditionList {},DataGradeResultMap {}", dataGradeVO.getConditionHeadList(), dataGradeVO.getConditionList(), dataGradeVO.getDataGradeResultMap());
                LOGGER.info("getDataGradeVo ResultHeadMap {},ResultList {}", dataGradeVO.getResultHeadMap(), dataGradeVO.getResultList());
                // Two boids sharing a unique code leave only the one iterated last.
                dataGradeVOs.put(dataGradeVO.getUniqueCode(),dataGradeVO);
            }
        }
        return dataGradeVOs;
    }

    /***
     * 将累计项目依赖的项目添加至公式的依赖中
     */
    public static void addAccMemberItemToFormula(TaxCalContext taxCalContext){
        // Nothing is done unless both formulas and accumulators are loaded in the context.
        Map<Long, TaxCalFormulaEntity> formulaEntityMap = taxCalContext.formulaEntityMap();
        Map<Long, AccumulatorInfo> accEntityMap = taxCalContext.getAccInfoMap();
        if(CollectionUtils.isEmpty(formulaEntityMap) || CollectionUtils.isEmpty(accEntityMap) ){
            return;
        }
        for (Map.Entry<Long, TaxCalFormulaEntity> formulaEntityEntry : formulaEntityMap.entrySet()){
            TaxCalFormulaEntity formulaEntity = formulaEntityEntry.getValue();
            Map<String, Set<String>> dependentMap = formulaEntity.getDependentMap();
            // The AC group holds accumulator IDs as strings; Long.parseLong below throws on a
            // non-numeric entry.
            Set<String> accSet = dependentMap.get("AC");
            if(CollectionUtils.isEmpty(accSet)){
                continue;
            }
            for(String accId : accSet){
                AccumulatorInfo accumulatorInfo = accEntityMap.get(Long.parseLong(accId));
                // An ID with no loaded accumulator marks the whole request failed and leaves the
                // method at once, so later formulas are not extended.
                if(accumulatorInfo == null){
                    taxCalContext.requestFail(ResManager.loadKDString("ID为{0}的累加器已删除或已禁用,无法继续计算。", "TaxCalFormulaServiceHelper_100", "sit-sitcs-business", accId));
                    return;
                }
                List<AccMemberInfo> memberEntityList = accumulatorInfo.getMemberEntityList();
                if(CollectionUtils.isEmpty(memberEntityList)){
                    continue;
                }
                for (AccMemberInfo accMemberInfo : memberEntityList){
                    Pair<String, String> pair = TaxCalItemUniCodeResolver.bizCode(accMemberInfo.getUniqueCode());
                    // Member codes are split like the formula's own dependencies and merged into
                    // the same dependent map, so each member becomes a direct dependency of the
                    // formula.
                    Set<String> pairSet = dependentMap.computeIfAbsent(pair.getKey(), k -> new HashSet<>(memberEntityList.size()));
                    pairSet.add(pair.getValue());
                }
            }
        }
    }
}
