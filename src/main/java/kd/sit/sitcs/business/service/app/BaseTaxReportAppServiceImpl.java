/*
 * Builds per-task tax calculation reports and operation trail records for one application, whose
 * id prefixes each entity name. generateTaxCalReport holds a distributed lock keyed by the operate
 * key while it loads the reports already stored for the given tasks and creates any that are
 * missing. It then merges tax categories into each report, appends rule rows with their formulas,
 * saves both sets and stores the task-to-report map in the context as reportMap.
 * generateTaxTaskRecord saves a main record and clones it through cloneTaxTaskRecord into a refer
 * record and, unless the operation is a cancel, a feedback record, putting each id into the
 * context's fixed params.
 */
package kd.sit.sitcs.business.service.app;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.sitbp.business.enums.TaxTaskGuideOpEnum;
import kd.sit.sitbp.common.entity.CalRuleEntity;
import kd.sit.sitbp.common.entity.TaxCalFormulaEntity;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.enums.CalOpTypeEnum;
import kd.sit.sitbp.common.enums.YesOrNoEnum;
import kd.sit.sitbp.common.exchangerate.ExchangeRateInfo;
import kd.sit.sitbp.common.model.TaxCalContext;
import kd.sit.sitbp.common.util.SitBaseUtil;
import kd.sit.sitcs.business.api.app.TaxReportAppService;

public abstract class BaseTaxReportAppServiceImpl implements TaxReportAppService {
    private static final Log LOGGER = LogFactory.getLog(BaseTaxReportAppServiceImpl.class);
    /**
     * App id that prefixes the report and record entity names and the service name.
     */
    private final String appId;

    protected BaseTaxReportAppServiceImpl(String appId) {
        this.appId = appId;
    }

