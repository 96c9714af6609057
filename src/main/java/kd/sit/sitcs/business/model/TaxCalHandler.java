/*
 * Prepares a withholding tax calculation run in two phases that share all their state through the
 * TaxCalContext passed in. prepareHead runs the parent preparation and, if the context is still
 * successful, has the app's report service generate a task record for CALCULATE. prepareBody takes
 * the normalised "data" rows, groups them by tax unit and fails rows with bad parameters or items.
 * It then loads units and tasks not yet in the context through addTaxUnitForContext and walks
 * every task in the context to map units to tasks, fail declared units and ended tasks, and add
 * new tax categories. Tasks that changed get common info and a calculation report, and the
 * calculation unit map is built last.
 */
package kd.sit.sitcs.business.model;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.util.CollectionUtils;
import kd.sit.sitbp.common.api.BizMessage;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.entity.TaxUnitEntity;
import kd.sit.sitbp.common.enums.CalFailTypeEnum;
import kd.sit.sitbp.common.enums.CalOpTypeEnum;
import kd.sit.sitbp.common.enums.YesOrNoEnum;
import kd.sit.sitbp.common.model.TaxCalContext;
import kd.sit.sitcs.business.api.BaseTaxCalSupplier;
import kd.sit.sitcs.business.api.TaxCalTaskSupplier;
import kd.sit.sitcs.business.api.app.TaxReportAppService;
import kd.sit.sitcs.business.api.app.TaxTaskAppService;

/**
 * <pre>
 * 扣缴申报计算handler
 * </pre>
 */
public class TaxCalHandler extends BaseTaxCalHandler {


    /**
     * A single shared instance is handed out by getInstance; this class declares no instance
     * fields of its own, so per-run state travels in the TaxCalContext argument.
     */
    private static final TaxCalHandler INSTANCE = new TaxCalHandler();

    public static TaxCalHandler getInstance() {
        return INSTANCE;
    }

    @Override
    public void prepareHead(TaxCalContext taxCalContext) {
        super.prepareHead(taxCalContext);

        // The parent preparation may already have failed the context; in that case no task record
        // is generated.
        if (!taxCalContext.isSuccess()) {
            return;
        }

        taxCalContext.logStart("generateTaxTaskRecord");
        String appId = taxCalContext.getAppId();
        TaxReportAppService sitAppReportService = TaxReportAppService.lookUpSitAppReportService(appId);
        sitAppReportService.generateTaxTaskRecord(taxCalContext, CalOpTypeEnum.CALCULATE);
        taxCalContext.logEnd("generateTaxTaskRecord");
    }

