/*
 * Runs a tax calculation over batches of source records. queryData loads each record's TaxCalUnit
 * and everything its formulas need. handleData evaluates every tax category's formulas through
 * DefaultHRMPCalcService, then merges and saves the results. Both methods share the TaxCalContext,
 * which holds the business data, the formula entities and the failure state for each key; a key
 * failed at any step is skipped by later steps and reported at the end of handleData. queryData
 * must run before handleData for the same keys, since calculation reads the parameters and raw
 * data it merged.
 */
package kd.sit.sitcs.business.task;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.service.formula.cal.service.DefaultHRMPCalcService;
import kd.hr.hbp.business.service.formula.cal.template.FormulaParse;
import kd.hr.hbp.business.service.formula.cal.vo.AddSumVO;
import kd.hr.hbp.business.service.formula.cal.vo.CalAllParamVO;
import kd.hr.hbp.business.service.formula.cal.vo.CalItemVO;
import kd.hr.hbp.business.service.formula.cal.vo.CalRecordVO;
import kd.hr.hbp.business.service.formula.cal.vo.CalResultDetailVO;
import kd.hr.hbp.business.service.formula.cal.vo.DataGradeVO;
import kd.hr.hbp.business.service.formula.cal.vo.FormulaVO;
import kd.hr.hbp.business.service.formula.cal.vo.FunctionVO;
import kd.sit.sitbp.business.formula.builder.BaseFormulaNodeItemBuilder;
import kd.sit.sitbp.common.api.BizMessage;
import kd.sit.sitbp.common.api.DataBatch;
import kd.sit.sitbp.common.entity.TaxCalFormulaEntity;
import kd.sit.sitbp.common.entity.TaxCategoryEntity;
import kd.sit.sitbp.common.entity.TaxItemEntity;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.enums.CalFailTypeEnum;
import kd.sit.sitbp.common.model.TaxCalContext;
import kd.sit.sitbp.common.model.TaxCalUnit;
import kd.sit.sitbp.common.model.TaxDataWrapper;
import kd.sit.sitbp.common.util.BatchResult;
import kd.sit.sitcs.business.api.TaxCalTaskSupplier;
import kd.sit.sitcs.business.api.app.TaxCalAppService;

/**
 * 快速计算任务，实现取数→ 公式计算 → 保存结果
 */
public class LocalCalTaxCalTask extends BaseTaxCalTask {

    private static final Log LOGGER = LogFactory.getLog(LocalCalTaxCalTask.class);

    /**
     * Logs through this class's own logger; the second constructor lets a caller send the base
     * task's logging to another logger.
     */
    public LocalCalTaxCalTask(TaxTaskEntity taskEntity, TaxCalContext taxCalContext) {
        super(taskEntity, taxCalContext, LOGGER);
    }

    public LocalCalTaxCalTask(TaxTaskEntity taskEntity, TaxCalContext taxCalContext, Log logger) {
        super(taskEntity, taxCalContext, logger);
    }

