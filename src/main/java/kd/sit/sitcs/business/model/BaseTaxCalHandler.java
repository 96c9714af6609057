/*
 * Runs one batch of a tax calculation on a shared TaxCalContext. prepareHead fills the context
 * with the validate flag, the calculation and raw currencies, the task number and name, the raw
 * task id, and the country's tax categories and items. dealData reserves the batch's tax files
 * through rows in sitbs_taxcalmutex and runs one supplier-built task per tax task on two thread
 * pools. It then merges fail and warn messages into the report entity and releases the reservation
 * in a finally block. recoveryFromCache rebuilds a cached context and, like
 * fetchCommonInfoOfTaxTask, ends by resolving formulas and validating each task, so a failed task
 * is skipped later in dealData.
 */
package kd.sit.sitcs.business.model;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.sitbp.business.exchangerate.ExchangeRateHelper;
import kd.sit.sitbp.business.servicehelper.SitDataServiceHelper;
import kd.sit.sitbp.business.threadpool.SITThreadPoolFactory;
import kd.sit.sitbp.common.api.BizMessage;
import kd.sit.sitbp.common.api.SitBsService;
import kd.sit.sitbp.common.entity.CurrencyEntity;
import kd.sit.sitbp.common.entity.TaxCategoryEntity;
import kd.sit.sitbp.common.entity.TaxItemEntity;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.enums.CalFailTypeEnum;
import kd.sit.sitbp.common.exchangerate.ExchangeRateInfo;
import kd.sit.sitbp.common.model.TaxCalContext;
import kd.sit.sitbp.common.model.TaxCalUnit;
import kd.sit.sitbp.common.model.TaxDataBaseContext;
import kd.sit.sitbp.common.util.BizServiceFactory;
import kd.sit.sitbp.common.util.async.MultiThreadTaskExecutor;
import kd.sit.sitbp.common.util.datatype.BaseDataConverter;
import kd.sit.sitcs.business.api.BaseTaxCalSupplier;
import kd.sit.sitcs.business.api.app.TaxCalAppService;
import kd.sit.sitcs.business.api.app.TaxTaskAppService;
import kd.sit.sitcs.business.task.BaseTaxCalTask;

/**
 * Base handler whose units are TaxCalUnit and whose raw parameter is a plain map. Subclasses
 * supply the task supplier class and may change the lock wait time.
 */
public abstract class BaseTaxCalHandler extends BaseTaxDataHandler<TaxCalUnit, Map<String, Object>, TaxCalContext> {

    private static final Log LOGGER = LogFactory.getLog(BaseTaxCalHandler.class);

    /**
     * Looked up by name once per handler instance and used by prepareHead to query tax categories
     * and their items.
     */
    protected final SitBsService sitBsService = BizServiceFactory.lookup("sitCsSitBsService");

    @Override
    public TaxCalContext newParam(Map<String, Object> rawParam) {
        return new TaxCalContext();
    }

    public Class<TaxCalContext> paramClass() {
        return TaxCalContext.class;
    }