    @Override
    public void prepareBody(TaxCalContext taxCalContext) {
        // The list is removed from the temp params, so it is consumed here once; each row is
        // expected to carry taxUnitId, srcDataKey, optional success/message and items as written
        // by the salary param adapter.
        List<Map<String, Object>> data = taxCalContext.removeTempParam("data");
        // Collects units that passed the row checks, have no earlier failure and are not yet
        // loaded in the context; only these are queried later.
        Set<Long> newTaxUnitSet = Sets.newHashSetWithExpectedSize(16);

        //分类，每个纳税单位都有哪些员工过来
        Map<Long, List<String>> srcDataKeyOfUnit = Maps.newHashMapWithExpectedSize(8);
        //数据的索引
        Map<String, Map<String, Object>> dataOfSrcDataKey = Maps.newHashMapWithExpectedSize(data.size());
        //每个纳税单位都有哪些个税种类的数据过来，用于去和个税任务对照
        Map<Long, Set<Long>> taxCategoriesOfUnit = Maps.newHashMapWithExpectedSize(8);
        // The message is loaded once and reused for every row with no mapped items.
        String itemNotMapping = ResManager.loadKDString("个税项目映射方案没有对应的配置。", "TaxCalHandler_4", "sit-sitcs-business");
        taxCalContext.logStart("loop data for cat and unit");
        dataLoop:
        for (Map<String, Object> datum : data) {
            Long taxUnitId = (Long) datum.get("taxUnitId");
            String srcDataKey = (String) datum.get("srcDataKey");
            // Indexing happens before any failure check, so failed rows also reach
            // generateTaxCalUnitMap at the end of prepareBody.
            dataOfSrcDataKey.put(srcDataKey, datum);

            List<String> srcDataKeys = srcDataKeyOfUnit.computeIfAbsent(taxUnitId, k -> Lists.newArrayListWithExpectedSize(data.size()));
            srcDataKeys.add(srcDataKey);

            Boolean success = (Boolean) datum.get("success");
            // Only an explicit false fails the row; a missing success flag counts as passing.
            if (success != null && !success) {
                //准备参数阶段
                String message = (String) datum.get("message");
                taxCalContext.doBizFailByDataKey(CalFailTypeEnum.PARAM_NOT_COMPLETE.of(message), srcDataKey);
                taxCalContext.logInfo("data fail for std validate " + srcDataKey);
                continue;
            }

            //个税类别
            List<Map<String, Object>> items = (List<Map<String, Object>>) datum.get("items");
            // An empty item list fails the row only outside validate mode; in validate mode the
            // row goes on to the tax unit checks without adding categories.
            if (CollectionUtils.isEmpty(items)) {
                if (!taxCalContext.isValidate()) {
                    taxCalContext.doBizFailByDataKey(CalFailTypeEnum.ITEM_NOT_MAPPING_SALARY.of(itemNotMapping), srcDataKey);
                    taxCalContext.logInfo("data fail for items empty " + srcDataKey);
                    continue;
                }
            } else {
                // The unit's category set is created and filled item by item, so if item A
                // (category 1) passes and a later item B fails, category 1 still stays recorded
                // for the unit.
                Set<Long> taxCategories = taxCategoriesOfUnit.computeIfAbsent(taxUnitId, k -> Sets.newHashSetWithExpectedSize(32));
                for (Map<String, Object> item : items) {
                    Long taxCategoryId = (Long) item.get("taxCategoryId");
                    Long taxItemId = (Long) item.get("taxItemId");

                    success = (Boolean) item.get("success");
                    if (success != null && !success) {
                        //准备参数阶段
                        String message = (String) item.get("message");
                        taxCalContext.doBizFailByDataKey(CalFailTypeEnum.PARAM_NOT_COMPLETE.of(message), srcDataKey);
                        taxCalContext.logInfo("data fail for item std validate " + srcDataKey);
                        // Jumping to the outer loop abandons the whole row, so one bad item fails
                        // the row and skips its unit checks.
                        continue dataLoop;
                    }

                    BizMessage message = taxCalContext.validateCatAndItem(taxCategoryId, taxItemId);
                    if (message != null) {
                        taxCalContext.doBizFailByDataKey(message, srcDataKey);
                        taxCalContext.logInfo("data fail for validateCatAndItem " + srcDataKey);
                        continue dataLoop;
                    }

                    taxCategories.add(taxCategoryId);
                }
            }
            //纳税单位之前是否失败
            if (taxCalContext.taxUnitFailMsg(taxUnitId) != null) {
                // A unit failed earlier in the context is not queried again.
                continue;
            }
            if (!taxCalContext.isTaxUnitLoaded(taxUnitId)) {
                newTaxUnitSet.add(taxUnitId);
            }
        }
        taxCalContext.logEnd("loop data for cat and unit");
        //新的个税任务
        Map<Long, TaxTaskEntity> changedTaskEntityMap = Maps.newHashMapWithExpectedSize(8);

        //先把现在和该纳税单位关联的任务添加进来
        if (!CollectionUtils.isEmpty(newTaxUnitSet)) {
            // Loads the new units, looks up their tasks for the pay date and puts every task found
            // into changedTaskEntityMap.
            taxCalContext.logStart("addTaxUnitForContext");
            //添加个税范围外参数
            addTaxUnitForContext(taxCalContext, newTaxUnitSet, changedTaskEntityMap);
            taxCalContext.logEnd("addTaxUnitForContext");
        }

        //纳税单位主键找任务主键，哪些不存在于以前的任务中呢
        Map<Long, Long> taxTaskOfUnit = taxCalContext.computeTaxTaskOfUnitIfAbsent(changedTaskEntityMap.size() * 8);
        //全部的个税任务
        Map<Long, TaxTaskEntity> allTaxTaskEntityMap = taxCalContext.computeTaxTaskIfAbsent(changedTaskEntityMap.size());
        //每个纳税单位和个税任务对应的
        taxCalContext.logStart("loop allTaxTaskEntityMap for cat add and unit remove form old task");
        TaxTaskAppService taxTaskAppService = TaxTaskAppService.lookUpTaxTaskAppService(taxCalContext.getAppId());
        // One failure instance is built and reused for every declared unit.
        CalFailTypeEnum.FailInstance taxUnitDeclared = CalFailTypeEnum.TAX_UNIT_IN_TASK_DECLARED.of(ResManager.loadKDString("个税任务对应的纳税单位已经申报。", "TaxCalHandler_6", "sit-sitcs-business"));
        // Covers every task in the context, both those loaded in earlier calls and those just
        // added by addTaxUnitForContext.
        for (Map.Entry<Long, TaxTaskEntity> entry : allTaxTaskEntityMap.entrySet()) {
            TaxTaskEntity taxTaskEntity = entry.getValue();
            Long taxTaskId = entry.getKey();

            Map<Long, TaxUnitEntity> taxUnitMap = taxTaskEntity.getTaxUnitMap();

            //这个任务下的个税种类
            Set<Long> taxCategoriesOfThisBatch = Sets.newHashSetWithExpectedSize(32);
            for (Map.Entry<Long, TaxUnitEntity> unitEntityEntry : taxUnitMap.entrySet()) {
                Long taxUnitId = unitEntityEntry.getKey();

                // The batch categories are the union over all of the task's units; for example
                // unit 10 sending {1,2} and unit 11 sending {2,3} in task 5 gives {1,2,3}.
                Set<Long> taxCategories = taxCategoriesOfUnit.get(taxUnitId);
                if (!CollectionUtils.isEmpty(taxCategories)) {
                    taxCategoriesOfThisBatch.addAll(taxCategories);
                }

                // Every unit of the task is mapped to it and, if already declared, failed, whether
                // or not it received rows in this batch.
                taxTaskOfUnit.put(taxUnitId, taxTaskId);
                //当前纳税单位的新任务已经找到了，无需再去查
                newTaxUnitSet.remove(taxUnitId);
                //已申报，新数据过来，认为失败
                if (YesOrNoEnum.isYes(unitEntityEntry.getValue().getDeclareStatus())) {
                    taxCalContext.taxUnitFail(taxUnitDeclared, taxUnitId);
                }
            }
            // Any ended task in the context is failed and skipped before its categories are
            // compared.
            if (taxTaskEntity.isEnd()) {
                //任务已结束，有新的纳税单位在任务结束后安置，认为失败
                taxCalContext.taxTaskFail(CalFailTypeEnum.TAX_TASK_END.of(ResManager.loadKDString("个税任务已经结束。", "TaxCalHandler_5", "sit-sitcs-business")), taxTaskId);
                continue;
            }
            // A task failed earlier, for example by validateTaxTask, gets no new categories.
            BizMessage message = taxCalContext.taxTaskFailMsg(taxTaskId);
            if (message != null) {
                taxCalContext.logInfo(taxTaskId + " task is fail " + message.getMessage());
                continue;
            }
            //任务没有结束，取个税种类差集，添加新种类
            if (taxTaskEntity.categoriesDiv(taxCategoriesOfThisBatch)) {
                taxCalContext.logStart("addCategoryForTask " + taxTaskId);
                taxCalContext.changed();
                changedTaskEntityMap.put(taxTaskId, taxTaskEntity);
                taxTaskAppService.addCategoryForTask(taxTaskEntity, taxCalContext, taxCategoriesOfThisBatch);
                taxCalContext.logEnd("addCategoryForTask " + taxTaskId);
            }
        }
        taxCalContext.logEnd("loop allTaxTaskEntityMap for cat add and unit remove form old task");
        // changedTaskEntityMap holds tasks newly loaded for this batch plus tasks that gained
        // categories; addTaxUnitForContext always sets the changed flag, so loading new units
        // alone passes the first condition.
        if (taxCalContext.isChanged() && !CollectionUtils.isEmpty(changedTaskEntityMap)) {
            taxCalContext.logStart("fetchCommonInfoOfTaxTask");
            fetchCommonInfoOfTaxTask(taxTaskAppService, taxCalContext, changedTaskEntityMap);
            taxCalContext.logEnd("fetchCommonInfoOfTaxTask");

            // The map is tested again after the fetch, so a fetch that leaves no tasks skips
            // report generation.
            if (!changedTaskEntityMap.isEmpty()) {
                taxCalContext.logStart("generateTaxCalReport");
                //过滤后有变化
                TaxReportAppService sitAppReportService = TaxReportAppService.lookUpSitAppReportService(taxCalContext.getAppId());
                sitAppReportService.generateTaxCalReport(taxCalContext, Lists.newArrayList(changedTaskEntityMap.values()), CalOpTypeEnum.CALCULATE);
                taxCalContext.logEnd("generateTaxCalReport");
            }
        }

        // Runs whatever failed above, using the full row index and the per-unit key lists.
        taxCalContext.generateTaxCalUnitMap(srcDataKeyOfUnit, dataOfSrcDataKey);
    }

