/*
 * Builds and maintains individual-income-tax task data for one application, whose appId prefixes
 * every task, raw-task and snapshot entity name used here. The query methods turn stored task
 * records into TaxTaskEntity objects, and findOrCreateRawTask links a calculation request to a
 * stored raw task. The load and check methods fill those entities and the shared TaxCalContext
 * with item maps, split algorithms, net-tax expressions, calculation-rule versions and formula
 * versions. addCategoryForTask appends tax categories to a stored task and, in one transaction,
 * rebuilds that task's snapshot through createTaxTaskSnapshot, which compares the snapshot's
 * categories with the task's entries. Rule and formula mismatches are recorded on the context with
 * taxTaskFail against the task id rather than thrown, and the method then returns early.
 */
package kd.sit.sitcs.business.service.app;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;
import kd.sit.sitbp.business.servicehelper.SitDataServiceHelper;
import kd.sit.sitbp.business.util.MultiLangHelper;
import kd.sit.sitbp.common.api.SitBsService;
import kd.sit.sitbp.common.entity.CalRuleEntity;
import kd.sit.sitbp.common.entity.TaxCalFormulaEntity;
import kd.sit.sitbp.common.entity.TaxCategoryEntity;
import kd.sit.sitbp.common.entity.TaxItemEntity;
import kd.sit.sitbp.common.entity.TaxPeriodEntity;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.enums.CalFailTypeEnum;
import kd.sit.sitbp.common.enums.TaxTaskTypeEnum;
import kd.sit.sitbp.common.enums.YesOrNoEnum;
import kd.sit.sitbp.common.model.DateRange;
import kd.sit.sitbp.common.model.PropertiesQueryInfo;
import kd.sit.sitbp.common.model.TaxCalContext;
import kd.sit.sitbp.common.util.BizServiceFactory;
import kd.sit.sitbp.common.util.SITMServiceUtils;
import kd.sit.sitbp.common.util.SitBaseUtil;
import kd.sit.sitbp.common.util.datatype.BaseDataConverter;
import kd.sit.sitcs.business.api.app.TaxTaskAppService;
import kd.sit.sitcs.business.formula.TaxCalFormulaServiceHelper;

/**
 * 个税任务抽象实现，抽象实现用来进行个税任务和快照的构建
 *
 */
public abstract class BaseTaxTaskAppServiceImpl implements TaxTaskAppService {
    /**
     * 应用ID
     */
    private final String appId;

    private static final Log LOGGER = LogFactory.getLog(BaseTaxTaskAppServiceImpl.class);

    private SitBsService sitBsService = BizServiceFactory.lookup("sitCsSitBsService");

    /**
     * appId is the prefix of every entity name built in this class, for example appId +
     * "_taxtask", and of the service name; it is fixed for the life of the instance.
     */
    protected BaseTaxTaskAppServiceImpl(String appId) {
        this.appId = appId;
    }

    /**
     * 任务服务名称
     *
     * @return 名称
     */
    public String name() {
        // Example: an appId of "abc" yields "abcTaxTaskAppService".
        return this.appId + "TaxTaskAppService";
    }

    /**
     * 将工作台计算任务信息转换为个税原始计算任务
     *
     * @param taxCalContext 个税计算上下文
     */
    @Override
    public DynamicObject findOrCreateRawTask(TaxCalContext taxCalContext) {
        // Raw tasks are keyed by the pair of source type and calculation task number, so repeated
        // calls for the same pair reuse one record instead of creating duplicates.
        String entityName = appId + "_rawcaltask";
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityName);

        String srcType = taxCalContext.getSrcType();
        String calTaskNumber = taxCalContext.getCalTaskNumber();

        QFilter rawTypeFilter = new QFilter("rawtype", "=", srcType);
        QFilter taskNumberFilter = new QFilter("number", "=", calTaskNumber);