    @Override
    public void prepareHead(TaxCalContext taxCalContext) {
        super.prepareHead(taxCalContext);
        // super.prepareHead may already have failed the request; continuing would load currencies
        // and create a raw task for a request that will not run.
        if (!taxCalContext.isSuccess()) {
            return;
        }
        String traceId = RequestContext.get().getTraceId();
        Object validate = taxCalContext.getFixParam("validate");
        LOGGER.info("By Morgan taxCalContext[" + taxCalContext.getOperateKey() + "] of trace[" + traceId + "] hashCode = " + taxCalContext.hashCode());
        LOGGER.info("By Morgan validate_1 of trace[" + traceId + "] = " + validate);
        // The fixed validate parameter becomes a Boolean, falling back to false when it is absent
        // or cannot be converted. mergeProcess later reads this flag to skip writing reports.
        if (validate != null) {
            taxCalContext.setValidate(BaseDataConverter.convert(validate, Boolean.class, Boolean.FALSE));
        } else {
            taxCalContext.setValidate(false);
        }
        //取币别信息，并校验币别
        long currencyId = BaseDataConverter.convert(taxCalContext.removeFixParam("currencyId"), Long.class, 0L);
        if (currencyId == 0L && !adaptNotExistsAsSuccess()) {
            taxCalContext.requestFail(ResManager.loadKDString("应用关联的核算币种不可用。", "BaseTaxCalHandler_1", "sit-sitbp-common", new Object[]{currencyId}));
            taxCalContext.logInfo("currency not valid");
            return;
        }

        // Both ids go into one set, so a single lookup loads the calculation currency and the raw
        // currency, even when they are the same id.
        Long rawCurrencyId = (Long) taxCalContext.removeFixParam("rawCurrencyId");
        Map<Long, CurrencyEntity> currencyEntityMap = SitDataServiceHelper.loadCurrencyEntity(Sets.newHashSet(currencyId, rawCurrencyId));
        CurrencyEntity currencyEntity = currencyEntityMap.get(currencyId);
        taxCalContext.setCurrency(currencyEntity);
        CurrencyEntity rawCurrencyEntity = currencyEntityMap.get(rawCurrencyId);
        // When the raw currency cannot be found, adapting handlers fall back to the calculation
        // currency; all other handlers fail the request here.
        if (rawCurrencyEntity == null) {
            if (!adaptNotExistsAsSuccess()) {
                taxCalContext.requestFail(ResManager.loadKDString("系统不支持货币【{0}】", "BaseTaxCalHandler_2",
                        "sit-sitbp-common", new Object[]{rawCurrencyId}));
                taxCalContext.logInfo("raw currency not valid");
                return;
            } else {
                rawCurrencyEntity = currencyEntity;
            }
        }
        taxCalContext.setRawCurrency(rawCurrencyEntity);
        // validateTaxTask reads rawCurrencyName for its missing-rate message; removing it when no
        // currency exists keeps an older name out of that message.
        if (rawCurrencyEntity != null) {
            taxCalContext.addFixParam("rawCurrencyName", rawCurrencyEntity.getName());
        } else {
            taxCalContext.removeFixParam("rawCurrencyName");
        }

        taxCalContext.setCalTaskNumber((String) taxCalContext.removeFixParam("calTaskNumber"));
        String calName = (String) taxCalContext.removeFixParam("calTaskName");
        // An empty task name falls back to the task number, so the name is only null when the
        // number is too.
        if (StringUtils.isEmpty(calName)) {
            calName = taxCalContext.getCalTaskNumber();
        }
        taxCalContext.setCalTaskName(calName);
        //计税任务
        taxCalContext.logStart("findOrCreateRawTask");
        String appId = taxCalContext.getAppId();
        TaxTaskAppService taxTaskAppService = TaxTaskAppService.lookUpTaxTaskAppService(appId);
        // Looks up or creates the raw task through the app's task service; its id is kept on the
        // context for later steps.
        DynamicObject rawTask = taxTaskAppService.findOrCreateRawTask(taxCalContext);
        taxCalContext.setRawTaskId(rawTask.getLong("id"));
        taxCalContext.logEnd("findOrCreateRawTask");
        // 确定计税项目
        String point = "add Cats ";
        taxCalContext.logStart(point);
        taxCalContext.changed();
        // Categories are queried by the context's country only, and items are loaded only for the
        // categories found; an empty result is just logged and does not fail the request.
        Map<Long, TaxCategoryEntity> categoryMap = sitBsService.queryTaxCategories(null, taxCalContext.getCountry());
        if (!CollectionUtils.isEmpty(categoryMap)) {
            taxCalContext.addCategoryMap(categoryMap);
            //计税项目子项
            Map<Long, TaxItemEntity> itemMap = sitBsService.queryTaxItemsOfCats(categoryMap.keySet());
            taxCalContext.addItemMap(itemMap);
        } else {
            taxCalContext.logInfo(point + " not found");
        }
        taxCalContext.logEnd(point);
    }