    @Override
    public void generateTaxCalReport(TaxCalContext taxCalContext, List<TaxTaskEntity> taxTaskEntities, CalOpTypeEnum calOpType) {
        boolean isValidate = taxCalContext.isValidate();
        LOGGER.info("generateTaxCalReport isValidate:{}", isValidate);
        // Validation runs write no reports and leave reportMap unset.
        if (isValidate) {
            return;
        }
        // With app id itc this gives the entity itc_taxcalreport.
        String reportEntityName = appId + "_taxcalreport";
        HRBaseServiceHelper reportServiceHelper = new HRBaseServiceHelper(reportEntityName);
        Long rawTaskId = taxCalContext.getRawTaskId();
        LOGGER.info("generateTaxCalReport current rawTaskId:{}", rawTaskId);
        String operateKey = taxCalContext.getOperateKey();
        Long country = taxCalContext.getCountry();
        // A cancel may come without a currency; the report then carries none.
        Long currency = taxCalContext.getCurrency() == null ? null : taxCalContext.getCurrency().getId(); // 当前币种
        Long rawCurrency = taxCalContext.getRawCurrency() == null ? null : taxCalContext.getRawCurrency().getId(); // 原始币种
        Date payDate = taxCalContext.getPayDate();
        // The context's new categories; each report adds its own stored ones to a copy.
        Set<Long> newCategories = taxCalContext.getNewCategories();
        Map<Long, CalRuleEntity> calRuleEntityMap = taxCalContext.getCalRuleEntityMap();
        Map<Long, TaxCalFormulaEntity> taxFormulaMap = taxCalContext.formulaEntityMap();
        List<Long> taxTaskIds = taxTaskEntities.stream().map(TaxTaskEntity::getId).collect(Collectors.toList());
        QFilter queryFilter = new QFilter("operatekey", "=", operateKey);
        queryFilter.and("taxtask", "in", taxTaskIds);
        // The lock key depends only on the operate key, so calls sharing a key run one at a time
        // while other keys are not blocked.
        String mergeProcessKey = "mergeProcess_" + operateKey;
        Map<Long, DynamicObject> oldReports;
        List<DynamicObject> newReports;
        try (DLock lock = DLock.create(mergeProcessKey)) {
            // Waits up to 120 seconds (1000 ms times 120). On timeout the context is marked failed
            // and no report is loaded or saved.
            if (lock.tryLock(1000L * 120)) {
                DynamicObject[] reports = reportServiceHelper.loadDynamicObjectArray(new QFilter[]{queryFilter});
                if (!ArrayUtils.isEmpty(reports)) {
                    // Reports are mapped by task id; if two share a task, the later one wins and
                    // only that one is saved back.
                    oldReports = Arrays.stream(reports).collect(Collectors.toMap(ele -> ele.getLong("taxtask.id"), ele -> ele, (k1, k2) -> k2));
                } else {
                    oldReports = Maps.newHashMap();
                }
                newReports = Lists.newArrayListWithExpectedSize(taxTaskEntities.size());

                for (TaxTaskEntity taxTaskEntity : taxTaskEntities) {
                    Long taskId = taxTaskEntity.getId();
                    DynamicObject calReport = oldReports.get(taskId);
                    // Header fields are set only on new reports; existing reports keep their
                    // stored header and only gain categories and rule rows.
                    if (calReport == null) {
                        LOGGER.info("generateTaxCalReport current taxTaskId:{}", taskId);
                        calReport = reportServiceHelper.generateEmptyDynamicObject();
                        newReports.add(calReport);
                        // 初始化部分信息
                        calReport.set("taxtask", taskId);
                        calReport.set("rawtask", rawTaskId);
                        calReport.set("operatekey", operateKey);
                        calReport.set("country", country);
                        calReport.set("currency", currency);
                        calReport.set("rawcurrency", rawCurrency);
                        calReport.set("optype", calOpType.getCode());
                        calReport.set("paydate", payDate);
                        SitBaseUtil.initSystemProp(calReport);
                        Map<Long, ExchangeRateInfo> exchangeRateInfoMap = taxTaskEntity.getExchangeRateInfoMap();
                        // Exchange rate and quote type are filled only when the task has a rate
                        // for the raw currency; a true quote type is stored as 1, false as 0.
                        if (exchangeRateInfoMap != null) {
                            ExchangeRateInfo exchangeRateInfo = exchangeRateInfoMap.get(rawCurrency);
                            if (exchangeRateInfo != null) {
                                calReport.set("exchangerate", exchangeRateInfo.getExchangeRate().toString());
                                calReport.set("quotetype", exchangeRateInfo.getQuoteType() ? "1" : "0");
                            }
                        }
                    }
                    DynamicObjectCollection initialCategories = calReport.getDynamicObjectCollection("newtaxcategory");
                    // Existing categories are merged into this report's set first, so rebuilding the
                    // collection below loses none of them.
                    Set<Long> reportCategories = Sets.newHashSet(newCategories);
                    if (!initialCategories.isEmpty()) {
                        initialCategories.forEach(dy -> reportCategories.add(dy.getLong("id")));
                    }
                    // When the union is empty the collection is left as it was; otherwise it is
                    // rebuilt from the union, so context categories {1,2} and stored {2,3} give
                    // rows for 1, 2 and 3.
                    if (!CollectionUtils.isEmpty(reportCategories)) {
                        initialCategories.clear();
                        for (Long newCategoryId : reportCategories) {
                            // Each row takes the collection's element type and points at the
                            // category through fbasedataid_id.
                            DynamicObject newCategory = new DynamicObject(initialCategories.getDynamicObjectType());
                            newCategory.set("fbasedataid_id", newCategoryId);
                            initialCategories.add(newCategory);
                        }
                    }
                    calReport.set("newtaxcategory", initialCategories);

                    DynamicObjectCollection calRuleObjects = calReport.getDynamicObjectCollection("calrptruleent");
                    // New rule rows continue numbering after the stored ones, so two existing rows
                    // mean the next new row gets seq 2.
                    int ruleSeq = calRuleObjects.size();
                    Map<Long, Map<Long, Long>> categoryFormulaIdMap = taxTaskEntity.getTaxCategoryCalFormulaIdMap();
                    String taxTaskType = taxTaskEntity.getTaxTaskType();
                    // The continue skips only the rule rows; categories were already merged. Rules
                    // are added only for tasks whose type counts as yes, and only when the task
                    // has a category-formula map and the context has formulas.
                    if (!YesOrNoEnum.isYes(taxTaskType) || CollectionUtils.isEmpty(categoryFormulaIdMap) || CollectionUtils.isEmpty(taxFormulaMap)) {
                        continue;
                    }
                    for (Map.Entry<Long, Map<Long, Long>> categoryFormulaIdEntry : categoryFormulaIdMap.entrySet()) {
                        Map<Long, Long> itemFormulaMap = categoryFormulaIdEntry.getValue();

                        // Only the rule of this entry's category gets a row with its formulas.
                        Map<Long, Long> categoryRuleIdMap = taxTaskEntity.getCalRuleIdMap();
                        if (CollectionUtils.isEmpty(categoryRuleIdMap) || CollectionUtils.isEmpty(itemFormulaMap)) {
                            continue;
                        }
                        for (Map.Entry<Long, Long> categoryRuleIdEntry : categoryRuleIdMap.entrySet()) {
                            CalRuleEntity calRuleEntity = calRuleEntityMap.get(categoryRuleIdEntry.getValue());
                            // Rule ids absent from the context's rule map are skipped.
                            if (calRuleEntity == null || !categoryRuleIdEntry.getKey().equals(categoryFormulaIdEntry.getKey())) {
                                continue;
                            }
                            Long calRuleId = calRuleEntity.getId();
                            DynamicObject calRuleObject = calRuleObjects.addNew();
                            calRuleObject.set("calrule", calRuleId);
                            calRuleObject.set("seq", ruleSeq++);
                            DynamicObjectCollection calFormulaObjects = calRuleObject.getDynamicObjectCollection("calrptformuladet");
                            // Formula sequence restarts at 0 under each rule row, and the row
                            // receives all formulas of its category.
                            int formulaSeq = 0;
                            for (Map.Entry<Long,  Long> itemFormulaEntry : itemFormulaMap.entrySet()) {
                                // Formula ids with no entity in the context's map are skipped
                                // without using up a sequence number.
                                TaxCalFormulaEntity taxCalFormulaEntity = taxFormulaMap.get(itemFormulaEntry.getValue());
                                if (taxCalFormulaEntity == null) {
                                    continue;
                                }
                                Long formulaId = taxCalFormulaEntity.getId();
                                DynamicObject calFormulaObject = calFormulaObjects.addNew();
                                calFormulaObject.set("calformula", formulaId);
                                calFormulaObject.set("seq", formulaSeq++);
                            }
                        }
                    }
                }
                // Stored reports are saved first; new reports then get numbers from the code rule
                // for this entity and are saved.
                if (!CollectionUtils.isEmpty(oldReports)) {
                    reportServiceHelper.save(oldReports.values().toArray(new DynamicObject[0]));
                }
                if (!CollectionUtils.isEmpty(newReports)) {
                    CodeRuleServiceHelper.injectNumbers(reportEntityName, newReports);
                    reportServiceHelper.save(newReports.toArray(new DynamicObject[0]));
                    for (DynamicObject newReport : newReports) {
                        // New reports join the map by task id, so reportMap holds both stored and
                        // new reports.
                        oldReports.putIfAbsent(newReport.getLong("taxtask.id"), newReport);
                    }
                }
                LOGGER.info("generateTaxCalReport successfully!");
                taxCalContext.addTempParam("reportMap", oldReports);
            } else {
                taxCalContext.requestFail(ResManager.loadKDString("获取计算锁失败：计算批次内的档案在参与其他计算或者锁服务器故障，请稍后再试",
                        "BaseTaxCalHandler_3", "sit-sitbp-common", new Object[0]));
            }
        }
    }