        // commonQueryOne yields null when no row matches both filters, and that null selects the
        // create branch below.
        DynamicObject object = SitDataServiceHelper.commonQueryOne(new PropertiesQueryInfo(entityName), new QFilter[]{rawTypeFilter, taskNumberFilter});
        if (object == null) {
            // A new raw task is filled from the context, with the belong dates read from the fix
            // params and converted to Date, then stamped with creation fields by
            // initSystemProp4Create before it is saved.
            object = serviceHelper.generateEmptyDynamicObject();
            object.set("rawtype", srcType);
            object.set("number", calTaskNumber);
            object.set("name", taxCalContext.getCalTaskName());
            object.set("paydate", taxCalContext.getPayDate());
            object.set("belongstartdate", BaseDataConverter.convert(taxCalContext.getFixParam("belongStartDate"), Date.class));
            object.set("belongenddate", BaseDataConverter.convert(taxCalContext.getFixParam("belongEndDate"), Date.class));

            SitBaseUtil.initSystemProp4Create(object);
            serviceHelper.saveOne(object);
        } else if (object.get("paydate") == null) {
            object.set("paydate", taxCalContext.getPayDate());
            object.set("belongstartdate", BaseDataConverter.convert(taxCalContext.getFixParam("belongStartDate"), Date.class));
            object.set("belongenddate", BaseDataConverter.convert(taxCalContext.getFixParam("belongEndDate"), Date.class));

            serviceHelper.saveOne(object);
        }
        // The id is written back to the context in every branch, so later steps can refer to the
        // raw task without querying it again.
        taxCalContext.setRawTaskId(object.getLong("id"));
        return object;
    }

    /**
     * 查询个税任务
     *
     * @param taxUnitIds 个税组织IDS
     * @param payDate    需要查询的日期
     * @return 个税任务列表
     */
    @Override
    public List<TaxTaskEntity> queryTaxTasks(Set<Long> taxUnitIds, Date payDate) {
        // Matches tasks with at least one tax-unit entry in taxUnitIds whose tax period contains
        // payDate, both ends inclusive: a task running from the 1st to the 31st matches pay dates
        // on the 1st and on the 31st.
        return queryTaxTasks(Lists.newArrayList(
                new QFilter("taxtaskunitentry.taxunit.id", "in", taxUnitIds),
                new QFilter("taxstartdate", "<=", payDate),
                new QFilter("taxenddate", ">=", payDate)));
    }

    /**
     * 根据个税任务ID查询个税任务
     *
     * @param taxTaskIds 个税任务IDS
     */
    @Override
    public List<TaxTaskEntity> queryTaxTasks(Collection<Long> taxTaskIds) {
        // Delegates to the shared query with a single id filter; ids with no stored task are
        // simply absent from the result.
        return queryTaxTasks(Lists.newArrayList(new QFilter("id", "in", taxTaskIds)));
    }

    /**
     * 对于计算过程中，新增了快照中不包含的计算任务,则需要重新构建快照
     *
     * @param taxTaskEntity    需要新增任务的个税任务
     * @param taxCalContext    个税计算上下文
     * @param newTaxCategories 新的需要计算的个税的集合
     */
    @Override
    public void addCategoryForTask(TaxTaskEntity taxTaskEntity, TaxCalContext taxCalContext, Set<Long> newTaxCategories) {
        LOGGER.info("all newTaxCategories is {}", newTaxCategories.toString());
        // Keyed by tax category id. For local-calculation tasks the value is the matched
        // calculation rule record, otherwise the tax category record itself, and the
        // entry-building loop below reads different fields depending on which one it holds.
        Map<Long, DynamicObject> newTaxCategoryToCalRuleMap = Maps.newHashMapWithExpectedSize(newTaxCategories.size());

        // Only local-calculation tasks need exactly one calculation rule per added category; every
        // other task type just attaches the categories.
        if (TaxTaskTypeEnum.LOCAL_CAL.getCode().equals(taxTaskEntity.getTaxTaskType())) {
            DynamicObject[] calRuleDys = getCalRuleBOByTaxTaskAndTaxCategory(taxTaskEntity, newTaxCategories);
            // check 下，如果这些插入的税种里面，存在没有合适计算规则，或有多个有效计算规则的，则个税任务计算异常
            if (null == calRuleDys || calRuleDys.length <= 0) {
                // When no rule matches any requested category, the failure message names all
                // requested categories and nothing is saved.
                String message = ResManager.loadKDString("添加的{0}个税种类在编码为{1}个税任务中没有有效的计算规则！",
                        "BaseTaxTaskAppServiceImpl_1", "sit-sitcs-business",
                        getCategoriesName(newTaxCategories),
                        taxTaskEntity.getNumber());
                taxCalContext.taxTaskFail(CalFailTypeEnum.CAL_RULE_FAIL.of(message), taxTaskEntity.getId());
                LOGGER.info("no available calruleDys found in taxtask = {} ", taxTaskEntity.getId());
                return;
            }
            LOGGER.info("calRuleDys idList is {} and taxtask is {} ", Arrays.stream(calRuleDys).map(dy -> dy.getLong("id")).collect(Collectors.toList()), taxTaskEntity.getId());

            // Grouping by category finds categories that resolved to more than one current rule;
            // for example rules 1 and 2 both on category 9 put 9 into the multi-rule set, and the
            // task fails.
            Map<Long, List<DynamicObject>> categoryCalRuleDysMap = Arrays.stream(calRuleDys).collect(Collectors.groupingBy(dy -> dy.getLong("taxcategory.id")));
            Set<Long> taxCategoriesWithMulCalRuleIdSet = Sets.newHashSetWithExpectedSize(categoryCalRuleDysMap.size());
            for (Map.Entry<Long, List<DynamicObject>> entry : categoryCalRuleDysMap.entrySet()) {
                if (CollectionUtils.isEmpty(entry.getValue()) || entry.getValue().size() <= 1) {
                    continue;
                }
                taxCategoriesWithMulCalRuleIdSet.add(entry.getKey());
            }
            if (!CollectionUtils.isEmpty(taxCategoriesWithMulCalRuleIdSet)) {
                String message = ResManager.loadKDString("添加的{0}个税种类在编码为{1}个税任务中存在多个有效的计算规则！",
                        "BaseTaxTaskAppServiceImpl_5", "sit-sitcs-business",
                        getCategoriesName(taxCategoriesWithMulCalRuleIdSet),
                        taxTaskEntity.getNumber());
                taxCalContext.taxTaskFail(CalFailTypeEnum.CAL_RULE_FAIL.of(message), taxTaskEntity.getId());
                return;
            }
            // Each category left here has exactly one rule, so putIfAbsent simply builds the
            // category-to-rule map.
            for (DynamicObject calRuleDy : calRuleDys) {
                long taxCategoryId = calRuleDy.getLong("taxcategory.id");
                newTaxCategoryToCalRuleMap.putIfAbsent(taxCategoryId, calRuleDy);
            }
            // A size mismatch means some requested categories had no rule. removeAll changes the
            // caller's set in place so it keeps only those categories, whose names go into the
            // message; for example a request of {7, 8} with a rule only for 7 leaves {8}.
            if (newTaxCategoryToCalRuleMap.size() != newTaxCategories.size()) {
                newTaxCategories.removeAll(newTaxCategoryToCalRuleMap.keySet());
                String message = ResManager.loadKDString("添加的{0}个税种类在编码为{1}个税任务中没有有效的计算规则！",
                        "BaseTaxTaskAppServiceImpl_1", "sit-sitcs-business",
                        getCategoriesName(newTaxCategories),
                        taxTaskEntity.getNumber());
                taxCalContext.taxTaskFail(CalFailTypeEnum.CAL_RULE_FAIL.of(message), taxTaskEntity.getId());
                LOGGER.info("newTaxCategoryToCalRuleMap.keySet.toString is {}", newTaxCategoryToCalRuleMap.keySet().toString());
                LOGGER.info("no match calrule newTaxCategories is {}", newTaxCategories.toString());
                return;
            }
        } else {
            // Non-local tasks load the category records directly; ids with no stored category are
            // left out of the map and so are never added.
            HRBaseServiceHelper helper = new HRBaseServiceHelper("sitbs_taxcategory");
            DynamicObject[] taxCategoryDys = helper.query("id,number,name,group,taxpayertype", new QFilter[]{new QFilter("id", "in", newTaxCategories)});

            Arrays.stream(taxCategoryDys).forEach(dy -> {
                newTaxCategoryToCalRuleMap.put(dy.getLong("id"), dy);
            });

        }
        // When nothing resolved, for example an empty request on a non-local task, no task record
        // is loaded or saved.
        if (!CollectionUtils.isEmpty(newTaxCategoryToCalRuleMap)) {
            String entityNameOfTaxTask = appId + "_taxtask";
            HRBaseServiceHelper taxTaskService = new HRBaseServiceHelper(entityNameOfTaxTask);
            PropertiesQueryInfo propertiesQueryInfo = new PropertiesQueryInfo(entityNameOfTaxTask);
            // Loads the category entries, the item details under them and the unit entries, so
            // saving this record writes back complete entry collections.
            propertiesQueryInfo.addSubProp("taxtaskcatgentry", new String[]{"seq", "taxcategory", "taxdatanum", "calrule", "calrulebo", "taxcategory.group", "taxcategory.taxpayertype"});
            propertiesQueryInfo.addSubProp("taxtaskitemdetail", new String[]{"taxitem", "splitalgo"});
            propertiesQueryInfo.addSubProp("taxtaskunitentry", new String[]{"taxunit", "declarestatus", "taxfilenum", "taxdatanum"});
            String fieldsOfTaxTask = SitDataServiceHelper.toQueryProperties(propertiesQueryInfo, SitDataServiceHelper.DEFAULT_FILTER);
            // queryOne expects the task to exist; its id comes from the entity the caller passes
            // in.
            DynamicObject taxTaskDy = taxTaskService.queryOne(fieldsOfTaxTask, new QFilter[]{new QFilter("id", "=", taxTaskEntity.getId())});

            // Tax items are fetched once for all added categories and then matched to each
            // category inside the loop.
            DynamicObject[] taxItemDys = getTaxItemsByTaxCategoryIds(newTaxCategoryToCalRuleMap.keySet());

            DynamicObjectCollection taxTaskCatgEntryDys = taxTaskDy.getDynamicObjectCollection("taxtaskcatgentry");
            List<TaxCategoryEntity> categoryEntityList = taxTaskEntity.getTaxCategoryEntityList();
            // New entries continue the sequence after the existing ones: with three entries
            // already present, the first added entry gets seq 4.
            int index = taxTaskCatgEntryDys.size() + 1;
            for (Map.Entry<Long, DynamicObject> entry : newTaxCategoryToCalRuleMap.entrySet()) {
                DynamicObject taxTaskCatgEntryDy = taxTaskCatgEntryDys.addNew();
                // A zero taxdatanum marks the entry as having no tax data yet; modifySnapShot
                // treats entries with zero as refreshable when the snapshot is rebuilt.
                taxTaskCatgEntryDy.set("taxdatanum", 0);
                // For local tasks the map value is a rule record, so the category comes from its
                // taxcategory reference and the rule itself is kept in calrulebo.
                if (TaxTaskTypeEnum.LOCAL_CAL.getCode().equals(taxTaskEntity.getTaxTaskType())) {
                    taxTaskCatgEntryDy.set("calrulebo", entry.getValue());
                    taxTaskCatgEntryDy.set("taxcategory", entry.getValue().get("taxcategory"));
                } else {
                    taxTaskCatgEntryDy.set("taxcategory", entry.getValue());
                }
                taxTaskCatgEntryDy.set("seq", index++);


                // The in-memory category list grows alongside the stored entries, so the entity
                // reflects the new categories until it is re-initialised from the saved record.
                TaxCategoryEntity categoryEntity = new TaxCategoryEntity();
                categoryEntityList.add(categoryEntity);
                if (TaxTaskTypeEnum.LOCAL_CAL.getCode().equals(taxTaskEntity.getTaxTaskType())) {
                    categoryEntity.setId(entry.getValue().getLong("taxcategory.id"));
                    categoryEntity.setNumber(entry.getValue().getString("taxcategory.number"));
                    categoryEntity.setName(entry.getValue().getLocaleString("taxcategory.name"));
                    categoryEntity.setTaxpayerTypeId(entry.getValue().getLong("taxcategory.taxpayertype.id"));
                } else {

                    categoryEntity.setId(entry.getValue().getLong("id"));
                    categoryEntity.setNumber(entry.getValue().getString("number"));
                    categoryEntity.setName(entry.getValue().getLocaleString("name"));
                    categoryEntity.setTaxpayerTypeId(entry.getValue().getLong("taxpayertype.id"));
                }

                // Split algorithms written into this map here are kept by loadTaxItemMap, which
                // only fills item ids that have no entry yet.
                Map<Long, String> taxItemSplitEntityMap = taxTaskEntity.getTaxItemSplitEntityMap(entry.getKey());

                DynamicObjectCollection taxItemEntDys = taxTaskCatgEntryDy.getDynamicObjectCollection("taxtaskitemdetail");

                // An item detail row is added only when the item's multi-valued taxcategories
                // field lists the current category; fbasedataid_id holds each referenced category
                // id.
                for (DynamicObject taxItemDy : taxItemDys) {
                    DynamicObjectCollection taxCategories = taxItemDy.getDynamicObjectCollection("taxcategories");
                    Set<Long> taxCategoriesIds = taxCategories.stream().map(dynamicObject -> dynamicObject.getLong("fbasedataid_id"))
                            .collect(Collectors.toSet());
                    if (taxCategoriesIds.contains(entry.getKey())) {
                        DynamicObject emptyTaxItemDynamicObject = taxItemEntDys.addNew();
                        emptyTaxItemDynamicObject.set("taxitem", taxItemDy);
                        emptyTaxItemDynamicObject.set("splitalgo", taxItemDy.getDynamicObject("splitalgo"));
                    }
                    long itemId = taxItemDy.getLong("id");
                    taxItemSplitEntityMap.put(itemId, taxItemDy.getString("splitalgo.implclasskey"));
                }
            }
            // Saving the task, registering the categories on the context, rebuilding the snapshot
            // and re-initialising the entity run in one required transaction, so the task and its
            // snapshot are written together or rolled back together.
            TXHandle required = TX.required();
            try {
                taxTaskService.saveOne(taxTaskDy);

                // The context learns about the new categories only after the task save has gone
                // through inside the transaction.
                taxCalContext.addNewTaxCategories(newTaxCategoryToCalRuleMap.keySet());

                // The snapshot is rebuilt from the record just saved, whose new entries all carry
                // taxdatanum 0.
                createTaxTaskSnapshot(new DynamicObject[]{taxTaskDy});

                // 重新初始化基础信息
                taxTaskEntity.initBy(taxTaskDy);
                taxCalContext.logInfo("addCategoryForTask success");
            } catch (Exception e) {
                // Any exception in the block fails the task on the context instead of propagating,
                // and markRollback undoes the task and snapshot saves.
                String message = ResManager.loadKDString("个税任务添加种类失败。", "BaseTaxTaskAppServiceImpl_4", "sit-sitcs-business");
                taxCalContext.taxTaskFail(CalFailTypeEnum.TAX_TASK_ADD_CAT_FAIL.of(message), taxTaskEntity.getId());
                taxCalContext.logError("addCategoryForTask error " + taxTaskEntity.getId(), e);
                required.markRollback();
            } finally {
                // The handle is closed on both the success and the rollback path.
                required.close();
            }
        }


    }

    /**
     * For every category of every task, hands the context's item map for that category to the task
     * and fills the category's split-algorithm map from the items. putIfAbsent keeps any split
     * algorithm already recorded for an item id, for example one set by addCategoryForTask, and
     * only fills the gaps from the item's own getSplitAlgo.
     */
    @Override
    public void loadTaxItemMap(Map<Long, TaxTaskEntity> taskEntityMap, TaxCalContext taxCalContext) {
        for (Map.Entry<Long, TaxTaskEntity> taskEntry : taskEntityMap.entrySet()) {
            TaxTaskEntity taskEntity = taskEntry.getValue();
            List<TaxCategoryEntity> cats = taskEntity.getTaxCategoryEntityList();
            for (TaxCategoryEntity cat : cats) {
                Long categoryId = cat.getId();
                Map<Long, String> splitEntityMap = taskEntity.getTaxItemSplitEntityMap(categoryId);

                Map<Long, TaxItemEntity> taxItemMap = taxCalContext.itemMapOf(categoryId);

                // 把个税任务中所有的个税项目的map传递给TaxTaskEntity
                taskEntity.addTaxItemMap(taxItemMap);

                for (Map.Entry<Long, TaxItemEntity> itemEntry : taxItemMap.entrySet()) {
                    TaxItemEntity item = itemEntry.getValue();
                    splitEntityMap.putIfAbsent(item.getId(), item.getSplitAlgo());
                }

            }

        }
    }

    /**
     * Reads the snapshots of all given tasks in one query and gives each task a map from tax
     * category id to the snapshot's net-tax split expression. A task with no snapshot gets null
     * rather than an empty map, because allAlgosMap has no key for it.
     */
    @Override
    public void loadNetTaxAlgo(Map<Long, TaxTaskEntity> taskEntityMap) {
        String entityNameOfTaxTaskSnapshot = appId + "_taxtasksnapshot";
        HRBaseServiceHelper taxTaskSnapshotService = new HRBaseServiceHelper(entityNameOfTaxTaskSnapshot);
        QFilter qFilter = new QFilter("taxtask.id", "in", taskEntityMap.keySet());
        DynamicObject[] taxTaskSnapshotDys = taxTaskSnapshotService.query("id,taxtask,taxtasksnapent,taxtasksnapent.taxcategory,taxtasksnapent.expression", new QFilter[]{qFilter});
        Map<Long, Map<Long, String>> allAlgosMap = new HashMap<>(taskEntityMap.size());
        for (DynamicObject taxTaskSnapshotDy : taxTaskSnapshotDys) {
            // key=纳税义务id,value=分摊公式表达式
            DynamicObjectCollection entryDys = taxTaskSnapshotDy.getDynamicObjectCollection("taxtasksnapent");
            Map<Long, String> netTaxAlgoMap = new HashMap<>(entryDys.size());
            entryDys.forEach(entryDy -> netTaxAlgoMap.put(entryDy.getLong("taxcategory.id"), entryDy.getString("expression")));
            // If one task had two snapshots, the one returned later would replace the earlier one
            // under the same task id.
            allAlgosMap.put(taxTaskSnapshotDy.getLong("taxtask.id"), netTaxAlgoMap);
        }
        for (TaxTaskEntity taxTaskEntity : taskEntityMap.values()) {
            Long taxTaskId = taxTaskEntity.getId();
            taxTaskEntity.setNetTaxAlgoMap(allAlgosMap.get(taxTaskId));
        }
    }


    /**
     * Only local-calculation tasks carry calculation rules to re-check; other task types pass
     * through untouched, and a failure on one task is recorded on the context without stopping the
     * loop.
     */
    @Override
    public void checkCalRuleAndReplace(Map<Long, TaxTaskEntity> taskEntityMap, TaxCalContext taxCalContext) {
        for (TaxTaskEntity taxTaskEntity : taskEntityMap.values()) {
            if (TaxTaskTypeEnum.LOCAL_CAL.getCode().equals(taxTaskEntity.getTaxTaskType())) {
                taxCalContext.logStart("checkCalRuleAndReplace4Task " + taxTaskEntity.getId());
                confirmCalRuleVersion4Task(taxTaskEntity, taxCalContext);
                taxCalContext.logEnd("checkCalRuleAndReplace4Task " + taxTaskEntity.getId());
            }
        }
    }

    /**
     * Rebuilds the snapshot of each given task record. Tasks are keyed by id with the first record
     * kept on duplicate ids, and existing snapshots are fetched in one query and keyed by task id;
     * each task is then compared and saved separately through modifySnapShot, with null passed
     * when it has no snapshot.
     */
    public void createTaxTaskSnapshot(DynamicObject[] taxTaskDys) {
        Map<Long, DynamicObject> currTaxTaskDyMap = Arrays.stream(taxTaskDys).collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy, (k1, k2) -> k1));

        HRBaseServiceHelper helper = new HRBaseServiceHelper(appId + "_taxtasksnapshot");
        QFilter filter = new QFilter("taxtask.id", "in", currTaxTaskDyMap.keySet());
        DynamicObject[] taxTaskSnapDys = helper.query("id,taxtask,taxtasksnapent.taxcategory,taxtasksnapent.expression,taxtasksnapent.taxitem,creator,createtime,modifier,modifytime", new QFilter[]{filter});
        Map<Long, DynamicObject> taxTaskSnapshotDyMap = Arrays.stream(taxTaskSnapDys).collect(Collectors.toMap(dy -> dy.getLong("taxtask.id"), dy -> dy, (k1, k2) -> k1));

        for (Map.Entry<Long, DynamicObject> entry : currTaxTaskDyMap.entrySet()) {
            modifySnapShot(entry.getValue(), taxTaskSnapshotDyMap.getOrDefault(entry.getKey(), null), helper);
        }
    }

    /**
     * Splits categories into three groups before saving: old ones from the snapshot, new ones from
     * the task's category entries, and refreshable ones whose task entry has taxdatanum 0.
     */
    private void modifySnapShot(DynamicObject currTaxTaskDy, DynamicObject taxTaskSnapshotDy, HRBaseServiceHelper helper) {
        // The snapshot's categories are compared with the task's current category entries.
        // Duplicate ids collapse to their first occurrence. A task without a snapshot has none.
        List<DynamicObject> oldTaxCategoryList = taxTaskSnapshotDy == null ? Lists.newArrayList() : taxTaskSnapshotDy.getDynamicObjectCollection("taxtasksnapent")
                .stream().map(dy -> dy.getDynamicObject("taxcategory")).collect(Collectors.toList());
        Map<Long, DynamicObject> oldTaxCategoryDys = oldTaxCategoryList.stream().collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy, (k1, k2) -> k1));

        List<DynamicObject> newTaxCategoryList = currTaxTaskDy.getDynamicObjectCollection("taxtaskcatgentry")
                .stream().map(dy -> dy.getDynamicObject("taxcategory")).collect(Collectors.toList());
        Map<Long, DynamicObject> newTaxCategoryDys = newTaxCategoryList.stream().collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy, (k1, k2) -> k1));


        // Refreshable categories are task entries with no tax data yet; if such a category is
        // already in the snapshot, its expression and item list are reloaded instead of kept.
        List<DynamicObject> updateTaxCategoryList = currTaxTaskDy.getDynamicObjectCollection("taxtaskcatgentry")
                .stream().filter(entry -> entry.getInt("taxdatanum") == 0).map(e -> e.getDynamicObject("taxcategory")).collect(Collectors.toList());
        Map<Long, DynamicObject> updateTaxCategoryDys = updateTaxCategoryList.stream().collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy, (k1, k2) -> k1));

        // 新增纳税义务的分摊公式
        HRBaseServiceHelper splitAlgoHelper = new HRBaseServiceHelper("sitbs_nettaxalgo");
        // Worked case: snapshot {A, B}, task entries A with taxdatanum 5 and C with taxdatanum 0.
        // The add set is {C}, the delete set is {B}, and A keeps its stored expression and items;
        // had A's taxdatanum been 0, the add set would be {A, C}.
        Map<Long, String> addTaxCategoryAndSplitAlgoMap = getAddTaxCategoryAndSplitAlgoMap(oldTaxCategoryDys, newTaxCategoryDys, updateTaxCategoryDys, splitAlgoHelper);

        // 删除的纳税义务
        Set<Long> deleteTaxCategoryIds = getDeleteTaxCategoryIds(oldTaxCategoryDys, newTaxCategoryDys);

        // 增量才更新纳税义务个税项目
        Map<Long, List<DynamicObject>> addTaxCategoryAndTaxItemMap = null;
        // Tax items are looked up only when something is added. The map is built over all task
        // categories, then trimmed to the add map's keys, so it has a key, possibly with a null
        // list, for every category doModifySnapShot will write.
        if (!CollectionUtils.isEmpty(addTaxCategoryAndSplitAlgoMap)) {
            addTaxCategoryAndTaxItemMap = getTaxCategoryAndTaxItemMap(newTaxCategoryList);
            addTaxCategoryAndTaxItemMap.entrySet().removeIf(entry -> !addTaxCategoryAndSplitAlgoMap.containsKey(entry.getKey()));
        }
        // Every snapshot passes through here and is saved, even when the comparison found nothing
        // to add or delete, so modifier and modifytime are refreshed on each rebuild.
        doModifySnapShot(currTaxTaskDy, addTaxCategoryAndSplitAlgoMap, addTaxCategoryAndTaxItemMap, deleteTaxCategoryIds, helper);
    }

    /**
     * Maps each given category id to its applicable tax items. Every input category gets a key,
     * holding null rather than an empty list when no enabled item of the app's country references
     * it; doModifySnapShot checks for that null.
     */
    private Map<Long, List<DynamicObject>> getTaxCategoryAndTaxItemMap(List<DynamicObject> taxCategories) {
        // 纳税义务map
        Map<Long, DynamicObject> taxCategoryMap = taxCategories.stream().collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy, (k1, k2) -> k1));

        DynamicObject[] taxItemDys = getTaxItemsByTaxCategoryIds(taxCategoryMap.keySet());
        Map<Long, Map<Long, DynamicObject>> taxCateToTaxItemMap = handleTaxItemDys(taxItemDys);

        Map<Long, List<DynamicObject>> result = new HashMap<>(16);
        for (Map.Entry<Long, DynamicObject> entry : taxCategoryMap.entrySet()) {
            Long taxCategoryId = entry.getKey();
            Map<Long, DynamicObject> taxItemMap = taxCateToTaxItemMap.get(taxCategoryId);
            if (taxItemMap != null) {
                List<DynamicObject> taxItemList = new ArrayList<>(taxItemMap.values());
                result.put(taxCategoryId, taxItemList);
            } else {
                result.put(taxCategoryId, null);
            }
        }
        return result;
    }

    /**
     * 取所有纳税义务的适用个税项目
     *
     * @param taxItemDys 所有个税项目
     * @return 纳税义务与个税项目映射map
     */
    private Map<Long, Map<Long, DynamicObject>> handleTaxItemDys(DynamicObject[] taxItemDys) {
        // Inverts the item-to-categories relation: an item that lists categories 3 and 4 is stored
        // under both keys, and putIfAbsent keeps only the first record per item id within one
        // category.
        Map<Long, Map<Long, DynamicObject>> map = new HashMap<>(16);
        // Null or empty input yields an empty map, so every requested category then ends up with a
        // null item list.
        if (null == taxItemDys || taxItemDys.length == 0) {
            return map;
        }
        for (DynamicObject taxItemDy : taxItemDys) {
            Long taxItemId = taxItemDy.getLong("id");
            DynamicObjectCollection taxcategories = taxItemDy.getDynamicObjectCollection("taxcategories");
            // An item may also list categories that were not requested; those extra keys are
            // ignored because the caller reads only the requested ids.
            for (DynamicObject taxcategory : taxcategories) {
                Long taxCategoryId = taxcategory.getLong("fbasedataid_id");
                Map<Long, DynamicObject> taxItemMap = map.get(taxCategoryId);
                if (taxItemMap != null) {
                    taxItemMap.putIfAbsent(taxItemId, taxItemDy);
                } else {
                    Map<Long, DynamicObject> newTaxItemMap = new HashMap<>(16);
                    newTaxItemMap.put(taxItemId, taxItemDy);
                    map.put(taxCategoryId, newTaxItemMap);
                }
            }
        }
        return map;
    }

    /**
     * 取纳税义务新增情况及分摊公式
     *
     * @param oldTaxCategoryDys  快照中的纳税义务
     * @param newTaxCategoryDys  新版纳税义务
     * @param updateTaxCategoryDys 新增的可编辑的纳税义务
     * @param splitAlgoHelper    分摊公式服务
     * @return 新增的纳税义务及其公式
     */
    private Map<Long, String> getAddTaxCategoryAndSplitAlgoMap(Map<Long, DynamicObject> oldTaxCategoryDys, Map<Long, DynamicObject> newTaxCategoryDys, Map<Long, DynamicObject> updateTaxCategoryDys, HRBaseServiceHelper splitAlgoHelper) {
        // 新纳税义务新增部分
        Set<Long> addTaxCategoryIds = newTaxCategoryDys.keySet().stream().filter(e -> !oldTaxCategoryDys.containsKey(e)).collect(Collectors.toSet());

        // Refreshable categories already in the snapshot join the add set so their expression and
        // items are rewritten; refreshable ones not in the snapshot are already included, since
        // they come from the task's own entries.
        for (Map.Entry<Long, DynamicObject> entry : updateTaxCategoryDys.entrySet()) {
            if (oldTaxCategoryDys.containsKey(entry.getKey())) {
                addTaxCategoryIds.add(entry.getKey());
            }
        }
        // Null rather than an empty map signals that nothing needs adding, and modifySnapShot then
        // skips the item lookup.
        if (addTaxCategoryIds.isEmpty()) {
            return null;
        }

        // Only categories with a record in the net-tax split algorithm entity reach the result; a
        // category without one is neither added nor refreshed. When several records share a
        // category, the first one returned wins.
        QFilter filter = new QFilter("taxcategory.id", "in", addTaxCategoryIds);
        DynamicObject[] splitAlgoDys = splitAlgoHelper.query("id,taxcategory,expression", new QFilter[]{filter});
        return Arrays.stream(splitAlgoDys).collect(Collectors.toMap(dy -> dy.getLong("taxcategory.id"), dy -> dy.getString("expression"), (k1, k2) -> k1));
    }

    /**
     * 删除的纳税义务id
     *
     * @param oldTaxCategoryDys 快照中的纳税义务
     * @param newTaxCategoryDys 新版纳税义务
     * @return 删除的纳税义务id
     */
    private Set<Long> getDeleteTaxCategoryIds(Map<Long, DynamicObject> oldTaxCategoryDys, Map<Long, DynamicObject> newTaxCategoryDys) {
        // Categories present in the snapshot but gone from the task's entries: for snapshot {A, B}
        // and task {A, C} this is {B}.
        return oldTaxCategoryDys.keySet().stream().filter(e -> !newTaxCategoryDys.containsKey(e)).collect(Collectors.toSet());
    }

    /**
     * 修改原快照并保存修改后的快照
     *
     * @param currTaxTaskDy           新版个税任务对象
     * @param addTaxCategoryAndSplitAlgoMap   需要添加的纳税义务及其分摊公式
     * @param addTaxCategoryAndTaxItemMap             需要添加的纳税义务及其个税项目
     * @param deleteTaxCategoryIds    需要删除的纳税义务ids
     * @param helper                  快照服务工具类
     */
    private void doModifySnapShot(DynamicObject currTaxTaskDy, Map<Long, String> addTaxCategoryAndSplitAlgoMap, Map<Long, List<DynamicObject>> addTaxCategoryAndTaxItemMap, Set<Long> deleteTaxCategoryIds, HRBaseServiceHelper helper) {
        // The same timestamp and user id stamp the modification fields and, for a new snapshot,
        // the creation fields, so creation and first modification match.
        Date currDate = new Date();
        Long userId = RequestContext.get().getCurrUserId();
        long taxTaskId = currTaxTaskDy.getLong("id");
        QFilter qFilter = new QFilter("taxtask.id", "=", taxTaskId);
        // The snapshot is queried again by task id with the seq, expression and item fields that
        // this method edits and saves.
        DynamicObject taxTaskSnapShotDy = helper.queryOne("id,modifier,modifytime,taxtasksnapent.seq,taxtasksnapent.taxcategory,taxtasksnapent.expression,taxtasksnapent.taxitem", new QFilter[]{qFilter});
        if (taxTaskSnapShotDy == null) {
            // A task without a snapshot gets a new one.
            taxTaskSnapShotDy = helper.generateEmptyDynamicObject();
            taxTaskSnapShotDy.set("taxtask", taxTaskId);
            taxTaskSnapShotDy.set("creator", userId);
            taxTaskSnapShotDy.set("createtime", currDate);
        }

        taxTaskSnapShotDy.set("modifier", userId);
        taxTaskSnapShotDy.set("modifytime", currDate);

        DynamicObjectCollection taxCategoryEntryDys = taxTaskSnapShotDy.getDynamicObjectCollection("taxtasksnapent");
        // The entry type is kept so that entries for new categories can be created as standalone
        // objects and appended after the loops.
        DynamicObjectType dynamicObjectType = taxCategoryEntryDys.getDynamicObjectType();

        // 删除在新版纳税义务分录中已无的老版纳税义务
        Iterator<DynamicObject> it = taxCategoryEntryDys.iterator();
        // Entries are removed through the iterator, which is how elements can be dropped while
        // walking the collection.
        while (it.hasNext()) {
            DynamicObject taxCategoryEntryDy = it.next();
            Long taxCategoryId = taxCategoryEntryDy.getLong("taxcategory.id");
            if (!CollectionUtils.isEmpty(deleteTaxCategoryIds) && deleteTaxCategoryIds.contains(taxCategoryId)) {
                it.remove();
            }
        }

        // After deletion, seq is renumbered from 1 with no gaps: entries A, B, D with B deleted
        // become A = 1 and D = 2, and a newly added C later gets 3 from the same counter.
        int index = 1;
        for (DynamicObject taxCategoryEntryDy : taxCategoryEntryDys) {
            taxCategoryEntryDy.set("seq", index++);
        }
        if (!CollectionUtils.isEmpty(addTaxCategoryAndSplitAlgoMap)) {
            for (DynamicObject taxCategoryEntryDy : taxCategoryEntryDys) {
                long taxCategoryId = taxCategoryEntryDy.getLong("taxcategory.id");
                // An existing entry whose category is in the add map is a refreshable one; it gets
                // the new expression and a rebuilt item list.
                String expression = addTaxCategoryAndSplitAlgoMap.get(taxCategoryId);
                if (expression != null) {
                    taxCategoryEntryDy.set("expression", expression);
                    // Removing the category from the add map keeps the next block from also
                    // appending a duplicate entry for it.
                    addTaxCategoryAndSplitAlgoMap.remove(taxCategoryId);
                    List<DynamicObject> taxItemList = addTaxCategoryAndTaxItemMap.get(taxCategoryId);

                    // 增量则覆盖
                    DynamicObjectCollection taxItemDys = taxCategoryEntryDy.getDynamicObjectCollection("taxitem");
                    // Clearing first makes the refresh a replacement rather than a merge; a null
                    // item list leaves the entry with no items at all.
                    taxItemDys.clear();
                    if (taxItemList != null) {
                        for (DynamicObject taxItem : taxItemList) {
                            DynamicObject dy = taxItemDys.addNew();
                            // Items are stored in the multi-valued taxitem field by id alone
                            // through fbasedataid_id.
                            dy.set("fbasedataid_id", taxItem.getLong("id"));
                        }
                    }
                    taxCategoryEntryDy.set("taxitem", taxItemDys);
                    addTaxCategoryAndTaxItemMap.remove(taxCategoryId);
                }
            }
        }

        // Whatever is left in the add map has no entry yet and is appended as a new one, numbered
        // after the existing entries.
        if (!CollectionUtils.isEmpty(addTaxCategoryAndSplitAlgoMap)) {
            for (Map.Entry<Long, String> entry : addTaxCategoryAndSplitAlgoMap.entrySet()) {
                DynamicObject taxCategoryEntryDy = new DynamicObject(dynamicObjectType);
                Long taxCategoryId = entry.getKey();
                taxCategoryEntryDy.set("taxcategory", taxCategoryId);
                taxCategoryEntryDy.set("expression", entry.getValue());

                // The item map always has this key, because modifySnapShot trimmed it to exactly
                // the add map's keys; the value may still be null.
                List<DynamicObject> taxItemList = addTaxCategoryAndTaxItemMap.get(taxCategoryId);
                DynamicObjectCollection taxItemDys = taxCategoryEntryDy.getDynamicObjectCollection("taxitem");
                if (taxItemList != null) {
                    for (DynamicObject taxItem : taxItemList) {
                        DynamicObject dy = taxItemDys.addNew();
                        dy.set("fbasedataid_id", taxItem.getLong("id"));
                    }
                }
                taxCategoryEntryDy.set("taxitem", taxItemDys);

                taxCategoryEntryDy.set("seq", index++);
                taxCategoryEntryDys.add(taxCategoryEntryDy);
            }
        }

        // One save writes the deletions, the refreshed entries and the new entries together.
        helper.saveOne(taxTaskSnapShotDy);
    }

    /**
     * Tax items are limited to enabled records with status C that belong to the country reported
     * by the sitbs service for this appId and reference any of the given categories.
     */
    private DynamicObject[] getTaxItemsByTaxCategoryIds(Set<Long> taxCategoryIds) {
        // The country id comes back as a string and is parsed with Long.valueOf, which throws
        // NumberFormatException if the service returns null or a non-numeric value.
        String countryId = (String) SITMServiceUtils.invokeSITService("sitbs", "ISITBSService", "getCountryIdByServiceAppId", new Object[]{this.appId});

        HRBaseServiceHelper taxItemHelper = new HRBaseServiceHelper("sitbs_taxitem");
        QFilter qFilter = new QFilter("taxcategories.fbasedataid_id", "in", taxCategoryIds);
        qFilter.and(new QFilter("enable", "=", YesOrNoEnum.YES.getCode()));
        qFilter.and("status", "=", "C");
        qFilter.and("country.id", "=", Long.valueOf(countryId));
        return taxItemHelper.query("id,taxcategories,splitalgo,datatype,currency.amtprecision,dataprecision.scale,dataround,datalength,caltaxtype,splitalgo.implclasskey,incomeitem,taxitemtype,taxcategories", new QFilter[]{qFilter});
    }

    /**
     * 用于检查个税计算规则版本的和最新的任务中的计算规则是否一致
     *
     * @param taxTaskEntity 个税计算任务
     * @param taxCalContext 个税计算上下文
     */
    private void confirmCalRuleVersion4Task(TaxTaskEntity taxTaskEntity, TaxCalContext taxCalContext) {

        LOGGER.info("before confirm calrule version calRuleIdMap is {}", taxTaskEntity.getCalRuleIdMap());
        LOGGER.info("before confirm calrule version calRuleBoIdMap is {}", taxTaskEntity.getCalRuleBoIdMap());

        // Rule versions overlapping the task period, returned with the latest-starting version
        // first within each category.
        DynamicObject[] calRuleDys = getCalRuleVersionByTaxTask(taxTaskEntity);
        Map<Long, DynamicObject> newTaxCategoryToCalRuleMap = Maps.newHashMapWithExpectedSize(calRuleDys.length);
        if (!ArrayUtils.isEmpty(calRuleDys)) {
            for (DynamicObject calRuleDy : calRuleDys) {
                long taxCategoryId = calRuleDy.getLong("taxcategory.id");
                taxCalContext.logInfo("getCalRuleByTaxTaskAndTaxCategory loop " + taxCategoryId);
                // 按照税种最新生效时间的计算规则为准
                newTaxCategoryToCalRuleMap.putIfAbsent(taxCategoryId, calRuleDy);
            }
        }

        // Each category's value is replaced with the chosen version id, and categories with no
        // overlapping version are collected. Example: {10 -> 500, 11 -> 600}, with versions 701
        // and 700 found only for category 10 and 701 starting later, becomes {10 -> 701, 11 ->
        // 600}, and 11 is reported.
        Map<Long, Long> calRuleIdMap = taxTaskEntity.getCalRuleIdMap();
        Set<Long> taxCategoriesWithoutCalRuleIdSet = Sets.newHashSetWithExpectedSize(calRuleIdMap.size());
        for (Map.Entry<Long, Long> calRuleIdMapEntry : calRuleIdMap.entrySet()) {
            Long catId = calRuleIdMapEntry.getKey();
            taxCalContext.logInfo("calRuleIdMap loop " + catId);
            DynamicObject calRuleDy = newTaxCategoryToCalRuleMap.get(catId);
            if (calRuleDy == null) {
                taxCategoriesWithoutCalRuleIdSet.add(catId);
                continue;
            }
            long calRuleId = calRuleDy.getLong("id");
            calRuleIdMap.put(catId, calRuleId);
        }
        // Any missing category fails the whole task and returns before the task record, rule cache
        // or formulas are touched; values already replaced in the loop above stay replaced in that
        // map.
        if (!CollectionUtils.isEmpty(taxCategoriesWithoutCalRuleIdSet)) {
            String message = ResManager.loadKDString("检查更新个税计算规则时，添加的{0}个税种类在编码为{1}个税任务中没有有效的计算规则！",
                    "BaseTaxTaskAppServiceImpl_6", "sit-sitcs-business",
                    getCategoriesName(taxCategoriesWithoutCalRuleIdSet), taxTaskEntity.getNumber());
            taxCalContext.taxTaskFail(CalFailTypeEnum.CAL_RULE_FAIL.of(message), taxTaskEntity.getId());
            LOGGER.info("taxCategoriesWithoutCalRuleIdSet is {}", taxCategoriesWithoutCalRuleIdSet);
            LOGGER.info("calRuleDys ids is {}", Arrays.stream(calRuleDys).map(dy -> dy.getLong("id")).collect(Collectors.toList()));
            return;
        }

        LOGGER.info("after confirm calrule version calRuleIdMap is {}", calRuleIdMap);
        LOGGER.info("after confirm calrule version newTaxCategoryToCalRuleMap key set is {}", newTaxCategoryToCalRuleMap.keySet());
        LOGGER.info("after confirm calrule version newTaxCategoryToCalRuleMap value set is {}", newTaxCategoryToCalRuleMap.values().stream().map(dy -> dy.getLong("id")).collect(Collectors.toSet()));

        // 当calRuleIdMap的key和value是一一对应的关系的时候，才赋值给taxtaskEntity
        taxTaskEntity.setCalRuleIdMap(calRuleIdMap);

        // The chosen versions are written back to the stored task's category entries; an entry
        // whose category has no chosen version keeps its calrule.
        String entityNameOfTaxTask = appId + "_taxtask";
        HRBaseServiceHelper taxTaskService = new HRBaseServiceHelper(entityNameOfTaxTask);
        DynamicObject taxTaskDy = taxTaskService.queryOne("id,taxtaskcatgentry.taxcategory,taxtaskcatgentry.calrule", new QFilter[]{new QFilter("id", "=", taxTaskEntity.getId())});
        DynamicObjectCollection taxTaskCatgEntryDys = taxTaskDy.getDynamicObjectCollection("taxtaskcatgentry");
        for (DynamicObject taxTaskCatgEntryDy : taxTaskCatgEntryDys) {
            long catId = taxTaskCatgEntryDy.getLong("taxcategory.id");
            DynamicObject calRuleDy = newTaxCategoryToCalRuleMap.get(catId);
            if (calRuleDy != null) {
                taxTaskCatgEntryDy.set("calrule", calRuleDy);
            }
        }
        taxTaskService.saveOne(taxTaskDy);

        // 构建计算规则entity使用
        Map<Long, CalRuleEntity> result = new HashMap<>(newTaxCategoryToCalRuleMap.size());
        // CalRuleEntity objects are keyed by rule version id, not category id, because
        // confirmFormulaVersion finds them through the values of calRuleIdMap.
        for (Map.Entry<Long, DynamicObject> entry : newTaxCategoryToCalRuleMap.entrySet()) {
            long calRuleId = entry.getValue().getLong("id");
            CalRuleEntity calRuleEntity = new CalRuleEntity().initBy(entry.getValue());
            result.put(calRuleId, calRuleEntity);
        }

        // 根据计算规则确认计算公式
        confirmFormulaVersion(taxTaskEntity, result, taxCalContext);
        // 将最新的计算规则放入规则缓存中
        Map<Long, CalRuleEntity> calRuleEntityMap = taxCalContext.computeCalRuleIfAbsent(32);
        if (!CollectionUtils.isEmpty(result)) {
            taxCalContext.logInfo("newCalRuleEntityMap " + result.keySet());
            calRuleEntityMap.putAll(result);
        }
    }

    /**
     * 根据计算规则确认计算公式版本
     *
     * @param taxTaskEntity 个税计算任务
     * @param calRuleEntityMap   个税计算规则集合
     * @param taxCalContext      个税计算上下文
     */
    private void confirmFormulaVersion(TaxTaskEntity taxTaskEntity, Map<Long, CalRuleEntity> calRuleEntityMap,
                                       TaxCalContext taxCalContext) {

        // 1. 获取快照中的计算公式
        Map<Long, Map<Long, Long>> calFormulaIdMap = taxTaskEntity.computeCalFormulaIdMapIfAbsent(16);
        LOGGER.info("task number is {} and calFormulaIdMap is {}", taxTaskEntity.getNumber(), calFormulaIdMap.toString());
        // Collects the formula BO ids referenced by all chosen rules; the guess of ten per rule
        // only sizes the list.
        List<Long> formulaBoids = Lists.newArrayListWithExpectedSize(calRuleEntityMap.size() * 10);

        // Each rule's taxItemFormulaMap maps tax item id to formula BO id; getCalFormulaIdMap then
        // resolves every BO id to one formula version record, and its result is keyed by formula
        // BO id.
        for (Map.Entry<Long, CalRuleEntity> entry : calRuleEntityMap.entrySet()) {
            Map<Long, Long> taxItemFormulaMap = entry.getValue().getTaxItemFormulaMap();
            formulaBoids.addAll(taxItemFormulaMap.values());
        }
        // 2. 获取最优化的计算公式版本
        Map<Long, DynamicObject> taxCategoryFormulaMap = getCalFormulaIdMap(taxTaskEntity, formulaBoids);
        LOGGER.info("task number is {} and taxCategoryFormulaMap keyset is {}", taxTaskEntity.getNumber(), taxCategoryFormulaMap.keySet().toString());
        // 3. 判断是否是最优版本
        Map<Long, Long> calRuleIdMap = taxTaskEntity.getCalRuleIdMap();
        LOGGER.info("task number is {} and calRuleIdMap is {}", taxTaskEntity.getNumber(), calRuleIdMap.toString());
        // For each category, the rule version id stored in calRuleIdMap selects the CalRuleEntity
        // built by the caller, and the category's item-to-formula map is replaced by a fresh
        // insertion-ordered map.
        for (Map.Entry<Long, Long> entry : calRuleIdMap.entrySet()) {
            Long taxCategoryId = entry.getKey();
            // 计算规则版本ID
            Long calRuleVid = entry.getValue();
            CalRuleEntity calRuleEntity = calRuleEntityMap.get(calRuleVid);
            Map<Long, Long> formulaMap = calRuleEntity.getTaxItemFormulaMap();

            LOGGER.info("task number is {} --in loop taxCategoryId is {}：in {} calRuleEntity, the formulaMap is {}", taxTaskEntity.getNumber(), taxCategoryId, calRuleVid, formulaMap.toString());
            LinkedHashMap<Long, Long> formulaVidOfItem = Maps.newLinkedHashMapWithExpectedSize(formulaMap.size());
            calFormulaIdMap.put(taxCategoryId, formulaVidOfItem);
            for (Map.Entry<Long, Long> formulaEntry : formulaMap.entrySet()) {
                // A formula BO with no version overlapping the tax period fails the task, naming
                // the formula, and stops all further formula work for this task.
                if (Objects.isNull(taxCategoryFormulaMap.get(formulaEntry.getValue()))) {
                    LOGGER.info("taxCategoryFormulaMap.get {} is null", formulaEntry.getValue());
                    String message = ResManager.loadKDString("编码为{0}个税任务中无法匹配到有效的计算公式，计算公式名称：{1}。",
                            "BaseTaxTaskAppServiceImpl_3", "sit-sitcs-business",
                            taxTaskEntity.getNumber(), getFormulaName(formulaEntry.getValue()));
                    taxCalContext.taxTaskFail(CalFailTypeEnum.CAL_FORMULA_FAIL.of(message),
                            taxTaskEntity.getId());
                    return;
                }
                // 特别注意key为项目的ID,value为公式的版本号
                formulaVidOfItem.put(formulaEntry.getKey(),
                        taxCategoryFormulaMap.get(formulaEntry.getValue()).getLong("id"));
            }

        }
        // A second pass records each resolved formula's result item against its version id, under
        // the formula's own tax category, so items produced by a formula are mapped as well.
        for (Map.Entry<Long, DynamicObject> entry : taxCategoryFormulaMap.entrySet()) {
            Long taxCategoryId = entry.getValue().getLong("taxcategory.id");
            Map<Long, Long> taxItemFormulaMap = calFormulaIdMap.get(taxCategoryId);
            Long taxItemId = entry.getValue().getLong("resultitem.id");
            Long formulaId = entry.getValue().getLong("id");
            taxItemFormulaMap.put(taxItemId, formulaId);
        }
        LOGGER.info("after loop , calFormulaIdMap is {}", calFormulaIdMap.toString());
        // 4. 将最优公式版本放入上下文中以供接下来的计算使用
        Map<Long, TaxCalFormulaEntity> taxItemFormulaMap = taxCalContext.computeTaxItemFormulaIfAbsent(32);
        // Every resolved version is assembled into a TaxCalFormulaEntity over the task's
        // start-to-end range and cached in the context under its version id, the same id stored in
        // calFormulaIdMap.
        DateRange dateRange = new DateRange(taxTaskEntity.getStartDate(), taxTaskEntity.getEndDate());
        for (Map.Entry<Long, DynamicObject> entry : taxCategoryFormulaMap.entrySet()) {
            DynamicObject formulaDy = entry.getValue();
            Long formulaId = formulaDy.getLong("id");
            TaxCalFormulaEntity taxCalFormulaEntity = new TaxCalFormulaEntity();
            taxCalFormulaEntity.setId(formulaId);
            TaxCalFormulaServiceHelper.assembleCalFormulaVO(formulaDy, taxCalFormulaEntity, taxCalContext, dateRange);
            taxItemFormulaMap.put(formulaId, taxCalFormulaEntity);
        }
        LOGGER.info("after loop , taxItemFormulaMap keyset is {}", taxItemFormulaMap.keySet().toString());
    }

    /**
     * Looks up a version of the formula BO with iscurrentversion NO only to put its name into the
     * failure message.
     */
    private String getFormulaName(Long formulaBoid) {
        HRBaseServiceHelper formulaHelper = new HRBaseServiceHelper("sitbs_taxcalformula");
        QFilter filter = new QFilter("iscurrentversion", "=", YesOrNoEnum.NO.getCode());
        QFilter boidFilter = new QFilter("boid", "=", formulaBoid);
        List<QFilter> qFilters = Lists.newArrayList(boidFilter, filter);
        DynamicObject formulaDy = formulaHelper.queryOne("id,boid,name", qFilters.toArray(new QFilter[0]));
        return formulaDy.getString("name");
    }
    /**
     * Picks one formula version per BO id. Versions need status C, a datastatus of 0, 1 or 2, and
     * an effective period that overlaps the tax period strictly. Rows are sorted by bsed
     * descending and putIfAbsent keeps the first per boid, so the latest-starting overlapping
     * version wins; BO ids with no such version are absent from the map.
     */
    private Map<Long, DynamicObject> getCalFormulaIdMap(TaxTaskEntity taxTaskEntity,
                                                        List<Long> formulaBoids) {

        HRBaseServiceHelper formulaHelper = new HRBaseServiceHelper("sitbs_taxcalformula");
        TaxPeriodEntity taxPeriodEntity = taxTaskEntity.getTaxPeriodEntity();
        LOGGER.info("formulaBoids is {} and task number is {}", formulaBoids.toString(), taxTaskEntity.getNumber());
        QFilter boidFilter = new QFilter("boid", "in", formulaBoids);
        QFilter filter = new QFilter("iscurrentversion", "=", YesOrNoEnum.NO.getCode());
        // The bounds are exclusive and come from the tax period entity, while rule versions are
        // matched inclusively against the task's own start and end dates.
        QFilter bsedFilter = new QFilter("bsed", "<", taxPeriodEntity.getEndDate());
        QFilter bsledFilter = new QFilter("bsled", ">", taxPeriodEntity.getStartDate());
        QFilter statusFilter = new QFilter("status", "=", "C");
        QFilter dataStatusFilter = new QFilter("datastatus", "in", new String[]{"2", "1", "0"});
        List<QFilter> qFilters = Lists.newArrayList(boidFilter, filter, bsedFilter, bsledFilter, statusFilter, dataStatusFilter);

        String prop = "id,boid,hisversion,name,dependentcalitem,dependentfunc,dependentdatagrade," +
                "executeexp,resultitem,taxcategory,resultitemuniquecode,resultitemdatalength," +
                "resultitemdatatype,resultitemscale,dependentcalitemforfunc,dependentcalitemfordg";
        // 按bsed倒序排列
        DynamicObject[] formulaDys = formulaHelper.query(prop,
                qFilters.toArray(new QFilter[0]),
                "bsed desc");
        LOGGER.info("formulaDys ids is {}", Arrays.stream(formulaDys).map(dy -> dy.getLong("id")).collect(Collectors.toList()).toString());

        Map<Long, DynamicObject> result =
                Maps.newHashMapWithExpectedSize(formulaDys.length);
        Arrays.stream(formulaDys).forEach(dy -> result.putIfAbsent(dy.getLong("boid"), dy));
        LOGGER.info("task number is {} and the formula result map keyset is {}", taxTaskEntity.getNumber(), result.keySet().toString());
        return result;
    }

    /**
     * 未生成快照的时候，需要根据指定的计算任务和计算类型匹配出最新的计算规则版本进行使用
     *
     * @param taxTaskEntity    个税任务
     * @param newTaxCategories 新的纳税义务
     * @return 最新的计算规则版本
     */
    private DynamicObject[] getCalRuleBOByTaxTaskAndTaxCategory(TaxTaskEntity taxTaskEntity, Set<Long> newTaxCategories) {
        // Unlike getCalRuleVersionByTaxTask, this selects rules with iscurrentversion YES and no
        // date condition, and may return several rules for one category; addCategoryForTask
        // rejects that case.
        HRBaseServiceHelper calRuleService = new HRBaseServiceHelper("sitbs_calrule");

        PropertiesQueryInfo propertiesQueryInfo = new PropertiesQueryInfo("sitbs_calrule");
        propertiesQueryInfo.subProp("calruleitementry", new String[]{"taxitem", "formula"});
        propertiesQueryInfo.subProp("taxcategory", new String[]{"id", "number", "name", "group", "taxpayertype"});
        String fieldsOfCalRule = SitDataServiceHelper.toQueryProperties(propertiesQueryInfo, SitDataServiceHelper.DEFAULT_FILTER);

        long createOrgId = taxTaskEntity.getCreateOrgId();

        // The base-data filter for the task's creating org narrows rules to those available to
        // that org; a null filter adds no restriction.
        QFilter useOrgFilter = SITPermissionServiceHelper.getBaseDataFilter("sitbs_calrule", createOrgId);

        // 启用且为当前版本的计算规则
        QFilter qFilter = new QFilter("taxcategory.id", "in", newTaxCategories);
        qFilter.and("enable", "=", YesOrNoEnum.YES.getCode());
        qFilter.and("status", "=", "C");
        qFilter.and("iscurrentversion", "=", YesOrNoEnum.YES.getCode());
        if (useOrgFilter != null) {
            qFilter.and(useOrgFilter);
        }
        return calRuleService.query(fieldsOfCalRule, new QFilter[]{qFilter});
    }

    /**
     * 获取有效的计算规则版本
     *
     * @param taxTaskEntity 个税任务
     * @return 最优的计算规则版本
     */
    private DynamicObject[] getCalRuleVersionByTaxTask(TaxTaskEntity taxTaskEntity) {
        // Matches versions whose category is among the map's keys and whose boid is among its
        // values, enabled, status C, datastatus 0, 1 or 2, iscurrentversion NO, with an effective
        // period touching the task period inclusively: bsled on or after the start and bsed on or
        // before the end.
        Date startDate = taxTaskEntity.getStartDate();
        Date endDate = taxTaskEntity.getEndDate();

        Map<Long, Long> calRuleBoIdMap = taxTaskEntity.getCalRuleBoIdMap();

        HRBaseServiceHelper calRuleService = new HRBaseServiceHelper("sitbs_calrule");

        PropertiesQueryInfo propertiesQueryInfo = new PropertiesQueryInfo("sitbs_calrule");
        propertiesQueryInfo.subProp("calruleitementry", new String[]{"taxitem", "formula"});
        propertiesQueryInfo.subProp("taxcategory", new String[]{"id", "number", "name", "group", "taxpayertype"});
        String fieldsOfCalRule = SitDataServiceHelper.toQueryProperties(propertiesQueryInfo, SitDataServiceHelper.DEFAULT_FILTER);

        // 启用且版本生效时间与个税任务符合的计算规则
        QFilter qFilter = new QFilter("taxcategory.id", "in", calRuleBoIdMap.keySet());
        qFilter.and("boid", "in", calRuleBoIdMap.values());
        qFilter.and("enable", "=", YesOrNoEnum.YES.getCode());
        qFilter.and("status", "=", "C");
        qFilter.and("datastatus", "in", new String[]{"0", "1", "2"});
        // 版本生效期间与个税任务期间相交，按生效开始日期倒序
        qFilter.and("bsled", ">=", startDate);
        qFilter.and("bsed", "<=", endDate);
        qFilter.and("iscurrentversion", "=", YesOrNoEnum.NO.getCode());
        // This sort order is what lets the caller keep the first row per category as the
        // latest-starting version.
        return calRuleService.query(fieldsOfCalRule, new QFilter[]{qFilter}, "taxcategory.id asc,bsed desc");
    }

    /**
     * 执行个税计算任务查询
     *
     * @param filters 查询过滤条件
     * @return 个税计算任务列表
     */
    private List<TaxTaskEntity> queryTaxTasks(List<QFilter> filters) {
        // All task queries share this field list, so every TaxTaskEntity is initialised from the
        // same unit entries, category entries with rule references, and item details.
        String taskEntityName = appId + "_taxtask";
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(taskEntityName);
        PropertiesQueryInfo propertiesQueryInfo = new PropertiesQueryInfo(taskEntityName)
                .ignoreProp("multilanguagetext")
                .addSubProp("taxtaskunitentry", new String[]{"taxunit", "declarestatus", "taxfilenum"})
                .subProp("taxtaskcatgentry", new String[]{"taxcategory", "taxdatanum", "calrule", "calrulebo"})
                .subProp("taxtaskitemdetail", new String[]{"taxitem", "splitalgo"});
        String taskFields =
                SitDataServiceHelper.toQueryProperties(propertiesQueryInfo, SitDataServiceHelper.DEFAULT_FILTER);
        DynamicObject[] objects = serviceHelper.query(taskFields, filters.toArray(new QFilter[0]));
        int length = objects.length;
        // No match returns Collections.emptyList(), which is immutable, so callers cannot add to
        // that result.
        if (length == 0) {
            return Collections.emptyList();
        }
        List<TaxTaskEntity> result = Lists.newArrayListWithCapacity(length);
        for (DynamicObject object : objects) {
            TaxTaskEntity taskEntity = new TaxTaskEntity();
            taskEntity.initBy(object);
            result.add(taskEntity);
        }
        return result;
    }

    /**
     * Joins category names with the language-specific comma delimiter and strips the trailing one:
     * names X and Y with delimiter "," give "X,Y," and then "X,Y". Ids with no stored category are
     * skipped, and no matches give an empty string.
     */
    private String getCategoriesName(Set<Long> taxCatIds) {
        HRBaseServiceHelper taxCategoryHelper = new HRBaseServiceHelper("sitbs_taxcategory");
        QFilter qFilter = new QFilter("id", "in", taxCatIds);
        DynamicObject[] taxCategoryDys = taxCategoryHelper.query("id,name", new QFilter[]{qFilter});

        StringBuilder sb = new StringBuilder();
        String splitChar = MultiLangHelper.getMultiLangCommaDelimiter();
        Arrays.stream(taxCategoryDys).forEach(dy -> sb.append(dy.getString("name")).append(splitChar));
        if (sb.length() > 0) {
            sb.delete(sb.length() - splitChar.length(), sb.length());
        }
        return sb.toString();
    }
}