    /**
     * Returns an empty list without querying when the context has already failed or the task was
     * terminated. Any exception fails every key of the batch with type ERROR and also yields an
     * empty list, so no partly built units leave this method.
     */
    @Override
    protected List<TaxCalUnit> queryData(String bizKey, List<?> keys) {
        if (!taxCalContext.isSuccess() || isTerminated()) {
            return Lists.newArrayList();
        }
        // The cast is unchecked: the keys are treated as source data keys, and an element that is
        // not a String only fails where it is read.
        List<String> srcDataKeys = (List<String>) keys;
        try {
            effectLogger.start("queryData");
            // Units are keyed by source data key, and every later step fills or checks this same
            // map in place.
            Map<String, TaxCalUnit> result = taxCalContext.bizDataOf(srcDataKeys);
            String appId = taxCalContext.getAppId();
            TaxCalAppService taxCalAppService = TaxCalAppService.lookUpTaxCalAppService(appId);

            // Tax item ("TI") data is loaded first with no dependency filter, which is why the
            // loop in step 5 skips the TI type instead of querying it again.
            effectLogger.start("queryItemData");
            // 0 查询税款项目数据
            BaseFormulaNodeItemBuilder.getInstance("TI").queryCalElements(taxCalContext,
                taskEntity, result, null);
            effectLogger.end("queryItemData");

            // 1 校验数据信息
            taxCalAppService.validateDataInfo(taxCalContext, taskEntity, result);

            // 2 确认档案版本
            effectLogger.start("confirmFileVersion");
            // Version confirmation sits between the two validations, so the file checks see the
            // file versions chosen here.
            taxCalAppService.confirmFileVersion(taxCalContext, taskEntity, result);
            effectLogger.end("confirmFileVersion");

            // 3 校验档案
            taxCalAppService.validateFileInfo(taxCalContext, taskEntity, result);

            effectLogger.start("resolveDepend");
            // 4 解析个税计算公式依赖项 顺手找算法中心公式依赖项
            Map<String, Set<String>> dependentMap = Maps.newHashMapWithExpectedSize(16);
            // These TF fields are always requested, whatever the formulas declare; with an appId
            // of A the employment keys become A_employment$id and A_employment$taxpayertype.id.
            dependentMap.put("TF",
                Sets.newHashSet("id", "boid", "taxunit.id", "org.id",
                    appId + "_employment$id", appId + "_employment$taxpayertype.id",
                    "iit_person$id"));
            Map<Long, TaxCalFormulaEntity> formulaEntityMap = taxCalContext.formulaEntityMap();

            // Dependencies are unioned across all tax categories, so each data type is queried
            // once for the batch rather than once per category.
            Map<Long, Map<Long, Long>> taxCategoryCalFormulaIdMap = taskEntity.getTaxCategoryCalFormulaIdMap();
            for (Map.Entry<Long, Map<Long, Long>> entry : taxCategoryCalFormulaIdMap.entrySet()) {
                // 遍历每个税种类，获取每个税种类项目和公式Id的映射关系
                Map<Long, Long> itemToFormula = entry.getValue();
                for (Map.Entry<Long, Long> itemEntry : itemToFormula.entrySet()) {
                    TaxCalFormulaEntity taxCalFormulaEntity = formulaEntityMap.get(itemEntry.getValue());
                    if (taxCalFormulaEntity == null) {
                        // A missing formula fails the records when its category is calculated.
                        continue;
                    }
                    Map<String, Set<String>> map = taxCalFormulaEntity.getDependentMap();
                    for (Map.Entry<String, Set<String>> dependEntry : map.entrySet()) {
                        // Sets for the same type are merged: a formula needing TF {x} and another
                        // needing TF {y} leave TF holding x, y and the fixed fields above.
                        Set<String> depend = dependentMap.computeIfAbsent(dependEntry.getKey(),
                            k -> Sets.newHashSetWithExpectedSize(dependEntry.getValue().size()));
                        depend.addAll(dependEntry.getValue());
                    }
                }
            }
            effectLogger.end("resolveDepend");

            // 5 按依赖类型查询税款项目以外的数据
            effectLogger.start("queryCalElements");
            // Each dependency type other than TI gets its own builder, which adds the requested
            // fields to the units in result.
            dependentMap.forEach((key, value) -> {
                if (!"TI".equals(key)) {
                    effectLogger.start("queryCalElement:" + key);
                    BaseFormulaNodeItemBuilder builder = BaseFormulaNodeItemBuilder.getInstance(key);
                    builder.queryCalElements(taxCalContext, taskEntity, result, value);
                    effectLogger.end("queryCalElement:" + key);
                }
            });
            effectLogger.end("queryCalElements");
            effectLogger.start("mergeParamToRawData");
            // 6 合并参数到原始数据
            taxCalAppService.mergeParamToRawData(taxCalContext, taskEntity, result);
            effectLogger.end("mergeParamToRawData");
            effectLogger.end("queryData");

            // Reached only when every step succeeded; the list follows the map's iteration order,
            // not the order of the keys.
            return Lists.newArrayList(result.values());
        } catch (Exception e) {
            effectLogger.error("queryData error", e);
            taxCalContext.bizFailByDataKeys(CalFailTypeEnum.ERROR, srcDataKeys,
                ResManager.loadKDString("发生未知错误。", "LocalCalTaxCalTask_100", "sit-sitcs-business"));
        }
        // Reached only after the catch block has failed the batch's keys.
        return Lists.newArrayListWithExpectedSize(0);
    }