    @Override
    public void generateTaxTaskRecord(TaxCalContext taxCalContext, CalOpTypeEnum calOpType) {
        String recordEntityName = appId + "_taxtaskrecord";
        HRBaseServiceHelper recordServiceHelper = new HRBaseServiceHelper(recordEntityName);
        // 数据留痕增加计算记录，存参
        DynamicObject taxTaskOpRecord = recordServiceHelper.generateEmptyDynamicObject();
        // The id is generated before saving so it can be put into the context and passed to clones
        // as their source.
        taxTaskOpRecord.set("id", ORM.create().genLongId(recordEntityName));
        taxTaskOpRecord.set("optype", calOpType.getOpType());
        taxTaskOpRecord.set("result", calOpType.getResult());
        // Only a calculate operation stamps a show time on the main record.
        if (calOpType == CalOpTypeEnum.CALCULATE) {
            taxTaskOpRecord.set("showtime", new Date());
        }
        recordServiceHelper.saveOne(taxTaskOpRecord);
        taxCalContext.addFixParam("calculateOpId", taxTaskOpRecord.getLong("id"));
        DynamicObject referRecord = cloneTaxTaskRecord(
                taxTaskOpRecord,
                calOpType == CalOpTypeEnum.CALCULATE ? TaxTaskGuideOpEnum.REFER_ALL_SRC_DATA : TaxTaskGuideOpEnum.ROLLBACK_REFER_SRC_DATA_BY_PERSON);
        taxCalContext.addFixParam("referOpId", referRecord.getLong("id"));
        // A cancel operation gets no feedback record, so feedbackOpId is not set.
        if (!taxCalContext.isCancelOp()) {
            DynamicObject feedBackRecord = cloneTaxTaskRecord(taxTaskOpRecord, TaxTaskGuideOpEnum.FEEDBACK);
            taxCalContext.addFixParam("feedbackOpId", feedBackRecord.getLong("id"));
        }
    }