    /**
     * @param newTaskEntityMap 新的个税任务，上下文没有记录的
     */
    private void addTaxUnitForContext(TaxCalContext taxCalContext, Set<Long> taxUnitSet, Map<Long, TaxTaskEntity> newTaskEntityMap) {
        // The context is marked changed before any query, so the isChanged check in prepareBody is
        // true even when every unit then fails.
        taxCalContext.changed();
        // If no unit is found at all, every requested unit fails as not existing and no tasks are
        // queried.
        Map<Long, TaxUnitEntity> taxUnitMap = sitBsService.queryTaxUnit(taxUnitSet);
        if (CollectionUtils.isEmpty(taxUnitMap)) {
            //个税任务下的纳税单位不存在。
            taxCalContext.taxUnitFail(CalFailTypeEnum.TAX_UNIT_NOT_EXISTS.of(ResManager.loadKDString("个税任务下的纳税单位不存在。", "TaxCalHandler_1", "sit-sitcs-business")), taxUnitSet);
            taxCalContext.logInfo("tax unit not exists " + taxUnitSet);
            return;
        }
        //添加到上下文中
        taxCalContext.addTaxUnitMap(taxUnitMap);
        //取和任务无关的纳税单位
        taxUnitSet.removeAll(taxUnitMap.keySet());
        // removeAll mutates the caller's set, which afterwards holds only the ids that were not
        // found; those fail as not existing.
        if (!CollectionUtils.isEmpty(taxUnitSet)) {
            //个税任务下的纳税单位不存在。
            taxCalContext.taxUnitFail(CalFailTypeEnum.TAX_UNIT_NOT_EXISTS.of(ResManager.loadKDString("个税任务下的纳税单位不存在。", "TaxCalHandler_1", "sit-sitcs-business")), taxUnitSet);
            taxCalContext.logInfo("tax unit not exists " + taxUnitSet);
        }
        // A fresh copy of the found ids is used from here on, so the task coverage removals below
        // do not touch the caller's set.
        taxUnitSet = Sets.newHashSet(taxUnitMap.keySet());
        TaxTaskAppService taxTaskAppService = TaxTaskAppService.lookUpTaxTaskAppService(taxCalContext.getAppId());
        // Tasks are looked up by the found unit ids and the context pay date; none at all fails
        // every found unit as having no task.
        List<TaxTaskEntity> taxTaskEntities = taxTaskAppService.queryTaxTasks(taxUnitSet, taxCalContext.getPayDate());
        if (CollectionUtils.isEmpty(taxTaskEntities)) {
            //纳税单位对应的个税任务不存在
            taxCalContext.taxUnitFail(CalFailTypeEnum.TAX_TASK_NOT_EXISTS.of(ResManager.loadKDString("纳税单位{0}对应的个税任务不存在。", "TaxCalHandler_0", "sit-sitcs-business", new Object[]{taxCalContext.taxUnitNames(taxUnitSet.toArray(new Long[0]))})), taxUnitSet);
            taxCalContext.logInfo("task of unit not exists " + taxUnitSet);
            return;
        }
        taxCalContext.logStart("loop task validateTaxTask ");
        // Tasks go into the context's task map, the same map prepareBody iterates next, and into
        // the caller's map of new tasks.
        Map<Long, TaxTaskEntity> taskEntityMap = taxCalContext.computeTaxTaskIfAbsent(taxTaskEntities.size());
        for (TaxTaskEntity taxTaskEntity : taxTaskEntities) {
            Long taxTaskId = taxTaskEntity.getId();
            taskEntityMap.put(taxTaskId, taxTaskEntity);
            //计算的时候需要统计哪些个税任务的种类有新增，如果没有新增，没必要下发给插件了等
            newTaskEntityMap.put(taxTaskId, taxTaskEntity);

            Set<Long> taxUnitIds = Sets.newHashSet(taxTaskEntity.taxUnitIds());
            // Removing each task's unit ids leaves only units with no task; for example units
            // {10,11,12} with tasks covering {10} and {11} leave 12 to fail as having no task.
            taxUnitSet.removeAll(taxUnitIds);

            // A task that fails validation fails together with all of its units, including units
            // that sent no rows in this batch.
            CalFailTypeEnum.FailInstance validateRes = validateTaxTask(taxCalContext, taxTaskEntity);
            if (validateRes != null) {
                taxCalContext.taxTaskFail(validateRes, taxTaskId);
                taxCalContext.taxUnitFail(validateRes, taxUnitIds);
            }
        }
        taxCalContext.logEnd("loop task validateTaxTask ");
        if (!CollectionUtils.isEmpty(taxUnitSet)) {
            //纳税单位对应的个税任务不存在
            taxCalContext.taxUnitFail(CalFailTypeEnum.TAX_TASK_NOT_EXISTS.of(ResManager.loadKDString("纳税单位{0}对应的个税任务不存在。", "TaxCalHandler_0", "sit-sitcs-business", new Object[]{taxCalContext.taxUnitNames(taxUnitSet.toArray(new Long[0]))})), taxUnitSet);
            taxCalContext.logInfo("task of unit not exists " + taxUnitSet);
        }
    }

    /**
     * Supplies TaxCalTaskSupplier as the supplier type the base handler works with.
     */
    @Override
    protected Class<? extends BaseTaxCalSupplier> taskClass() {
        return TaxCalTaskSupplier.class;
    }
}