    /**
     * Returns an unsuccessful result without doing any work when the context has failed or the
     * task was terminated. In validate-only mode the batch counts as successful and nothing is
     * calculated or saved.
     */
    @Override
    protected BatchResult<TaxCalUnit> handleData(DataBatch<TaxCalUnit> taxCalUnitBatch) {
        List<TaxCalUnit> dataList = taxCalUnitBatch.getDataList();
        if (!taxCalContext.isSuccess() || isTerminated()) {
            return new BatchResult<>(false, dataList);
        }
        if (taxCalContext.isValidate()) {
            // 仅校验时不计算
            return new BatchResult<>(true, dataList);
        }
        // If two units share a source data key, the first one is kept; dataMap is a separate map,
        // so the removals below do not shrink dataList.
        Map<String, TaxCalUnit> dataMap = dataList.stream()
            .collect(Collectors.toMap(TaxCalUnit::getSrcDataKey, e -> e, (k1, k2) -> k1));
        // Records failed earlier, for example during queryData, are taken out so they are neither
        // calculated nor saved.
        Map<String, BizMessage> bizFailMsg = taxCalContext.bizFailMsg();
        if (!CollectionUtils.isEmpty(bizFailMsg)) {
            for (Map.Entry<String, BizMessage> entry : bizFailMsg.entrySet()) {
                effectLogger.log("remove fail record[" + entry.getKey() + "] before handle data for "
                    + entry.getValue().getMessage());
                dataMap.remove(entry.getKey());
            }
        }
        // When every record was already failed, the batch still reports success with the full
        // list; the individual failures remain in the context.
        if (CollectionUtils.isEmpty(dataMap)) {
            return new BatchResult<>(true, dataList);
        }
        try {
            effectLogger.start("handleData");
            String appId = taxCalContext.getAppId();
            TaxCalAppService taxCalAppService = TaxCalAppService.lookUpTaxCalAppService(appId);

            effectLogger.start("mergeRawDataToTaxData");
            // 1 merge原始数据到计税结果上
            taxCalAppService.mergeRawDataToTaxData(taxCalContext, taskEntity, dataMap);
            effectLogger.end("mergeRawDataToTaxData");

            // 2 算税款项目
            DefaultHRMPCalcService service = DefaultHRMPCalcService.getInstance();
            Map<Long, Map<Long, Long>> taxCategoryCalFormulaIdMap = taskEntity.getTaxCategoryCalFormulaIdMap();
            // Each tax category is calculated on its own. Its formulas, functions, calculation
            // items, dependencies and data grades are gathered, one parameter map is built per
            // record, and the engine runs once for all of that category's records.
            for (Map.Entry<Long, Map<Long, Long>> taxCategoryCalFormulaEntry : taxCategoryCalFormulaIdMap.entrySet()) {
                // 遍历每个税种类，获取每个税种类项目和公式Id的映射关系
                Long catId = taxCategoryCalFormulaEntry.getKey();
                String logPointForCalRuleIdMap = "loop for calRuleIdMap " + catId;
                effectLogger.start(logPointForCalRuleIdMap);
                Map<Long, Long> taxItemFormulaMap = taxCategoryCalFormulaEntry.getValue();
                if (CollectionUtils.isEmpty(taxItemFormulaMap)) {
                    continue;
                }
                List<FormulaVO> calFormulaList = Lists.newArrayListWithExpectedSize(taxItemFormulaMap.size());
                List<FunctionVO> functionVOList = Lists.newArrayListWithExpectedSize(taxItemFormulaMap.size() * 4);

                Map<String, CalItemVO> calItemMap = Maps.newHashMapWithExpectedSize(taxItemFormulaMap.size() * 8);
                // 算法中心运算需要的数据
                CalAllParamVO paramVO = new CalAllParamVO();
                paramVO.setUniqueCodeCalItemMap(calItemMap);

                TaxCategoryEntity taxCategory = taskEntity.getTaxCategory(catId);

                Map<String, Set<String>> dependMapCatRule = new HashMap<>(64);
                Map<String, DataGradeVO> dataGradeVOMapCatRule =
                    Maps.newHashMapWithExpectedSize(16);
                paramVO.setDataGradeVOMap(dataGradeVOMapCatRule);

                // 和数据项目对应的公式集合，按个税种类遍历每个数据项的公式
                for (Map.Entry<Long, Long> itemFormulaEntry : taxItemFormulaMap.entrySet()) {
                    Long taxItemId = itemFormulaEntry.getKey();
                    Long formulaId = itemFormulaEntry.getValue();
                    String logPointForTaxItemFormulaMap = "loop for taxItemFormulaMap " + catId + "->:" + taxItemId + "->" + formulaId;
                    effectLogger.start(logPointForTaxItemFormulaMap);
                    TaxCalFormulaEntity formula = taxCalContext.getFormulaEntity(formulaId);
                    // Unlike queryData, which only skips a missing formula, this fails every
                    // remaining record of the batch with CAL_FORMULA_FAIL and returns the whole
                    // batch as failed. Later categories are then not calculated either.
                    if (formula == null) {
                        TaxItemEntity taxItem = taskEntity.getTaxItem(taxItemId);
                        String message = ResManager.loadKDString("个税种类“{0}”下项目“{1}”对应的公式未配置", "LocalCalTaxCalTask_4", "sit-sitcs-business",
                            taxCategory.getNameLocaleString(), LocaleString.fromMap(taxItem.getName()));
                        taxCalContext.bizFailByDataKeys(CalFailTypeEnum.CAL_FORMULA_FAIL, dataMap.keySet(), message);
                        return new BatchResult<>(false, dataList);
                    }
                    // 算子算法中心公式
                    if (formula.getCalFormula() != null) {
                        calFormulaList.add(formula.getCalFormula());
                    }
                    functionVOList.addAll(formula.getFunctionVOList());

                    Map<String, Set<String>> dependentMap = formula.getDependentMap();
                    if (!CollectionUtils.isEmpty(dependentMap)) {
                        dependentMap.forEach((k, v) -> {
                            if (!CollectionUtils.isEmpty(v)) {
                                // Only non-empty dependency sets are kept, and sets of the same
                                // type from different formulas are unioned.
                                Set<String> itemKeys = dependMapCatRule.computeIfAbsent(k, kt -> new HashSet<>(16));
                                itemKeys.addAll(v);
                            }
                        });
                    }
                    // Items with the same unique code from a later formula replace the earlier
                    // ones.
                    calItemMap.putAll(formula.getUniqueCodeCalItemMap());
                    // 解析数据等级数据
                    Map<String, DataGradeVO> gradeVOMap = formula.getDataGradeVOMap();
                    if (!CollectionUtils.isEmpty(gradeVOMap)) {
                        dataGradeVOMapCatRule.putAll(gradeVOMap);
                    }
                    effectLogger.end(logPointForTaxItemFormulaMap);
                }

                Map<String, Map<String, Object>> paramIdToParamMap = Maps.newHashMapWithExpectedSize(dataMap.size());
                paramVO.setParamIdToParamMap(paramIdToParamMap);

                Map<String, Map<String, AddSumVO>> accMapMap = Maps.newHashMapWithExpectedSize(dataMap.size());
                paramVO.setParamIdAddSumMap(accMapMap);

                // 固定参数
                List<String> paramIds = Lists.newArrayListWithExpectedSize(dataMap.size());
                Map<String, TaxDataWrapper> categoryDataOfTaxFile = Maps.newHashMapWithExpectedSize(dataMap.size());
                for (Map.Entry<String, TaxCalUnit> calUnitEntry : dataMap.entrySet()) {
                    TaxCalUnit taxCalUnit = calUnitEntry.getValue();
                    TaxDataWrapper taxData = taxCalUnit.getTaxData();
                    String srcDataKey = calUnitEntry.getKey();
                    // A record failed by an earlier category or step is left out of this category.
                    if (taxCalContext.isBizFail(srcDataKey)) {
                        continue;
                    }
                    DynamicObject category = taxData.getCategory(catId);
                    // A record that lacks this category, or whose category row has status "E", is
                    // skipped without being failed.
                    if (category == null || "E".equals(category.getString("status"))) {
                        continue;
                    }
                    paramIds.add(srcDataKey);
                    // 计税结果
                    categoryDataOfTaxFile.put(srcDataKey, taxData);
                    Map<String, Object> params = new HashMap<>(16);
                    paramIdToParamMap.put(srcDataKey, params);
                    // Each dependency type's builder writes the values for this record into
                    // paramVO; a type without a builder adds nothing.
                    dependMapCatRule.forEach((dependType, dependItems) -> {
                        BaseFormulaNodeItemBuilder instance = BaseFormulaNodeItemBuilder.getInstance(dependType);
                        if (instance != null) {
                            instance.resolveParams(paramVO, dependItems, taxCalContext, taskEntity, catId, srcDataKey,
                                taxCalUnit);
                        }
                    });
                }
                try {
                    effectLogger.start("DefaultHRMPCalcService.calc");
                    // The engine class is built under the name "cal1" for every category, which is
                    // why the finally block clears it before the next category reuses the name.
                    FormulaParse formulaClassImpl = service.createClassImpl("cal1", calFormulaList, functionVOList);
                    Map<String, CalResultDetailVO> result = service.calc(formulaClassImpl, null, paramVO, paramIds);
                    effectLogger.end("DefaultHRMPCalcService.calc");
                    effectLogger.start("mergeResult");
                    // 遍历结果进行处理
                    for (String paramId : paramIds) {
                        // Results are looked up by the same source data key that served as
                        // paramId.
                        CalResultDetailVO resultDetail = result.get(paramId);
                        TaxCalUnit taxCalUnit = dataMap.get(paramId);
                        TaxDataWrapper taxData = categoryDataOfTaxFile.get(paramId);
                        CalRecordVO calRecord = resultDetail.getCalRecord();
                        // On success, the summed results go into the tax data and the add-sum
                        // results go into the accumulator maps held as extra parameters on the
                        // unit. On failure, only this record is failed, with the engine's message.
                        if (calRecord.isSuccess()) {
                            // 合并计算结果
                            taxCalAppService.mergeResultToTaxData(taxCalContext, resultDetail.getSumResultMap(), taxData, catId);

                            // 合并ac数据
                            Map<String, DynamicObject> accResultMap = (Map<String, DynamicObject>)taxCalUnit.getExtraParam("AC_RESULT");
                            Map<String, DynamicObject> accDetailMap = (Map<String, DynamicObject>)taxCalUnit.getExtraParam("AC_DETAIL");
                            taxCalAppService.mergeResultToAcc(resultDetail.getAddSumMap(), accResultMap, accDetailMap);
                        } else {
                            taxCalContext.doBizFailByDataKey(paramId, CalFailTypeEnum.CAL_FORMULA_FAIL,
                                calRecord.getErrorMsg());
                        }
                    }
                    effectLogger.end("mergeResult");
                } catch (Exception e) {
                    effectLogger.error("cal Exception", e);
                    String message = ResManager.loadKDString("计算公式引擎异常{0}", "LocalCalTaxCalTask_5", "sit-sitcs-business",
                        e.getMessage());
                    for (String paramId : paramIds) {
                        taxCalContext.doBizFailByDataKey(paramId, CalFailTypeEnum.CAL_FORMULA_FAIL, message);
                    }
                } finally {
                    service.clear("cal1");
                }
                effectLogger.end(logPointForCalRuleIdMap);
            }

            // The result holds the units still in dataMap and is marked successful; failures for
            // single records are attached below.
            BatchResult<TaxCalUnit> batchResult = new BatchResult<>(true, Lists.newArrayList(dataMap.values()));

            // Termination is checked before splitting and again before saving, and the result
            // built so far is returned without failure items.
            if (isTerminated()) {
                return batchResult;
            }

            // 3 计税结果数据拆分
            taxCalAppService.splitTaxDataToSrc(taxCalContext, taskEntity, batchResult);

            // 4 初始化OP记录
            taxCalAppService.initOpRecord(taxCalContext, taskEntity, dataMap);

            if (isTerminated()) {
                return batchResult;
            }

            // 5 保存计税数据
            taxCalAppService.saveTaxCalData(taxCalContext, taskEntity, dataMap);

            effectLogger.end("handleData");
            // Failures are collected over the original dataList, so records removed before
            // calculation are reported too, each with the message and status stored in the
            // context.
            for (TaxCalUnit taxCalUnit : dataList) {
                if (taxCalContext.isBizFail(taxCalUnit.getSrcDataKey())) {
                    BizMessage message = taxCalContext.bizMessage(taxCalUnit.getSrcDataKey());
                    batchResult.addFailItem(taxCalUnit, message.getMessage(), message.getStatus());
                }
            }

            return batchResult;
        } catch (Exception e) {
            effectLogger.error("handleData error", e);
            taxCalContext.bizFailByDataKeys(CalFailTypeEnum.ERROR, dataMap.keySet(),
                ResManager.loadKDString("发生未知错误。", "LocalCalTaxCalTask_100", "sit-sitcs-business"));
            return new BatchResult<>(false, dataList);
        }
    }

    /**
     * Creates a task with the default logger and passes 500 along with the keys to addData.
     */
    public static class Supplier implements TaxCalTaskSupplier {
        @Override
        public BaseTaxCalTask supply(TaxCalContext taxCalContext, TaxTaskEntity taskEntity, List<?> keys) {
            LocalCalTaxCalTask taxCalTask = new LocalCalTaxCalTask(taskEntity, taxCalContext);
            taxCalTask.addData(500, keys);
            return taxCalTask;
        }
    }

}