    @Override
    public void dealData(TaxCalContext taxCalContext) {

        // Maps each tax task id to the source data keys that task must compute; taxFileIds are the
        // files this batch will reserve.
        Map<Long, List<String>> dataTaskMap = taxCalContext.dataKeyOfTaskMap();
        Set<Long> taxFileIds = taxCalContext.taxFileIds();
        if (taxCalContext.isTerminated()) {
            return;
        }
        // With no tasks or no files there is nothing to lock or run, but the merge still happens.
        // Its exceptions are only logged so the call returns normally.
        if (CollectionUtils.isEmpty(dataTaskMap) || CollectionUtils.isEmpty(taxFileIds)) {
            try {
                taxCalContext.logInfo("dataTaskMap is empty");
                mergeProcess(taxCalContext);
            } catch (Exception e) {
                LOGGER.info("updateTaxCalReport catch exception:{}", e);
            }
            return;
        }

        LOGGER.info("dealData task id is :{}", dataTaskMap.keySet());
        if (taxCalContext.isTerminated()) {
            return;
        }
        // 锁定该批次的参与档案
        String lockBatchKey = lockData(taxCalContext);
        // The request is failed, but the merge still runs so this batch's messages reach the
        // report. No unlock is needed because nothing was reserved.
        if (lockBatchKey == null) {
            taxCalContext.logInfo("get lock failed");
            taxCalContext.requestFail(ResManager.loadKDString("获取计算锁失败：计算批次内的档案在参与其他计算或者锁服务器故障，请稍后再试"
                    , "BaseTaxCalHandler_3", "sit-sitbp-common", new Object[0]));
            try {
                //合并
                mergeProcess(taxCalContext);
            } catch (Exception e) {
                LOGGER.info("updateTaxCalReport catch exception:{}", e);
            }
            return;
        }
        try {
            // The caller's request context is captured once and copied in before each task, so
            // code running for a task sees the caller's context.
            RequestContext context = RequestContext.getOrCreate();
            if (taxCalContext.isTerminated()) {
                return;
            }
            dataTaskMap.entrySet().stream().forEach(e -> {
                    RequestContext.copyAndSet(context);
                    Long taxTaskId = e.getKey();

                    //该任务是否已失败
                    if (taxCalContext.taxTaskFailMsg(taxTaskId) == null) {
                        LOGGER.info("dealData task start id is :{}", taxTaskId);
                        TaxTaskEntity taskEntity = taxCalContext.getTaskById(taxTaskId);
                        if (taskEntity == null) {
                            return;
                        }
                        // The subclass's supplier class builds the task from the task entity, the
                        // shared context and this task's data keys; the executor then runs it on
                        // the prepare and handle-data pools.
                        BaseTaxCalTask taxCalTask = BaseTaxCalSupplier.supply(taskClass(), taskEntity, taxCalContext,
                                e.getValue());
                        taxCalContext.logStart(taxCalTask.getClass().getSimpleName() + taxTaskId);
                        MultiThreadTaskExecutor.execute(taxCalTask, false,
                                SITThreadPoolFactory.getTaxcalPrepareThreadPool(),
                                SITThreadPoolFactory.getTaxcalHanddataThreadPool());
                        taxCalContext.logEnd(taxCalTask.getClass().getSimpleName() + taxTaskId);
                    } else {
                        LOGGER.info("dealData task fail id is :{}", taxTaskId);
                        taxCalContext.logInfo(taxTaskId + "task fail skip execute");
                    }
            });
        } finally {
            // Merging comes before unlocking, so the files stay reserved until the reports are
            // written. Merge errors are only logged, so the reservation is still released.
            try {
                mergeProcess(taxCalContext);
            } catch (Exception e) {
                LOGGER.info("updateTaxCalReport catch exception:{}", e);
            }
            unlockData(taxCalContext, lockBatchKey);
        }
    }