    @Override
    public DynamicObject cloneTaxTaskRecord(DynamicObject original, TaxTaskGuideOpEnum opEnum) {
        // The clone is saved in the same entity as the original.
        String name = original.getDataEntityType().getName();
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(name);
        DynamicObject taxTaskRecordNew = serviceHelper.generateEmptyDynamicObject();
        taxTaskRecordNew.set("id", ORM.create().genLongId(name));
        taxTaskRecordNew.set("optype", opEnum.getCode());
        // The result is 0 for operations whose name starts with ROLLBACK and 1 for all others.
        taxTaskRecordNew.set("result", opEnum.name().startsWith("ROLLBACK") ? "0" : "1");
        taxTaskRecordNew.set("taxtask", original.get("taxtask"));
        taxTaskRecordNew.set("step", original.get("step"));
        taxTaskRecordNew.set("taxgroup", original.get("taxgroup"));
        taxTaskRecordNew.set("taxcategory", original.get("taxcategory"));
        // 处理扩展字段 - 存maps
        String description = original.getString("description");
        Map<String, Object> param;
        // Any JSON in the original description is parsed and kept, with the original's id added
        // under from; an empty description yields a map holding only from.
        if (!StringUtils.isEmpty(description)) {
            param = SerializationUtils.fromJsonString(description, HashMap.class);
        } else {
            param = new HashMap<>(2);
        }
        param.put("from", original.getLong("id"));
        taxTaskRecordNew.set("description", SerializationUtils.toJsonString(param));
        // Show time is stamped only when isYes accepts the operation's code.
        if (TaxTaskGuideOpEnum.isYes(opEnum.getCode())) {
            taxTaskRecordNew.set("showtime", new Date());
        }
        SitBaseUtil.initSystemProp(taxTaskRecordNew);
        serviceHelper.saveOne(taxTaskRecordNew);
        return taxTaskRecordNew;
    }

    @Override
    public String name() {
        return appId + "TaxReportAppService";
    }

}