    @Override
    public void recoveryFromCache(TaxCalContext taxCalContext, Map<String, Object> rawParam) {
        // Restores the context through the app's calculation service, then makes sure each cached
        // map exists with an initial capacity of 16, so later steps never find them null. Formulas
        // are then resolved again and tasks revalidated. Any failure is logged and rethrown.
        try {
            TaxCalAppService taxCalAppService = TaxCalAppService.lookUpTaxCalAppService(taxCalContext.getAppId());
            taxCalAppService.recoveryFromCache(taxCalContext);

            taxCalContext.computeTaxTaskIfAbsent(16);
            taxCalContext.computeBizMsgIfAbsent(16);
            taxCalContext.computeCalRuleIfAbsent(16);
            taxCalContext.computeDataKeyOfTaxFileIfAbsent(16);
            taxCalContext.computeItemEntityMapIfAbsent(16);
            taxCalContext.computeTaxFileOfDataKeyIfAbsent(16);
            taxCalContext.computeTaxTaskOfUnitIfAbsent(16);
            taxCalContext.computeTaxItemFormulaIfAbsent(16);

            TaxTaskAppService taxTaskAppService = TaxTaskAppService.lookUpTaxTaskAppService(taxCalContext.getAppId());
            resolveFormulaEntity(taxTaskAppService, taxCalContext, taxCalContext.getTaskEntityMap());
        } catch (Exception ex) {
            LOGGER.error("By Morgan", ex);
            throw ex;
        }
        // Unlike prepareHead, the validate flag is taken from rawParam here, with the same
        // fallback to false.
        Object validate = rawParam.get("validate");
        String traceId = RequestContext.get().getTraceId();
        LOGGER.info("By Morgan taxCalContext of trace[" + traceId + "] hashCode = " + taxCalContext.hashCode());
        LOGGER.info("By Morgan validate of trace[" + traceId + "] = " + validate);
        if (validate != null) {
            taxCalContext.setValidate(BaseDataConverter.convert(validate, Boolean.class, Boolean.FALSE));
        } else {
            taxCalContext.setValidate(false);
        }
    }

    /**
     * 锁定计算批次的参与档案
     * 若档案已经被加入到计算批次，返回null
     * 超时返回null
     * 获取到锁返回一个检索锁的检索码
     */
    protected String lockData(TaxCalContext taxCalContext) {
        // With the default 30 seconds the budget is 30000 ms. Each attempt is followed by a 500 ms
        // sleep, so roughly 60 attempts fit. An interrupt restores the thread's interrupt flag and
        // gives up at once.
        long waitMill = waitSeconds() * 1000L;
        long startMill = System.currentTimeMillis();
        while (System.currentTimeMillis() - startMill <= waitMill) {
            String lockBatchKey = doLockData(taxCalContext);
            if (lockBatchKey != null) {
                return lockBatchKey;
            }
            //当前没有可用锁，等待
            try {
                TimeUnit.MILLISECONDS.sleep(500L);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return null;
            }
        }
        return null;
    }

    protected String doLockData(TaxCalContext taxCalContext) {
        // The global sitcs_tax_cal lock makes the check for existing rows and the insert of new
        // rows one step across concurrent calculations. If the lock is not obtained within
        // tryLock(100), null is returned and lockData retries.
        try (DLock lock = DLock.create("sitcs_tax_cal")) {
            if (lock.tryLock(100)) {
                Set<Long> taxFileIds = taxCalContext.taxFileIds();
                // An empty file set returns null, which lockData treats the same as a conflict.
                if (taxFileIds.isEmpty()) {
                    return null;
                }
                HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("sitbs_taxcalmutex");
                DynamicObject object = serviceHelper.queryOne("id", new QFilter("taxfile", "in", taxFileIds));
                // A single reserved file among the batch's files refuses the whole batch, so two
                // batches never share a file.
                if (object != null) {
                    return null;
                }
                // The key comes from the mutex entity's id generator, so each batch gets its own
                // key. Every row is saved under that key, which unlockData later deletes by.
                String lockBatchKey = ORM.create().genLongId("sitbs_taxcalmutex") + "";
                DynamicObject[] taxCalLocks = new DynamicObject[taxFileIds.size()];

                int index = 0;
                for (Long taxFileId : taxFileIds) {
                    taxCalLocks[index] = serviceHelper.generateEmptyDynamicObject();
                    taxCalLocks[index].set("taxfile", taxFileId);
                    taxCalLocks[index].set("lockBatchKey", lockBatchKey);
                    index++;
                }
                serviceHelper.save(taxCalLocks);
                return lockBatchKey;
            }
        }
        return null;
    }

    /**
     * Deletes every reservation row carrying this batch's key in one filter, releasing all of the
     * batch's files at once.
     */
    protected void unlockData(TaxCalContext taxCalContext, String lockBatchKey) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("sitbs_taxcalmutex");
        serviceHelper.deleteByFilter(new QFilter[]{new QFilter("lockbatchkey", "=", lockBatchKey)});
    }

    /**
     * Loads tax items into the tasks and copies every task's items into the context's item map,
     * which is created with capacity 128 if absent; for a duplicate item id, the later task's
     * entry wins. Net tax algorithms are loaded next, then formulas are resolved and tasks
     * validated.
     */
    protected void fetchCommonInfoOfTaxTask(TaxTaskAppService taxTaskAppService, TaxCalContext taxCalContext,
                                            Map<Long, TaxTaskEntity> taskEntityMap) {
        taxCalContext.logStart("loadTaxItemMap");
        taxTaskAppService.loadTaxItemMap(taskEntityMap, taxCalContext);
        Map<Long, TaxItemEntity> itemEntityMap = taxCalContext.computeItemEntityMapIfAbsent(128);
        for (Map.Entry<Long, TaxTaskEntity> entry : taskEntityMap.entrySet()) {
            Map<Long, TaxItemEntity> taxItemMap = entry.getValue().getTaxItemMap();
            itemEntityMap.putAll(taxItemMap);
        }
        taxCalContext.logEnd("loadTaxItemMap");
        taxCalContext.logStart("loadNetTaxAlgo");
        taxTaskAppService.loadNetTaxAlgo(taskEntityMap);
        taxCalContext.logEnd("loadNetTaxAlgo");
        resolveFormulaEntity(taxTaskAppService, taxCalContext, taskEntityMap);
    }

    private void resolveFormulaEntity(TaxTaskAppService taxTaskAppService, TaxCalContext taxCalContext,
                                      Map<Long, TaxTaskEntity> taskEntityMap) {
        //校验计算规则并替换
        taxCalContext.logStart("checkCalRuleAndReplace");
        taxTaskAppService.checkCalRuleAndReplace(taskEntityMap, taxCalContext);
        taxCalContext.logEnd("checkCalRuleAndReplace");
        //组装计算公式
        taxCalContext.logStart("assembleCalFormula");
        TaxCalAppService taxCalAppService = TaxCalAppService.lookUpTaxCalAppService(taxCalContext.getAppId());
        taxCalAppService.assembleCalFormula(taxCalContext);
        taxCalContext.logEnd("assembleCalFormula");
        if (!CollectionUtils.isEmpty(taskEntityMap)) {
            for (TaxTaskEntity taxTaskEntity : taskEntityMap.values()) {
                CalFailTypeEnum.FailInstance validateRes = validateTaxTask(taxCalContext, taxTaskEntity);
                // A task that fails validation is marked failed and so are all its tax units.
                // dealData then skips the task, and its units carry the failure.
                if (validateRes != null) {
                    // 任务失败，所有个税档案直接失败
                    taxCalContext.taxTaskFail(validateRes, taxTaskEntity.getId());
                    taxCalContext.taxUnitFail(validateRes, Sets.newHashSet(taxTaskEntity.taxUnitIds()));
                }
            }
        }
    }

    /**
     * 验证个税任务
     */
    protected CalFailTypeEnum.FailInstance validateTaxTask(TaxCalContext taxCalContext, TaxTaskEntity taxTaskEntity) {
        // Checks only apply when the raw currency must be converted. On success the task gets a
        // new one-entry rate map keyed by the raw currency id, and null is returned.
        if (taxCalContext.isNeedRateExchange()) {
            Long rawCurrencyId = taxCalContext.getRawCurrency().getId();
            // 校验个税任务支持的货币
            if (!taxTaskEntity.isSupportCurrency(rawCurrencyId)) {
                taxCalContext.logInfo("currency not supported " + rawCurrencyId);
                return CalFailTypeEnum.CURRENCY_NOT_SUPPORT.of(ResManager.loadKDString("当前个税任务不支持货币【{0}】，不可发起计算。",
                        "TaxCalHandler_2", "sit-sitcs-business", new Object[]{taxCalContext.getRawCurrency().getName()}));

            }
            Date exRateDate = taxTaskEntity.getExrateDate();
            Long exRateTableId = taxTaskEntity.getExrateTableId();
            // 校验汇率
            ExchangeRateInfo exchangeRateInfo = ExchangeRateHelper.getExchangeRateInfo(rawCurrencyId,
                    taxCalContext.getCurrency().getId(),
                    exRateTableId,
                    exRateDate);

            if (exchangeRateInfo == null) {
                taxCalContext.logInfo("currency rate not exists " + rawCurrencyId);
                String rawCurrencyName = (String) taxCalContext.getFixParam("rawCurrencyName");
                return CalFailTypeEnum.EXCHANGE_NOT_EXISTS.of(ResManager.loadKDString("货币【{0}】没有汇率信息。", "TaxCalHandler_3",
                        "sit-sitcs-business", new Object[]{rawCurrencyName}));
            }
            Map<Long, ExchangeRateInfo> exchangeRateInfoMap = new HashMap<>(1);
            taxTaskEntity.setExchangeRateInfoMap(exchangeRateInfoMap);
            exchangeRateInfoMap.put(rawCurrencyId, exchangeRateInfo);
        }
        return null;
    }

    /**
     * 合并
     */
    protected void mergeProcess(TaxCalContext taxCalContext) {
        // A validate-only run writes no reports or records.
        boolean isValidate = taxCalContext.isValidate();
        LOGGER.info("updateTaxCalReport isValidate:{}", isValidate);
        if (isValidate) {
            return;
        }
        taxCalContext.logStart("mergeProcess");
        LOGGER.info("updateTaxCalReport begins");

        // 当前操作标识
        String operateKey = taxCalContext.getOperateKey();
        LOGGER.info("updateTaxCalReport current operateKey:{}", operateKey);
        // 当前包含的任务ids
        Map<Long, List<String>> srcDataKeyOfTask = taxCalContext.dataKeyOfTaskMap();
        LOGGER.info("updateTaxCalReport current taxTaskIds:{}", srcDataKeyOfTask.keySet());

        String mergeProcessKey = "mergeProcess_" + operateKey;
        // The lock name includes the operate key, so merges of batches from the same operation run
        // one at a time. The task reference count is updated before the lock is tried, so it
        // happens even when the lock is not obtained.
        try (DLock lock = DLock.create(mergeProcessKey)) {
            // 更新任务引用数
            TaxCalAppService taxCalAppService = TaxCalAppService.lookUpTaxCalAppService(taxCalContext.getAppId());
            taxCalAppService.updateTaskRefNum(taxCalContext);

            // Waits up to 1000 * 120 for the lock; on timeout only a log line is written and
            // nothing is merged.
            if (lock.tryLock(1000 * 120)) {
                // The report entity name is the app id plus _taxcalreport, filtered to this
                // operate key and this batch's task ids. With no reports found, the merge stops.
                String taxCalReportEntityName = taxCalContext.getAppId() + "_taxcalreport";
                HRBaseServiceHelper reportHelper = new HRBaseServiceHelper(taxCalReportEntityName);
                QFilter queryFilter = new QFilter("operatekey", "=", operateKey);
                queryFilter.and("taxtask", "in", srcDataKeyOfTask.keySet());
                DynamicObject[] reports = reportHelper.loadDynamicObjectArray(new QFilter[]{queryFilter});
                LOGGER.info("updateTaxCalReport query reports' size:{}", reports == null ? 0 : reports.length);
                if (reports == null || reports.length == 0) {
                    return;
                }
                // Collectors.toMap throws if two reports share a task id, so this needs at most
                // one report per task for an operate key.
                Map<Long, DynamicObject> reportsOfTask = Stream.of(reports).collect(Collectors.toMap(dy -> dy.getLong(
                        "taxtask.id"), Function.identity()));
                // 保存计税答疑记录集合
                HRBaseServiceHelper recordHelper = new HRBaseServiceHelper("itc_taxcalrecord");
                // 计算答疑记录
                List<DynamicObject> taxCalRecords = new ArrayList<>(16);
                // 处理
                for (Map.Entry<Long, List<String>> entry : srcDataKeyOfTask.entrySet()) {
                    Long taxTaskId = entry.getKey();
                    List<String> srcDataKeys = entry.getValue();
                    DynamicObject report = reportsOfTask.get(taxTaskId);
                    // A task with no report of its own adds its counts to the first report the map
                    // iterates to.
                    if (report == null) {
                        report = reportsOfTask.entrySet().iterator().next().getValue();
                    }
                    // Counters start from the stored values, so successive batches of the same
                    // operation add up on one report.
                    int failCount = report.getInt("failcount");
                    int warnCount = report.getInt("warncount");
                    long reportId = report.getLong("id");
                    LOGGER.info("updateTaxCalReport current reportId:{}", reportId);
                    for (String srcDataKey : srcDataKeys) {
                        Map<String, BizMessage> bizFailMsgMap = taxCalContext.bizFailMsg();
                        Map<String, BizMessage> bizWarnMsgMap = taxCalContext.bizWarnMsg();
                        bizFailMsgMap = (bizFailMsgMap == null) ? Maps.newHashMap() : bizFailMsgMap;
                        bizWarnMsgMap = (bizWarnMsgMap == null) ? Maps.newHashMap() : bizWarnMsgMap;
                        BizMessage bizFailMsg = bizFailMsgMap.get(srcDataKey);
                        BizMessage bizWarnMsg = bizWarnMsgMap.get(srcDataKey);
                        // Data keys with neither message add only to the total count. When both
                        // messages exist, the fail message is used and the warning is dropped.
                        if (bizFailMsg != null || bizWarnMsg != null) {
                            TaxCalUnit taxCalUnit = taxCalContext.bizDataOf(srcDataKey);
                            long taxFileId = 0L;
                            long taxDataBasicId = 0L;
                            // If the unit or its tax data is not found, the record keeps 0 as its
                            // file or basic-data id.
                            if (taxCalUnit != null) {
                                taxFileId = taxCalUnit.getTaxFileId();
                                if (taxCalUnit.getTaxData() != null) {
                                    taxDataBasicId = BaseDataConverter.convert(taxCalUnit.getTaxData()
                                            .getBasicProp("id"), Long.class);
                                }
                            }
                            DynamicObject taxCalRecord = recordHelper.generateEmptyDynamicObject();
                            taxCalRecords.add(taxCalRecord);
                            int status;
                            String message;
                            // Fail records store issuccess 0 and warn records store 1, so warnings
                            // still count as successes.
                            if (bizFailMsg != null) {
                                failCount++;
                                status = bizFailMsg.getStatus();
                                message = bizFailMsg.getMessage();
                                taxCalRecord.set("issuccess", 0);
                            } else {
                                warnCount++;
                                status = bizWarnMsg.getStatus();
                                message = bizWarnMsg.getMessage();
                                taxCalRecord.set("issuccess", 1);
                            }
                            taxCalRecord.set("taxcalreport", reportId);
                            taxCalRecord.set("taxdatabasic", taxDataBasicId);
                            taxCalRecord.set("taxfile", taxFileId);
                            taxCalRecord.set("srcdatakey", srcDataKey);
                            taxCalRecord.set("failtype", status);
                            taxCalRecord.set("resultmsg", message);
                        }
                    }
                    // Example: stored total 10 and fail 2; this batch brings 5 keys, one failed
                    // and one warned. Then total is 15, fail is 3, warn rises by 1, and success is
                    // 15 - 3 = 12.
                    int totalCount = report.getInt("totalcount") + srcDataKeys.size();
                    report.set("totalcount", totalCount);
                    report.set("successcount", totalCount - failCount);
                    report.set("failcount", failCount);
                    report.set("warncount", warnCount);
                    LOGGER.info("updateTaxCalReport taxTaskId:{} reportId:{} totalCount:{} failCount:{} warnCount:{}",
                            taxTaskId, reportId, totalCount, failCount, warnCount);
                }
                // Every loaded report is saved, including any that gained nothing; answer records
                // are saved only when at least one was made.
                reportHelper.save(reportsOfTask.values().toArray(new DynamicObject[] {}));
                LOGGER.info("updateTaxCalReport successfully!");
                if (!taxCalRecords.isEmpty()) {
                    recordHelper.save(taxCalRecords.toArray(new DynamicObject[] {}));
                }
                taxCalContext.logEnd("mergeProcess");
            } else {
                LOGGER.info("updateTaxCalReport fail for mutex lock!");
            }
        }
    }

    /**
     * Supplier class that BaseTaxCalSupplier.supply uses to build the per-task calculation task in
     * dealData.
     */
    protected abstract Class<? extends BaseTaxCalSupplier> taskClass();

    /**
     * Total seconds lockData keeps retrying the file reservation before giving up.
     */
    protected int waitSeconds() {
        return 30;
    }

}
