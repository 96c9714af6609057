/*
 * Runs the shared steps of a tax-calculation app service for one tax type. The appId passed by a
 * subclass prefixes every entity name used here: _taxdatabasic, _taxdata, _taxrawdatabasic,
 * _taxrawdata, _taxtask and _persondeclarerecord. Each public step works on a map from source data
 * key to TaxCalUnit, and failures are recorded per key in the shared TaxCalContext, which later
 * steps consult to skip or drop units. The steps run in this order: confirm file versions,
 * validate, merge pushed values into raw data, merge raw data into tax data, write formula and
 * accumulator results, set statuses, save in one transaction, split results back and recount task
 * totals. Records built in memory get temporary ids, and saveTaxAndRawData swaps them for real
 * ones before anything points at them in the database.
 */
package kd.sit.sitcs.business.service.app;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.hr.hbp.business.service.formula.cal.vo.AddSumVO;
import kd.hr.hbp.business.service.formula.cal.vo.CalResultVO;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.sitbp.business.algo.TaxDataBaseAlgoHandler;
import kd.sit.sitbp.business.enums.TaxDataBizStatusEnum;
import kd.sit.sitbp.business.enums.TaxTaskGuideOpEnum;
import kd.sit.sitbp.business.servicehelper.SitDataServiceHelper;
import kd.sit.sitbp.common.api.MergeAlgorithm;
import kd.sit.sitbp.common.api.SitBsService;
import kd.sit.sitbp.common.api.TaxCalItemUniCodeResolver;
import kd.sit.sitbp.common.api.algo.AlgoHandler;
import kd.sit.sitbp.common.cal.enums.TaxDataOpEnum;
import kd.sit.sitbp.common.entity.TaxCategoryEntity;
import kd.sit.sitbp.common.entity.TaxItemEntity;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.enums.AlgoHandlerEnum;
import kd.sit.sitbp.common.enums.CalFailTypeEnum;
import kd.sit.sitbp.common.enums.CalTaxTypeEnum;
import kd.sit.sitbp.common.enums.DataRoundEnum;
import kd.sit.sitbp.common.enums.SitDataTypeEnum;
import kd.sit.sitbp.common.enums.TaxTaskTypeEnum;
import kd.sit.sitbp.common.enums.YesOrNoEnum;
import kd.sit.sitbp.common.exchangerate.ExchangeRateInfo;
import kd.sit.sitbp.common.model.EffectLogger;
import kd.sit.sitbp.common.model.Pair;
import kd.sit.sitbp.common.model.PropertiesQueryInfo;
import kd.sit.sitbp.common.model.TaxCalContext;
import kd.sit.sitbp.common.model.TaxCalUnit;
import kd.sit.sitbp.common.model.TaxDataWrapper;
import kd.sit.sitbp.common.model.algo.TaxDataDynObjWrapper;
import kd.sit.sitbp.common.util.BaseResult;
import kd.sit.sitbp.common.util.BatchResult;
import kd.sit.sitbp.common.util.BizServiceFactory;
import kd.sit.sitbp.common.util.ResultItem;
import kd.sit.sitbp.common.util.SITMServiceUtils;
import kd.sit.sitbp.common.util.dataround.BaseDataRoundHandler;
import kd.sit.sitbp.common.util.datatype.BaseDataConverter;
import kd.sit.sitcs.business.api.app.TaxCalAppService;
import kd.sit.sitcs.business.enums.SrcStatusEnum;
import kd.sit.sitcs.business.model.TaxDataMergeAlgorithmParamInitializer;
import kd.sit.sitcs.business.taxdata.algo.LocalCalSplitAlgoHandler;

/**
 * Subclasses supply the appId and can override the protected hooks, such as packageTaxData,
 * doValidateFileInfo, needPrePareData, the file-version service calls, convertExchangeRate, the
 * raw-data packaging methods and markSrcStatusWhenFail, to add fields or checks for their tax
 * type.
 */
public abstract class BaseTaxCalAppServiceImpl implements TaxCalAppService {
    private static final Log LOGGER = LogFactory.getLog(BaseTaxCalAppServiceImpl.class);

    /**
     * Looked up by registered name when the instance is built; only assembleCalFormula uses it
     * here, to load accumulator results into the context.
     */
    protected final SitBsService sitBsService = (SitBsService) BizServiceFactory.lookup("sitCsSitBsService");

    /**
     * 打印效率日志类
     */
    protected EffectLogger effectLogger;

    /**
     * 应用编号标识，子类必须设置为税种的应用编号
     */
    private final String appId;

    /**
     * The timing logger is named after the runtime subclass, so its entries show which tax type's
     * service produced them.
     */
    protected BaseTaxCalAppServiceImpl(String appId) {
        this.appId = appId;
        this.effectLogger = new EffectLogger(this.getClass().getSimpleName(), "fixed", LOGGER);
    }

    /**
     * Builds the service name by suffixing the appId, so appId "xx" gives "xxTaxCalAppService".
     */
    public String name() {
        return this.appId + "TaxCalAppService";
    }

    /**
     * Makes sure every unit has a confirmed tax data basic record for the task's year-month. Units
     * without one get a newly generated basic, and units whose file is stopped are failed and
     * removed. Unlocked basics are then confirmed through the remote service. Each unit then
     * receives a fresh copy of its basic, so later steps see the confirmed state.
     */
    @Override
    public void confirmFileVersion(TaxCalContext taxCalContext, TaxTaskEntity taskEntity, Map<String, TaxCalUnit> taxCalUnitMap) {
        // A random key is added to each timing label so that the start and end marks of this call
        // pair up even when several calls run at once.
        String logKey = UUID.randomUUID().toString();
        List<DynamicObject> unConfirmBasic = Lists.newArrayListWithExpectedSize(taxCalUnitMap.size());
        Map<Long, TaxCalUnit> fileIdHashNoBasic = Maps.newHashMapWithExpectedSize(taxCalUnitMap.size());
        for (Map.Entry<String, TaxCalUnit> entry : taxCalUnitMap.entrySet()) {
            TaxCalUnit unit = entry.getValue();
            TaxDataWrapper taxData = unit.getTaxData();
            DynamicObject taxDataBasic;
            // 三种情况，没有个税基础历史确认、已确认没有锁定、已经锁定
            if (taxData != null && (taxDataBasic = taxData.getBasicData()) != null) {
                if (!taxCalContext.isCancelOp() && isFileVersionUnlock(taxDataBasic)) {
                    unConfirmBasic.add(taxDataBasic);
                }
            } else {
                // Keyed by tax file id, so if two units share a file the later one replaces the
                // earlier in this map.
                fileIdHashNoBasic.put(unit.getTaxFileId(), unit);
            }
        }
        LOGGER.info("Trace By Robin fileIdHashNoBasic: {}; unConfirmBasic: {}", fileIdHashNoBasic.size(), unConfirmBasic.size());
        if (!CollectionUtils.isEmpty(fileIdHashNoBasic)) {
            effectLogger.start("generateTaxDataBasics_" + logKey);
            // The service returns the created records. They are queried again by id and year-month
            // so that the full property set described by PropertiesQueryInfo is loaded.
            List<DynamicObject> res = generateTaxDataBasics(taskEntity, fileIdHashNoBasic.keySet());
            effectLogger.end("generateTaxDataBasics_" + logKey);

            QFilter idFilter = new QFilter("id", "in", res.stream().map(e -> e.getLong("id")).collect(Collectors.toList()));
            QFilter yearMonthFilter = new QFilter("yearmonth", "=", taskEntity.yearMonth());
            PropertiesQueryInfo info = new PropertiesQueryInfo(appId + "_taxdatabasic");
            DynamicObject[] newTaxDataBasics = SitDataServiceHelper.commonQuery(info, new QFilter[]{yearMonthFilter, idFilter});

            // Each new basic is matched back to its unit by the file's boid. Removing the entry
            // leaves in fileIdHashNoBasic only the files for which the service created nothing.
            for (DynamicObject taxDataBasic : newTaxDataBasics) {
                unConfirmBasic.add(taxDataBasic);
                long taxFileId = taxDataBasic.getLong("taxfile.boid");
                TaxCalUnit calUnit = fileIdHashNoBasic.remove(taxFileId);
                calUnit.setTaxDataBasic(taxDataBasic);
            }

            // Any file still left here got no basic from the service; those units are failed as
            // stopped files and dropped from taxCalUnitMap by their source key, so no later step
            // processes them.
            if (!CollectionUtils.isEmpty(fileIdHashNoBasic)) {
                CalFailTypeEnum.FailInstance msgInst = CalFailTypeEnum.FILE_QUIT_TAX
                        .of(ResManager.loadKDString("该个税档案已停止算税。", "BaseTaxCalAppServiceImpl_0", "sit-sitcs-business"));
                // 个税档案停止算税，保持原状态，而不是取消
                taxCalContext.bizFailByFileIds(msgInst, fileIdHashNoBasic.keySet());
                // 把没有basic并且停止算税的移除
                fileIdHashNoBasic.forEach((k, v) -> {
                    taxCalUnitMap.remove(v.getSrcDataKey());
                });
            }
        }

        // The confirmation list holds both the pre-existing unlocked basics and the ones generated
        // above. After confirming them, the records are read again and put back on their units,
        // because confirmation changes them on the server side.
        if (!CollectionUtils.isEmpty(unConfirmBasic)) {
            effectLogger.start("doConfirmFileVersion" + logKey);
            doConfirmFileVersion(taskEntity, unConfirmBasic);
            effectLogger.end("doConfirmFileVersion" + logKey);

            QFilter idFilter = new QFilter("id", "in", unConfirmBasic.stream().map(e -> e.getLong("id")).collect(Collectors.toList()));
            QFilter yearMonthFilter = new QFilter("yearmonth", "=", taskEntity.yearMonth());
            PropertiesQueryInfo info = new PropertiesQueryInfo(appId + "_taxdatabasic");
            DynamicObject[] objects = SitDataServiceHelper.commonQuery(info, new QFilter[]{yearMonthFilter, idFilter});
            // The context maps the file boid back to a source key; a key that is unknown or whose
            // unit was removed above is skipped.
            for (DynamicObject object : objects) {
                // 源数据的 key
                String dataKey = taxCalContext.getDataKey(object.getLong("taxfile.boid"));
                if (!StringUtils.isEmpty(dataKey)) {
                    TaxCalUnit calUnit = taxCalUnitMap.get(dataKey);
                    if (calUnit != null) {
                        calUnit.setTaxDataBasic(object);
                    }
                }
            }
        }
    }

    @Override
    public void mergeParamToRawData(TaxCalContext taxCalContext, TaxTaskEntity taskEntity,
                                    Map<String, TaxCalUnit> taxCalUnitMap) {
        // A cancel run marks the existing raw data as invalid or to-be-deleted, while a
        // calculation run writes the pushed item values into raw data records.
        if (taxCalContext.isCancelOp()) {
            mergeParamToRawDataForCancel(taxCalContext, taskEntity, taxCalUnitMap);
        } else {
            mergeParamToRawDataForCal(taxCalContext, taskEntity, taxCalUnitMap);
        }
    }

    /**
     * Builds each unit's tax data, one record per tax category, by merging every valid raw data
     * category through the merge algorithm chosen for each item. Supplementary (prepare) data is
     * merged afterwards. Units already failed are skipped, and a merge error fails the whole unit.
     */
    @Override
    public void mergeRawDataToTaxData(TaxCalContext taxCalContext, TaxTaskEntity taskEntity, Map<String, TaxCalUnit> dataMap) {
        // 按规则将多条源数据处理到一条算税数据里
        HRBaseServiceHelper taxDataService = new HRBaseServiceHelper(taxCalContext.getAppId() + "_taxdata");
        // Tax data categories created here get temporary ids -2, -3, and so on. Negative values
        // keep them apart from the positive temporary ids of new raw data (2, 3, ...), because
        // saveTaxAndRawData maps both kinds through one id map.
        AtomicInteger idGen = new AtomicInteger(-1);
        // 用for循环，方便有失败时能直接continue
        nextTaxData:
        for (Map.Entry<String, TaxCalUnit> entry : dataMap.entrySet()) {
            String srcDataKey = entry.getKey();
            TaxCalUnit taxCalUnit = entry.getValue();
            if (taxCalContext.isBizFail(srcDataKey)) {
                continue;
            }
            TaxDataWrapper taxDataWrapper = taxCalUnit.getTaxData();
            // Merging starts from empty items, so item values come only from the sources merged
            // below.
            taxDataWrapper.clearItems();

            Map<String, TaxDataWrapper> srcDataMap = taxCalUnit.getTaxRawDataMap();
            boolean isEmpty = false;
            if (!CollectionUtils.isEmpty(srcDataMap)) {
                for (Map.Entry<String, TaxDataWrapper> srcWrapperEntry : srcDataMap.entrySet()) {
                    TaxDataWrapper srcWrapper = srcWrapperEntry.getValue();
                    taxCalContext.logInfo("mergeRawDataToTaxData " + srcDataKey + "-" + srcWrapperEntry.getKey());
                    // A raw data record whose basic has status E is invalid and contributes
                    // nothing, and the same holds for a single category with status E.
                    if ("E".equals(srcWrapper.getBasicProp("status"))) {
                        taxCalContext.logInfo("mergeRawDataToTaxData skip " + srcDataKey + "-" + srcWrapperEntry.getKey());
                        continue;
                    }
                    Map<Long, DynamicObject> srcCategoryData = srcWrapper.getCategoryData();
                    for (Map.Entry<Long, DynamicObject> srcCatEntry : srcCategoryData.entrySet()) {
                        Long taxCategoryId = srcCatEntry.getKey();
                        DynamicObject srcCategory = srcCatEntry.getValue();
                        taxCalContext.logInfo("mergeRawDataToTaxData " + srcDataKey + "-" + srcWrapperEntry.getKey() + ":" + taxCategoryId);
                        if ("E".equals(srcCategory.getString("status"))) {
                            taxCalContext.logInfo("mergeRawDataToTaxData skip " + srcDataKey + "-" + srcWrapperEntry.getKey() + ":" + taxCategoryId);
                            continue;
                        }
                        DynamicObject dataCategory = taxDataWrapper.getCategory(taxCategoryId);
                        // The "TF" extra parameter is only passed through to packageTaxData; the
                        // base implementation does not read it, so subclasses can use it for extra
                        // fields.
                        Map<String, Object> taxFile = (Map<String, Object>) taxCalUnit.getExtraParam("TF");
                        // A category seen for the first time gets a new record filled by
                        // packageTaxData. An existing record that had been invalidated (E) only
                        // has its tax unit refreshed here, and in both cases the record is set
                        // back to valid (C) below.
                        if (dataCategory == null) {
                            dataCategory = taxDataService.generateEmptyDynamicObject();
                            // 临时负数id，保存时再替换为正式id
                            dataCategory.set("id", idGen.decrementAndGet());
                            dataCategory.set("taxCategory", srcCategory.get("taxCategory"));
                            dataCategory.set("taxdatabasic", taxDataWrapper.getBasicData());
                            packageTaxData(taxCalContext, dataCategory, srcCategory, taskEntity, taxDataWrapper, taxFile);
                            taxDataWrapper.addCategoryData(dataCategory);
                        } else if ("E".equals(dataCategory.getString("status"))) {
                            dataCategory.set("taxunit", taxCalUnit.getTaxUnitId());
                        }
                        dataCategory.set("taxfile", taxDataWrapper.getBasicProp("taxfile"));
                        dataCategory.set("status", "C");
                        // The raw category now points at its tax data record, possibly through a
                        // negative temporary id. That id is swapped for the real one when the raw
                        // record is saved.
                        srcCategory.set("taxdata", dataCategory.get("id"));
                        // If any item fails to merge, the unit is failed and the loop jumps to the
                        // next unit. Items and categories merged before the error stay in memory,
                        // and the remaining sources of this unit are not processed.
                        BaseResult<?> res = doMergeRawDataToTaxData(taxCalContext, taskEntity, taxDataWrapper, srcCategory, taxCategoryId, false);
                        if (!res.isSuccess()) {
                            // 合并数据算法错误
                            taxCalContext.doBizFailByDataKey(srcDataKey, CalFailTypeEnum.CAL_FORMULA_FAIL, res.getMessage());
                            continue nextTaxData;
                        }
                    }
                    // 引用操作记录更改下
                    taxDataWrapper.setBasicProp("refoprecord", taxCalContext.getFixParam("referOpId"));
                }
            } else {
                // A unit with no raw data at all must not keep tax data, which the next block
                // handles.
                isEmpty = true;
            }
            // 处理补登数据
            Map<Long, DynamicObject> categoryData = taxDataWrapper.getCategoryData();
            // When no raw data exists, every existing tax data category is invalidated and prepare
            // data is not merged. Otherwise, each category that has prepare data is merged with
            // isPrepare true, so items of the from-tax calculation type are included too. The
            // first failure fails the unit and stops this loop.
            if (!CollectionUtils.isEmpty(categoryData)) {
                if (isEmpty) {
                    for (Map.Entry<Long, DynamicObject> objectEntry : categoryData.entrySet()) {
                        objectEntry.getValue().set("status", "E");
                    }
                    continue;
                }
                for (Map.Entry<Long, DynamicObject> objectEntry : categoryData.entrySet()) {
                    // 对种或者项目进行更新
                    // 补登数据的项目所属种类一定是算税数据的项目所属种类
                    Long catId = objectEntry.getKey();
                    DynamicObject prepareData = taxCalUnit.getPrepareData(catId);
                    if (prepareData == null) {
                        continue;
                    }
                    BaseResult<?> res = doMergeRawDataToTaxData(taxCalContext, taskEntity, taxDataWrapper, prepareData, catId, true);
                    if (!res.isSuccess()) {
                        // 合并数据算法错误
                        taxCalContext.doBizFailByDataKey(srcDataKey, CalFailTypeEnum.CAL_FORMULA_FAIL, res.getMessage());
                        break;
                    }

                    // 引用操作记录更改下
                    taxDataWrapper.setBasicProp("refoprecord", taxCalContext.getFixParam("referOpId"));
                }
            }
        }
    }

    /**
     * Merges every entry row of one source category into the matching items of the tax data. It
     * returns the first failed result, either from choosing the algorithm or from the merge
     * itself, and rows merged before that failure stay applied. An empty entry list or all rows
     * skipped gives success with null data.
     */
    private BaseResult<?> doMergeRawDataToTaxData(TaxCalContext taxCalContext, TaxTaskEntity taskEntity,
                                                  TaxDataWrapper taxDataWrapper, DynamicObject srcCategory,
                                                  Long taxCategoryId, boolean isPrepare) {
        DynamicObjectCollection srcDataEntry = srcCategory.getDynamicObjectCollection("entryentity");
        for (DynamicObject srcItem : srcDataEntry) {
            long itemId = srcItem.getLong("taxitem.id");
            // The item reference may hold only a raw id instead of a loaded object, in which case
            // "taxitem.id" reads 0 and the value itself is converted.
            if (itemId == 0L) {
                itemId = BaseDataConverter.convert(srcItem.get("taxitem"), Long.class);
            }
            TaxItemEntity taxItemEntity = taskEntity.getTaxItem(itemId);
            if (taxItemEntity == null) {
                // 正常情况不会空
                taxCalContext.logInfo("taxItemEntity is null when doMergeRawDataToTaxData");
                continue;
            }
            // For normal source data, items that CalTaxTypeEnum.fromTaxById flags by their
            // calculation-type id are not merged; only prepare data merges them.
            if (!isPrepare && CalTaxTypeEnum.fromTaxById(taxItemEntity.getCaltaxtypeId())) {
                continue;
            }
            // The parameter map is shared by algorithm selection, parameter generation and the
            // merge call for this one row, so values set by an earlier stage are visible to later
            // ones.
            HashMap<String, Object> param = new HashMap<>(16);
            // 校验/确认合并策略
            BaseResult<MergeAlgorithm> algorithm = MergeAlgorithm.genMergeAlgorithm(taskEntity,
                    srcItem.getString("datadirect"), taxCategoryId, itemId, param);
            if (algorithm.isSuccess()) {
                DynamicObject taxItem = taxDataWrapper.getOrAddItem(itemId, taxCategoryId);
                MergeAlgorithm mergeAlgorithm = algorithm.getData();
                // 生成算法参数
                mergeAlgorithm.genParams(taxItem, srcItem, param, TaxDataMergeAlgorithmParamInitializer.INSTANCE);
                BaseResult<DynamicObject> merge = mergeAlgorithm.merge(taxItem, srcItem, param);
                if (!merge.isSuccess()) {
                    return merge;
                }
            } else {
                return algorithm;
            }
        }
        return BaseResult.success(null);
    }

    /**
     * Writes calculated tax data back onto the source categories through the LOCAL_CAL_SPLIT
     * algorithm handler. It works only on the batch's successful units. The handler gets every tax
     * data category, plus a map from tax data id to the source categories that point at it.
     * Failures move units from success to fail in the batch.
     */
    @Override
    public void splitTaxDataToSrc(TaxCalContext taxCalContext, TaxTaskEntity taskEntity, BatchResult<TaxCalUnit> batchResult) {
        List<TaxCalUnit> taxCalUnitList = batchResult.getSuccessResult();
        if (CollectionUtils.isEmpty(taxCalUnitList)) {
            return;
        }
        // 算税数据包装
        List<TaxDataDynObjWrapper> taxDataDynWrappers = new ArrayList<>(taxCalUnitList.size());
        // 回写的分组结果，key 为算税数据ID, value 为需要回写的源数据种类记录
        Map<Long, List<TaxDataDynObjWrapper>> srcDataDynWrapperMap = new HashMap<>(taxDataDynWrappers.size());
        // Lets a failed tax data record reported by the handler be traced back to the unit that
        // owns it.
        Map<Long, TaxCalUnit> taxDataRelGroupMap = new HashMap<>(taxCalUnitList.size());
        for (TaxCalUnit taxCalUnit : taxCalUnitList) {
            TaxDataWrapper taxDataWrapper = taxCalUnit.getTaxData();
            // 算稅數據
            Map<Long, DynamicObject> categoryData = taxDataWrapper.getCategoryData();
            for (Map.Entry<Long, DynamicObject> taxDataEntry : categoryData.entrySet()) {
                DynamicObject taxData = taxDataEntry.getValue();
                taxDataDynWrappers.add(new TaxDataDynObjWrapper(taxData));
                taxDataRelGroupMap.put(taxData.getLong("id"), taxCalUnit);
            }

            // 源数据状态设置下
            Map<String, TaxDataWrapper> srcDataWrapperMap = taxCalUnit.getTaxRawDataMap();
            // 源数据，做下分组便于查询
            for (Map.Entry<String, TaxDataWrapper> srcDataWrapperEntry : srcDataWrapperMap.entrySet()) {
                TaxDataWrapper srcDataWrapper = srcDataWrapperEntry.getValue();
                Object srcStatus = srcDataWrapper.getBasicProp("srcstatus");
                // 源数据
                Map<Long, DynamicObject> categorySrcData = srcDataWrapper.getCategoryData();
                for (Map.Entry<Long, DynamicObject> srcDataEntry : categorySrcData.entrySet()) {
                    DynamicObject srcData = srcDataEntry.getValue();
                    Long taxDataId = srcData.getLong("taxdata");
                    // 源数据状态设置一下方便回写目标数据
                    srcData.set("taxdatabasic.srcstatus", srcStatus);
                    // Source categories are grouped by the tax data id they reference; several raw
                    // records of one unit that point at the same tax data category share one list.
                    List<TaxDataDynObjWrapper> srcDataList = srcDataDynWrapperMap.computeIfAbsent(taxDataId,
                            k -> new ArrayList<>(srcDataWrapperMap.size()));
                    srcDataList.add(new TaxDataDynObjWrapper(srcData));
                }
            }
        }
        // If no source category references any tax data there is nothing to split back, and the
        // handler is not created.
        if (CollectionUtils.isEmpty(srcDataDynWrapperMap)) {
            return;
        }
        BaseResult<AlgoHandler> algoHandlerResult = AlgoHandler.genAlgoHandler(AlgoHandlerEnum.LOCAL_CAL_SPLIT.getAlgoCode());
        if (!algoHandlerResult.isSuccess()) {
            // If the handler cannot be created, every successful unit in the batch becomes failed
            // with the handler's message.
            batchResult.successToFail(algoHandlerResult.getMessage(), true);
            return;
        }
        // The handler receives the task under the base handler's key and the whole calculation
        // context under the split handler's batch key.
        Map<String, Object> param = new HashMap<>(2);
        param.put(TaxDataBaseAlgoHandler.PARA_TAXTASK, taskEntity);
        param.put(LocalCalSplitAlgoHandler.PARA_DATA_BATCH, taxCalContext);
        try {
            BatchResult<DynamicObject> algoResult = algoHandlerResult.getData().handleData(taxDataDynWrappers, srcDataDynWrapperMap, param);
            // A successful overall result may still carry individual failures. Each one is mapped
            // by tax data id to its unit, and only that unit is moved to fail.
            if (algoResult.isSuccess()) {
                // 可能部分成功的情况
                List<ResultItem<DynamicObject>> failResultOriginals = algoResult.getFailResultOriginal();
                if (!CollectionUtils.isEmpty(failResultOriginals)) {
                    for (ResultItem<DynamicObject> failResultOriginal : failResultOriginals) {
                        Long taxDataId = failResultOriginal.getData().getLong("id");
                        batchResult.successItemToFail(taxDataRelGroupMap.get(taxDataId), failResultOriginal.getMessage());
                    }
                }
            } else {
                batchResult.successToFail(algoResult.getMessage(), true);
            }
        } catch (Exception e) {
            // 回写失败
            batchResult.successToFail(e.getMessage(), true);
        }
    }

    /**
     * Sets calculation and business statuses on each unit's tax data basic and on its own raw
     * data, meaning the raw record stored under the unit's own source key. Units without that raw
     * record only get srcrefnum updated.
     */
    @Override
    public void initOpRecord(TaxCalContext taxCalContext, TaxTaskEntity taskEntity, Map<String, TaxCalUnit> dataMap) {
        // 记录算税源数据、算税数据的操作记录
        for (Map.Entry<String, TaxCalUnit> entity : dataMap.entrySet()) {
            TaxCalUnit calUnit = entity.getValue();
            String dataKey = entity.getKey();
            TaxDataWrapper taxData = calUnit.getTaxData();
            DynamicObject basicData = taxData.getBasicData();
            Map<Long, DynamicObject> dataCat = taxData.getCategoryData();
            TaxDataWrapper srcData = calUnit.getRawData(dataKey);
            if (srcData != null) {
                DynamicObject rawBasicData = srcData.getBasicData();
                Map<Long, DynamicObject> srcCat = srcData.getCategoryData();
                if (!taxCalContext.isBizFail(dataKey)) {
                    // On success both basics get calstatus 1 and the same calculation date. The
                    // tax data basic's calculation count is increased, and so is that of every raw
                    // basic of the unit whose status is not E.
                    basicData.set("calstatus", "1");
                    rawBasicData.set("calstatus", "1");
                    Date date = new Date();
                    basicData.set("caldate", date);
                    rawBasicData.set("caldate", date);
                    basicData.set("caltimes", basicData.getInt("caltimes") + 1);
                    for (Map.Entry<String, TaxDataWrapper> wrapperEntry : calUnit.getTaxRawDataMap().entrySet()) {
                        DynamicObject rawDataBasic = wrapperEntry.getValue().getBasicData();
                        if (rawDataBasic != null && !("E".equals(rawDataBasic.getString("status")))) {
                            rawDataBasic.set("caltimes", rawDataBasic.getInt("caltimes") + 1);
                        }
                    }

                    // A local-calculation task marks the source as received and stamps the receive
                    // time; any other task type marks it as pushed.
                    if (TaxTaskTypeEnum.LOCAL_CAL.getCode().equals(taskEntity.getTaxTaskType())) {
                        rawBasicData.set("srcstatus", SrcStatusEnum.RECEIVED.getCode());
                        rawBasicData.set("caltaskgetdate", date);
                    } else {
                        rawBasicData.set("srcstatus", SrcStatusEnum.PUSHED.getCode());
                    }
                    // Raw categories always get their success statuses. Tax data categories get
                    // them only for local calculation, because only there does this service own
                    // the tax data's business status.
                    this.initSuccessStatus(taxCalContext, srcData, srcCat, taskEntity, true);
                    if (TaxTaskTypeEnum.LOCAL_CAL.getCode().equals(taskEntity.getTaxTaskType())) {
                        this.initSuccessStatus(taxCalContext, taxData, dataCat, taskEntity, false);
                    }
                } else {
                    // 报错了不可以直接变成 取消 了， 应该保持
                    if (TaxTaskTypeEnum.LOCAL_CAL.getCode().equals(taskEntity.getTaxTaskType())) {
                        // For a failed unit only local calculation rolls the statuses back; for
                        // other task types the failed unit's statuses are not changed here.
                        this.markSrcStatusWhenFail(basicData, rawBasicData, srcCat, dataCat);
                    }
                }
            }
            // Always written, whether the unit failed or not; isFileVersionUnlock later reads this
            // value to decide whether the basic is still locked by calculations.
            basicData.set("srcrefnum", calUnit.srcRefNum());
        }
    }

    /**
     * Saves tax, raw and accumulator data inside one required transaction. Any exception,
     * including a cancel request detected after saving, marks the transaction for rollback. The
     * caller then gets a generic save-failed business exception, and the cause appears only in the
     * log.
     */
    @Override
    public void saveTaxCalData(TaxCalContext taxCalContext, TaxTaskEntity taskEntity, Map<String, TaxCalUnit> dataMap) {
        // 算税数据保存
        TXHandle required = TX.required();
        try {
            saveTaxAndRawData(taxCalContext, taskEntity, dataMap);
            // 累计数据保存
            saveAccData(taxCalContext, taskEntity, dataMap);
            if (taxCalContext.isTerminated()) {
                // 阻断回滚
                throw new KDBizException("operation canceled");
            }
        } catch (Exception e) {
            // 回滚！
            required.markRollback();
            LOGGER.error("By Robin saveTaxCalData error", e);
            throw new KDBizException(ResManager.loadKDString("个税计算数据保存失败。",
                    "BaseSitAppServiceImpl_10", "sit-sitcs-business"));
        } finally {
            // Closing in finally ends the transaction handle on both paths; the rollback mark set
            // in catch decides the outcome.
            required.close();
        }
    }

    /**
     * Loads raw data basics for the given source keys. It skips invalid (E) records and records
     * not linked to a numbered task, and keeps only the context's tax period when one is set. The
     * result is a new mutable list.
     */
    @Override
    public List<DynamicObject> queryTaxRawDataBasicBySrcDataKey(TaxCalContext taxCalContext, List<String> srcDataKeys) {
        PropertiesQueryInfo rawDataBasicInfo = new PropertiesQueryInfo(appId + "_taxrawdatabasic");
        // 查询出非作废的源数据
        List<QFilter> filters = Lists.newArrayList(
                new QFilter("rawdatakey", "in", srcDataKeys),
                new QFilter("status", "!=", "E")
        );
        // 只查询已关联个税任务的源数据
        filters.add(new QFilter("taxtask.number", "is not null", null));
        if (taxCalContext.getTaxPeriod() != null) {
            filters.add(new QFilter("yearmonth", "=", taxCalContext.getTaxPeriod().yearMonth()));
        }
        DynamicObject[] taxRawDataBasic = SitDataServiceHelper.commonQuery(rawDataBasicInfo, filters.toArray(new QFilter[0]), "");
        return Lists.newArrayList(taxRawDataBasic);
    }

    /**
     * Reloads the task rows for every task id cached in the context and re-initialises each task
     * entity from its row. The entity's item map then points at the context's shared item entities
     * instead of newly loaded ones. An empty cache returns without querying.
     */
    @Override
    public void recoveryFromCache(TaxCalContext taxCalContext) {
        // 重新加载个税计算上下文中的个税任务数据
        Map<Long, TaxTaskEntity> taskEntityMap = taxCalContext.getTaskEntityMap();
        if (CollectionUtils.isEmpty(taskEntityMap)) {
            return;
        }
        QFilter idFilter = new QFilter("id", "in", taskEntityMap.keySet());
        String taskEntityName = this.appId + "_taxtask";
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(taskEntityName);
        // The same property selection as in updateTaskRefNum: multilingual text is left out, and
        // the unit, category and item detail entries are loaded with the listed fields.
        PropertiesQueryInfo propertiesQueryInfo = new PropertiesQueryInfo(taskEntityName).ignoreProp(new String[]{"multilanguagetext"})
                .addSubProp("taxtaskunitentry", new String[]{"taxunit", "declarestatus",
                        "taxfilenum", "taxdatanum"})
                .subProp("taxtaskcatgentry", new String[]{"taxcategory", "taxdatanum",
                        "calrule", "calrulebo", "taxdatanum"})
                .subProp("taxtaskitemdetail", new String[]{"taxitem", "splitalgo"});
        String taskFields = SitDataServiceHelper.toQueryProperties(propertiesQueryInfo, SitDataServiceHelper.DEFAULT_FILTER);
        // 当前税目不变，直接从个税计算上下文中获取即可
        Map<Long, TaxItemEntity> itemEntityMap = taxCalContext.getItemEntityMap();
        DynamicObject[] objects = serviceHelper.query(taskFields, new QFilter[]{idFilter});
        for (DynamicObject object : objects) {
            long id = object.getLong("id");
            // The query filters on the map's own keys, so each returned row has a cached entity.
            TaxTaskEntity taskEntity = taskEntityMap.get(id);
            taskEntity.initRunTimeObj(4);
            taskEntity.taxTask(object);
            Map<Long, TaxItemEntity> taxItemMap = taskEntity.getTaxItemMap();
            if (taxItemMap != null) {
                for (Map.Entry<Long, TaxItemEntity> entry : taxItemMap.entrySet()) {
                    // Items are replaced by key from the context map; an item id the context does
                    // not hold becomes null in the task's map.
                    entry.setValue(itemEntityMap.get(entry.getKey()));
                }
            }
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void assembleCalFormula(TaxCalContext taxCalContext) {
        // 所有子类根据需要时进行重写，当前现在代码默认进行累计结果的查询
        sitBsService.queryAccumulators(taxCalContext);
    }

    /**
     * Copies accumulator totals from the formula run onto the result records and current values
     * onto the detail records, matched by unique code. Codes without a result record are skipped,
     * and their detail record is then left untouched as well.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void mergeResultToAcc(Map<String, AddSumVO> addSumMap, Map<String, DynamicObject> accResultMap,
                                 Map<String, DynamicObject> accDetailMap) {
        for (Map.Entry<String, AddSumVO> addSumVOEntry : addSumMap.entrySet()) {
            String accUniqueCode = addSumVOEntry.getKey();
            AddSumVO addSumVO = addSumVOEntry.getValue();
            DynamicObject accResult = accResultMap.get(accUniqueCode);
            // Logged before the null check, so values are traced even for codes that are skipped.
            LOGGER.info("mergeResultToAcc start logAddSumResult : UniqueCode = " + addSumVO.getUniqueCode()
                    + ",OriginalValue= " + addSumVO.getOriginalValue() + ",CurrentCalValue= " + addSumVO.getCurrentCalValue() + ",TotalValue= " + addSumVO.getTotalValue());
            if (accResult == null) {
                continue;
            }
            // 累计数据更新TotalValue
            accResult.set("resultvalue", addSumVO.getTotalValue());
            DynamicObject accDetail = accDetailMap.get(accUniqueCode);
            if (accDetail == null) {
                continue;
            }
            // accdetail需要设置当前值
            accDetail.set("currentvalue", addSumVO.getCurrentCalValue());
        }
    }

    /**
     * Writes formula results into the unit's tax data items of one category. The item id is taken
     * from the value part of the bizCode pair that TaxCalItemUniCodeResolver resolves from each
     * result key.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void mergeResultToTaxData(TaxCalContext taxCalContext, Map<String, CalResultVO> sumResultMap,
                                     TaxDataWrapper taxData, Long catId) {
        for (Map.Entry<String, CalResultVO> entry : sumResultMap.entrySet()) {
            Pair<String, String> bizCode = TaxCalItemUniCodeResolver.bizCode(entry.getKey());
            Long itemId = BaseDataConverter.convert(bizCode.getValue(), Long.class);
            DynamicObject item = taxData.getOrAddItem(itemId, catId);
            // 不确定错误code 是如何返回，先还是进行一下非空校验
            if (item == null) {
                continue;
            }
            Object resultValue = entry.getValue().getCalResultValue();

            // 回写结果值
            TaxItemEntity taxItem = taxCalContext.getItemEntityMap().get(itemId);
            // The item entity must be present in the context's item map. Decimal items are rounded
            // with the item's own rounding mode and scale, so with scale 2 a result such as 12.345
            // is cut to two decimals by that mode. All other types are stored as strings.
            if (SitDataTypeEnum.isDecimal(taxItem.getDatatypeId())) {
                String dataRound = DataRoundEnum.nameById(taxItem.getDataRoundId());
                int scale = taxItem.getDataPrecisionScale();
                resultValue = BaseDataRoundHandler.handle(BaseDataConverter.convert(resultValue, BigDecimal.class), dataRound, scale);
            } else {
                resultValue = BaseDataConverter.toString(resultValue);
            }
            CalResultVO calResult = entry.getValue();
            // 回写结果值
            LOGGER.info("mergeResultToTaxData start logCalResult : UniqueCode = " + calResult.getUniqueCode()
                    + ",CalResultValue= " + calResult.getCalResultValue() + ",dataRound= " + DataRoundEnum.nameById(taxItem.getDataRoundId())
                    + ",scale= " + taxItem.getDataPrecisionScale());
            item.set("calvalue", resultValue);
        }
    }

    /**
     * Checks each unit's tax file against its latest declared record and drops the units that
     * fail. Cancel runs are skipped, because cancelling does not depend on the file state.
     */
    @Override
    public void validateFileInfo(TaxCalContext taxCalContext, TaxTaskEntity taskEntity, Map<String, TaxCalUnit> result) {
        // 排除掉取消算稅的情况
        if (taxCalContext.isCancelOp()) {
            return;
        }
        // 汇总所有档案 id
        Set<Long> taxFileBoIds = Sets.newHashSetWithExpectedSize(result.size());
        for (Map.Entry<String, TaxCalUnit> entry : result.entrySet()) {
            taxFileBoIds.add(entry.getValue().getTaxFileId());
        }
        // 查询各档案最新的申报记录
        Map<Long, DynamicObject> declareRecords = findLatestDeclareRecords(taxFileBoIds);
        // 需要将被移除的档案信息从 result 中剔除，所以这里不使用 for-each 循环
        Iterator<Map.Entry<String, TaxCalUnit>> iterator = result.entrySet().iterator();
        // The explicit iterator allows removal while walking the map; removing through the map
        // itself during a for-each would throw ConcurrentModificationException.
        while (iterator.hasNext()) {
            Map.Entry<String, TaxCalUnit> next = iterator.next();
            // 对每个档案的信息进行校验
            doValidateFileInfo(taxCalContext, taskEntity, next.getValue(), declareRecords.get(next.getValue().getTaxFileId()));
            // 如果校验失败，将会记录相关校验结果，对于会明确计算失败的错误信息，将直接从 result 中移除
            if (taxCalContext.isBizFail(next.getKey())) {
                iterator.remove();
            }
        }
    }

    /**
     * Drops every unit whose existing tax data has already been reported, using the same iterator
     * pattern as validateFileInfo.
     */
    @Override
    public void validateDataInfo(TaxCalContext taxCalContext, TaxTaskEntity taskEntity, Map<String, TaxCalUnit> result) {
        Iterator<Map.Entry<String, TaxCalUnit>> iterator = result.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, TaxCalUnit> next = iterator.next();
            // 对每个档案的信息进行校验
            doValidateDataInfo(taxCalContext, taskEntity, next.getValue());
            if (taxCalContext.isBizFail(next.getKey())) {
                iterator.remove();
            }
        }
    }

    /**
     * Recomputes the counters of each local-calculation task in the context. These are the data
     * count per tax category, the number of files per tax unit, the person count and the
     * has-records flag, counted from valid, calculated tax data of the context's year-month. The
     * loaded task rows are then saved. Other task types are loaded but keep their counters.
     */
    @Override
    public void updateTaskRefNum(TaxCalContext taxCalContext) {
        Set<Long> taxTaskIds = taxCalContext.dataKeyOfTaskMap().keySet();
        Set<Long> filterTaskIds = Sets.newHashSetWithExpectedSize(taxTaskIds.size());
        // 查询所有待更新的税务任务
        String taskEntityName = this.appId + "_taxtask";
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(taskEntityName);
        PropertiesQueryInfo propertiesQueryInfo = new PropertiesQueryInfo(taskEntityName).ignoreProp(new String[]{"multilanguagetext"})
                .addSubProp("taxtaskunitentry", new String[]{"taxunit", "declarestatus",
                        "taxfilenum", "taxdatanum"})
                .subProp("taxtaskcatgentry", new String[]{"taxcategory", "taxdatanum",
                        "calrule", "calrulebo", "taxdatanum"})
                .subProp("taxtaskitemdetail", new String[]{"taxitem", "splitalgo"});
        String taskFields = SitDataServiceHelper.toQueryProperties(propertiesQueryInfo,
                SitDataServiceHelper.DEFAULT_FILTER);
        QFilter idFilter = new QFilter("id", "in", taxTaskIds);
        DynamicObject[] objects = serviceHelper.query(taskFields, new QFilter[]{idFilter});
        if (ArrayUtils.isEmpty(objects)) {
            return;
        }
        for (DynamicObject taskObj : objects) {
            long taxTaskId = taskObj.getLong("id");
            TaxTaskEntity task = taxCalContext.getTaskById(taxTaskId);
            if (task != null) {
                // 本地算稅要清空个税人数
                if (TaxTaskTypeEnum.LOCAL_CAL.getCode().equals(task.getTaxTaskType())) {
                    // The task entity is given the freshly loaded row, so counts written through
                    // task.taxCatObj and task.taxUnitObj below can land on the rows saved at the
                    // end. Counters start from zero because the totals below are added up.
                    task.taxTask(taskObj);
                    filterTaskIds.add(taxTaskId);
                    taskObj.set("taxpersoncount", 0);
                    taskObj.set("isexisttaxrecord", Boolean.FALSE);

                    DynamicObjectCollection taxTaskCatEntry = taskObj.getDynamicObjectCollection("taxtaskcatgentry");
                    for (DynamicObject cat : taxTaskCatEntry) {
                        cat.set("taxdatanum", 0);
                    }

                    DynamicObjectCollection taxTaskUnitEntry = taskObj.getDynamicObjectCollection("taxtaskunitentry");
                    for (DynamicObject unit : taxTaskUnitEntry) {
                        unit.set("taxfilenum", 0);
                    }
                }
            }
        }
        QFilter[] filters = new QFilter[]{
                new QFilter("taxtask", "in", filterTaskIds)
                , new QFilter("yearmonth", "=", taxCalContext.yearMonth())
                , new QFilter("status", "!=", "E")
                , new QFilter("taxdatabasic.calstatus", "=", YesOrNoEnum.YES.getCode())
        };
        // The class name serves as the algorithm key that DataSet queries require.
        String algoKey = this.getClass().getName();
        String taxDataEntity = this.appId + "_taxdata";
        // Rows are counted per task and category without removing duplicates, so three tax data
        // rows (file 1 in category A, file 1 in B, file 2 in A) give A=2 and B=1.
        DataSet copy4Cat = QueryServiceHelper.queryDataSet(algoKey, taxDataEntity, "taxtask.id,taxcategory.id,taxfile.id", filters, "");
        DataSet taskCount = copy4Cat.groupBy(new String[]{"taxtask.id", "taxcategory.id"}).count("num").finish();
        for (Row row : taskCount) {
            Long catId = row.getLong("taxcategory.id");
            Long taxTaskId = row.getLong("taxtask.id");
            Integer num = row.getInteger("num");
            TaxTaskEntity task = taxCalContext.getTaskById(taxTaskId);
            if (task == null) {
                continue;
            }
            DynamicObject cat = task.taxCatObj(catId);
            if (cat != null) {
                cat.set("taxdatanum", num);
            }
        }
        // DataSets hold query resources, so both are closed once iterated.
        taskCount.close();
        copy4Cat.close();
        DataSet copy4TaxUnit = QueryServiceHelper.queryDataSet(algoKey, taxDataEntity, "taxtask.id,taxfile.taxunit.id,taxfile.id", filters, "");
        // Distinct on task, tax unit and file first, so a file with tax data in several categories
        // is counted once per unit. In the example above the unit gets 2 files and the task's
        // person count grows by 2.
        DataSet unitCount = copy4TaxUnit.distinct().groupBy(new String[]{"taxtask.id", "taxfile.taxunit.id"}).count("num").finish();
        for (Row row : unitCount) {
            Long unitId = row.getLong("taxfile.taxunit.id");
            Long taxTaskId = row.getLong("taxtask.id");
            Integer num = row.getInteger("num");
            TaxTaskEntity task = taxCalContext.getTaskById(taxTaskId);
            if (task == null) {
                continue;
            }
            DynamicObject taskObj = task.taxTask();
            // Person counts from all units of a task add up onto the value reset to 0 above, and
            // the flag is true once any unit has at least one file.
            int taxPersonCount = taskObj.getInt("taxPersonCount") + num;
            taskObj.set("taxPersonCount", taxPersonCount);
            taskObj.set("isexisttaxrecord", taxPersonCount > 0);
            DynamicObject unit = task.taxUnitObj(unitId);
            if (unit != null) {
                unit.set("taxfilenum", row.getInteger("num"));
            }
        }
        unitCount.close();
        copy4TaxUnit.close();
        serviceHelper.save(objects);
    }

    /**
     * Returns, per file boid, the tax data basic referenced by that file's newest declared record.
     * Ordering by modify time descending and keeping only the first record per file leaves the
     * newest one: for records modified at t2 and t1 (t2 later), t2's basic wins.
     */
    private Map<Long, DynamicObject> findLatestDeclareRecords(Set<Long> taxFileBoIds) {
        Map<Long, DynamicObject> declareRecords = Maps.newHashMapWithExpectedSize(taxFileBoIds.size());
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(this.appId + "_persondeclarerecord");
        QFilter statusFilter = new QFilter("declarestatus", "=", YesOrNoEnum.YES.getCode());
        QFilter fileFilter = new QFilter("taxfile.boid", "in", taxFileBoIds);
        DynamicObject[] query = serviceHelper.query("id,taxfile,taxdatabasicid", new QFilter[]{statusFilter, fileFilter}, "modifytime desc");
        for (DynamicObject object : query) {
            // 按修改时间倒序，只保留每个档案的最新记录
            declareRecords.putIfAbsent(object.getLong("taxfile.boid"), object.getDynamicObject("taxdatabasicid"));
        }
        return declareRecords;
    }

    /**
     * Prepares a cancel run. Each unit's current raw data is either invalidated (local
     * calculation) or marked to be deleted (system calculation). A unit is failed if it is not the
     * latest push, if it has no current raw data, or if any of its raw categories is locked.
     */
    private void mergeParamToRawDataForCancel(TaxCalContext taxCalContext, TaxTaskEntity taskEntity,
                                              Map<String, TaxCalUnit> taxCalUnitMap) {
        taxCalContext.logInfo("mergeParamToRawDataForCancel");
        nextEntity:
        for (Map.Entry<String, TaxCalUnit> entry : taxCalUnitMap.entrySet()) {
            String srcDataKey = entry.getKey();
            TaxCalUnit taxCalUnit = entry.getValue();
            // Cancelling must follow push order, so only the latest push of a source may be rolled
            // back. In validate mode the first such error fails the whole request and stops the
            // loop; otherwise only this unit is failed.
            if (!taxCalUnit.isCurrentLatest()) {
                String message = ResManager.loadKDString("未按推送个税顺序进行计算回滚。", "BaseTaxCalTask_2", "sit-sitcs-business");
                taxCalContext.doBizFailByDataKey(srcDataKey, CalFailTypeEnum.ERROR, message);
                if (taxCalContext.isValidate()) {
                    taxCalContext.requestFail(message);
                    break;
                }
                // 移除后续操作
                continue;
            }
            TaxDataWrapper currentRawData = taxCalUnit.currentRawData();
            if (currentRawData == null) {
                // No current raw data means the source was already deleted, which is reported as a
                // repeated delete.
                taxCalContext.doBizFailByDataKey(CalFailTypeEnum.RE_DELETE
                        .of(ResManager.loadKDString("数据已删除，不可重复删除。", "TaxCalCancelHandler_1", "sit-sitcs-business")), srcDataKey);
                continue;
            }
            Map<Long, DynamicObject> categoryData = currentRawData.getCategoryData();
            for (Map.Entry<Long, DynamicObject> catEntry : categoryData.entrySet()) {
                DynamicObject srcCategory = catEntry.getValue();
                // 源数据回调已锁定的数据不允许删除
                if (YesOrNoEnum.isYes(srcCategory.getString("lockoprecord.result"))) {
                    String message = ResManager.loadKDString("源数据已锁定", "BaseSitAppServiceImpl_1", "sit-sitcs-business");
                    taxCalContext.doBizFailByDataKey(srcDataKey, CalFailTypeEnum.RAW_DATA_LOCK, message);
                    if (taxCalContext.isValidate()) {
                        // 直接异常
                        taxCalContext.requestFail(message);
                        break nextEntity;
                    } else {
                        // 继续处理下一条数据
                        continue nextEntity;
                    }
                }
            }
            // Local calculation invalidates the raw basic and every category at once. System
            // calculation only flags the categories as to-be-deleted, so the later status steps
            // decide what happens to them.
            if (taskEntity.isLocalCal()) {
                // 本地算稅只对单据状态重置即可
                currentRawData.getBasicData().set("status", "E");
                categoryData.forEach((k, v) -> v.set("status", "E"));
            } else {
                // 系统算稅需要标记业务状态
                categoryData.forEach((k, v) -> v.set("bizstatus", TaxDataBizStatusEnum.TO_DEL.getCode()));
            }
        }
    }

    /**
     * Writes the pushed item values of each unit into raw data: one basic record and one category
     * record per tax category, holding entry rows per item. Missing records are created with
     * temporary ids. Checks fail a unit when an item is not in the task, when the category is
     * locked or reported, or when the taxpayer type does not match.
     */
    private void mergeParamToRawDataForCal(TaxCalContext taxCalContext, TaxTaskEntity taskEntity,
                                           Map<String, TaxCalUnit> taxCalUnitMap) {
        // New raw records get temporary ids 2, 3, and so on, positive so they cannot clash with
        // the negative ids given to new tax data in mergeRawDataToTaxData.
        AtomicInteger idGen = new AtomicInteger(1);
        boolean currencyNeedConvert = taxCalContext.isNeedRateExchange();
        HRBaseServiceHelper taxRawDataBasicService = new HRBaseServiceHelper(this.appId + "_taxrawdatabasic");
        HRBaseServiceHelper taxRawDataService = new HRBaseServiceHelper(this.appId + "_taxrawdata");
        // 用二级for循环，方便有失败时能直接continue
        nextTaxData:
        for (Map.Entry<String, TaxCalUnit> entry : taxCalUnitMap.entrySet()) {
            String srcDataKey = entry.getKey();
            if (taxCalContext.isBizFail(srcDataKey)) {
                continue;
            }
            TaxCalUnit taxCalUnit = entry.getValue();
            Map<String, Object> srcParam = taxCalUnit.getSrcData();
            // Conversion runs before any entry is written, so the rows below store values already
            // in the tax currency, and originalValue keeps the source-currency amount.
            if (currencyNeedConvert) {
                convertExchangeRate(srcParam, taskEntity, taxCalContext.getRawCurrency().getId());
            }
            TaxDataWrapper srcData = taxCalUnit.getTaxRawDataBasic(srcDataKey);
            DynamicObject rawDataBasic;
            if (srcData == null) {
                rawDataBasic = taxRawDataBasicService.generateEmptyDynamicObject();
                // 设置新的ID值, 有些初始化值也在下面, 先写这里
                rawDataBasic.set("id", idGen.incrementAndGet());
                rawDataBasic.set("rawdatakey", srcDataKey);
                srcData = taxCalUnit.addTaxRawDataBasic(rawDataBasic);
            } else {
                rawDataBasic = srcData.getBasicData();
            }
            // The key is set again for existing basics too, tying the stored record to the key of
            // this push.
            rawDataBasic.set("rawdatakey", srcDataKey);
            // 只在外层处理公共字段, 记录结果会根据内层才能确定
            packageTaxRawDataBasic(rawDataBasic, taxCalUnit, taxCalContext, taskEntity);
            // 设置源数据有效的标识
            srcData.setBasicProp("srcstatus", SrcStatusEnum.PUSHED.getCode());
            // 设置源数据项目
            srcData.clearItems();
            Set<Long> catIds = Sets.newHashSetWithExpectedSize(16);
            @SuppressWarnings("unchecked")
            List<Map<String, Object>> items = (List<Map<String, Object>>) srcParam.get("items");
            if (!CollectionUtils.isEmpty(items)) {
                for (Map<String, Object> item : items) {
                    Long taxCategoryId = (Long) item.get("taxCategoryId");
                    Long taxItemId = (Long) item.get("taxItemId");
                    TaxItemEntity taxItem = taskEntity.getTaxItem(taxItemId);
                    // The item is looked up in the context only to build a readable message. The
                    // message shows the item and category names when known and their ids
                    // otherwise, and the rest of the unit is skipped.
                    if (taxItem == null) {
                        taxItem = taxCalContext.getItemEntityMap().get(taxItemId);
                        TaxCategoryEntity taxCategory = taskEntity.getTaxCategory(taxCategoryId);
                        // 个税项目在个税任务中不存在
                        taxCalContext.doBizFailByDataKey(srcDataKey, CalFailTypeEnum.ITEM_NOT_EXIST,
                                ResManager.loadKDString("个税任务中不存在个税项目{0} - {1}", "BaseSitAppServiceImpl_1",
                                        "sit-sitcs-business", taxItem == null ? taxItemId : LocaleString.fromMap(taxItem.getName()),
                                        taxCategory == null ? taxCategoryId : taxCategory.getNameLocaleString()));
                        continue nextTaxData;
                    }
                    // 要先设置种类信息，便于后续计数
                    if (catIds.add(taxCategoryId)) {
                        // 首次处理当前种类的数据时先做清理
                        srcData.clearCategoryAtFirst(taxCategoryId);
                    }
                    DynamicObject srcCategory = srcData.getCategory(taxCategoryId);
                    if (srcCategory == null) {
                        taxCalContext.logInfo("new data when mergeParamToRawDataForCal");
                        srcCategory = taxRawDataService.generateEmptyDynamicObject();
                        srcCategory.set("id", idGen.incrementAndGet());
                        srcCategory.set("taxdatabasic", srcData.getBasicData());
                        srcCategory.set("taxcategory", taxCategoryId);
                        srcData.addCategoryData(srcCategory);
                    } else {
                        // 本地算税校验是否已锁定
                        if (TaxTaskTypeEnum.LOCAL_CAL.getCode().equals(taskEntity.getTaxTaskType())) {
                            if (YesOrNoEnum.isYes(srcCategory.getString("lockoprecord.result"))) {
                                taxCalContext.logInfo("src data locked mergeParamToRawDataForCal");
                                // 源数据已推送并锁定
                                taxCalContext.doBizFailByDataKey(srcDataKey, CalFailTypeEnum.RAW_DATA_LOCK,
                                        ResManager.loadKDString("源数据已经推送并锁定", "BaseSitAppServiceImpl_1", "sit-sitcs-business"));
                                continue nextTaxData;
                            }
                        } else if (YesOrNoEnum.isYes(srcCategory.getString("reportoprecord.result"))) {
                            // 系统算税已申报
                            taxCalContext.logInfo("src data reported mergeParamToRawDataForCal");
                            // 源数据已推送并标记申报
                            taxCalContext.doBizFailByDataKey(srcDataKey, CalFailTypeEnum.RAW_DATA_LOCK,
                                    ResManager.loadKDString("源数据已经推送并标记申报", "BaseSitAppServiceImpl_8", "sit-sitcs-business"));
                            continue nextTaxData;
                        }
                    }
                    srcCategory.set("taxcategory", taxCategoryId);
                    // 对种更新失败继续下次循环
                    if (!packageTaxRawData(srcCategory, taxCalUnit, taxCalContext, taskEntity, taxCategoryId)) {
                        continue nextTaxData;
                    }
                    // An existing row for the item is reused, so pushing the same item twice in
                    // one push overwrites its values instead of adding a second row.
                    DynamicObject itemObj = srcData.getItem(taxItemId, taxCategoryId);
                    if (itemObj == null) {
                        itemObj = srcCategory.getDynamicObjectCollection("entryentity").addNew();
                        itemObj.set("taxitem", taxItemId);
                    }
                    packageTaxRawDataEntry(itemObj, srcCategory, item, taxItem);
                    srcData.addItem(itemObj, taxCategoryId);
                }
            }
            // 处理没有计算结果的种类
            srcData.getCategoryData().forEach((k, val) -> {
                if (taxCalContext.isValidate()) {
                    // 本地算税校验是否已锁定
                    if (TaxTaskTypeEnum.LOCAL_CAL.getCode().equals(taskEntity.getTaxTaskType())) {
                        if (YesOrNoEnum.isYes(val.getString("lockoprecord.result"))) {
                            taxCalContext.logInfo("src data locked mergeParamToRawDataForCal");

                            // 源数据已推送并锁定
                            taxCalContext.doBizFailByDataKey(srcDataKey, CalFailTypeEnum.RAW_DATA_LOCK,
                                    ResManager.loadKDString("源数据已经推送并锁定", "BaseSitAppServiceImpl_1", "sit-sitcs-business"));
                        }
                    } else if (YesOrNoEnum.isYes(val.getString("reportoprecord.result"))) {
                        // 系统算税已申报
                        taxCalContext.logInfo("src data reported mergeParamToRawDataForCal");
                        // 源数据已推送并标记申报
                        taxCalContext.doBizFailByDataKey(srcDataKey, CalFailTypeEnum.RAW_DATA_LOCK,
                                ResManager.loadKDString("源数据已经推送并标记申报", "BaseSitAppServiceImpl_8", "sit-sitcs-business"));
                    }
                } else if (!catIds.contains(k)) {
                    // 不存在项目的种类，设置为无效
                    val.set("status", "E");
                }
            });
        }
    }

    /**
     * Sorts every record of every unit into new or already-stored lists for the four entities. It
     * replaces all temporary ids of new records with generated ids, then saves basics before the
     * records that reference them. Tax data categories are saved only for units that did not fail,
     * while basics and raw data are saved for all units.
     */
    private void saveTaxAndRawData(TaxCalContext taxCalContext, TaxTaskEntity taskEntity,
                                   Map<String, TaxCalUnit> dataMap) {
        // The factor of four only sizes the lists ahead and does not limit how many categories a
        // unit may have.
        int dataSize = dataMap.size() * 4;
        // 设置值
        List<DynamicObject> newDataBasic = new ArrayList<>(dataMap.size());
        List<DynamicObject> oldDataBasic = new ArrayList<>(dataMap.size());
        List<DynamicObject> newData = new ArrayList<>(dataSize);
        List<DynamicObject> oldData = new ArrayList<>(dataSize);
        List<DynamicObject> newRawBasic = new ArrayList<>(dataMap.size());
        List<DynamicObject> oldRawBasic = new ArrayList<>(dataMap.size());
        List<DynamicObject> newRaw = new ArrayList<>(dataSize);
        List<DynamicObject> oldRaw = new ArrayList<>(dataSize);
        // 收集对象
        for (Map.Entry<String, TaxCalUnit> groupEntry : dataMap.entrySet()) {
            TaxCalUnit calUnit = groupEntry.getValue();
            TaxDataWrapper taxData = calUnit.getTaxData();
            DynamicObject basicData = taxData.getBasicData();
            if (basicData.getDataEntityState().getFromDatabase()) {
                oldDataBasic.add(basicData);
            } else {
                newDataBasic.add(basicData);
            }
            if (!taxCalContext.isBizFail(groupEntry.getKey())) {
                Map<Long, DynamicObject> categoryData = taxData.getCategoryData();
                for (Map.Entry<Long, DynamicObject> dataEntry : categoryData.entrySet()) {
                    DynamicObject data = dataEntry.getValue();
                    if (data.getDataEntityState().getFromDatabase()) {
                        oldData.add(data);
                    } else {
                        newData.add(data);
                    }
                }
            }
            Map<String, TaxDataWrapper> srcDataMap = calUnit.getTaxRawDataMap();
            if (!CollectionUtils.isEmpty(srcDataMap)) {
                for (Map.Entry<String, TaxDataWrapper> srcEntry : srcDataMap.entrySet()) {
                    TaxDataWrapper srcData = srcEntry.getValue();
                    if (srcData == null) {
                        continue;
                    }
                    DynamicObject srcBasic = srcData.getBasicData();
                    if (srcBasic.getDataEntityState().getFromDatabase()) {
                        oldRawBasic.add(srcBasic);
                    } else {
                        newRawBasic.add(srcBasic);
                    }
                    Map<Long, DynamicObject> srcDataCatMap = srcData.getCategoryData();
                    for (Map.Entry<Long, DynamicObject> srcDataCatEntry : srcDataCatMap.entrySet()) {
                        DynamicObject srcDataCat = srcDataCatEntry.getValue();
                        if (srcDataCat.getDataEntityState().getFromDatabase()) {
                            oldRaw.add(srcDataCat);
                        } else {
                            newRaw.add(srcDataCat);
                        }
                    }
                }
            }
        }
        // 设置实体标识
        String entityNameOfBasicData = appId + "_taxdatabasic";
        String entityNameOfData = appId + "_taxdata";
        String entityNameOfBasicRaw = appId + "_taxrawdatabasic";
        String entityNameOfRawData = appId + "_taxrawdata";
        HRBaseServiceHelper dataBasicHelper = new HRBaseServiceHelper(entityNameOfBasicData);
        HRBaseServiceHelper dataHelper = new HRBaseServiceHelper(entityNameOfData);
        HRBaseServiceHelper dataRawBasicHelper = new HRBaseServiceHelper(entityNameOfBasicRaw);
        HRBaseServiceHelper dataRawHelper = new HRBaseServiceHelper(entityNameOfRawData);
        ORM orm = ORM.create();
        // One map from temporary to real id serves all four entities, which is why the temporary
        // ids from the merge steps must not overlap.
        Map<Long, Long> idMapping = new HashMap<>((dataMap.size()) * 8);
        // 生成新的id，设置到所有记录中
        mappingId(orm, idMapping, newDataBasic);
        mappingId(orm, idMapping, newData);
        mappingId(orm, idMapping, newRawBasic);
        mappingId(orm, idMapping, newRaw);
        // 记录保存
        if (!oldDataBasic.isEmpty()) {
            dataBasicHelper.save(oldDataBasic.toArray(new DynamicObject[0]));
        }
        if (!newDataBasic.isEmpty()) {
            dataBasicHelper.save(newDataBasic.toArray(new DynamicObject[0]));
        }
        if (!oldData.isEmpty()) {
            dataHelper.save(oldData.toArray(new DynamicObject[0]));
        }
        if (!newData.isEmpty()) {
            for (DynamicObject data : newData) {
                Object basic = data.get("taxdatabasic");
                // 新的档案信息要重新设置ID
                if (basic instanceof Long) {
                    Long taxDataBasic = idMapping.get(basic);
                    if (taxDataBasic != null) {
                        data.set("taxdatabasic", taxDataBasic);
                    }
                } else {
                    data.set("taxdatabasic", basic);
                }
            }
            dataHelper.save(newData.toArray(new DynamicObject[0]));
        }
        if (!oldRawBasic.isEmpty()) {
            // 填充批次信息
            rawBasicIdToBatch(oldRawBasic, taxCalContext);
            // 保存即可
            dataRawBasicHelper.save(oldRawBasic.toArray(new DynamicObject[0]));
        }
        if (!newRawBasic.isEmpty()) {
            // 填充批次信息
            rawBasicIdToBatch(newRawBasic, taxCalContext);
            dataRawBasicHelper.save(newRawBasic.toArray(new DynamicObject[0]));
        }
        if (!oldRaw.isEmpty()) {
            // 更新实体的外键信息需要改为实际的ID
            for (DynamicObject raw : oldRaw) {
                // Stored raw categories may point at tax data created in this run
                // (mergeRawDataToTaxData set a temporary id), so their taxdata reference is mapped
                // as well.
                Object taxDataId = raw.get("taxdata");
                if (taxDataId instanceof Long) {
                    Long taxData = idMapping.get(taxDataId);
                    if (taxData != null) {
                        raw.set("taxdata", taxData);
                    }
                } else {
                    raw.set("taxdata", taxDataId);
                }
            }
            dataRawHelper.save(oldRaw.toArray(new DynamicObject[0]));
            // 填充批次信息
            rawDataToBatch(oldRaw, taxCalContext, false);
        }
        if (!newRaw.isEmpty()) {
            // 更新实体的外键信息需要改为实际的ID
            for (DynamicObject raw : newRaw) {
                Object taxDataId = raw.get("taxdata");
                if (taxDataId instanceof Long) {
                    Long taxData = idMapping.get(taxDataId);
                    if (taxData != null) {
                        raw.set("taxdata", taxData);
                    }
                } else {
                    raw.set("taxdata", taxDataId);
                }
                Object taxDataBasicId = raw.get("taxdatabasic");
                if (taxDataBasicId instanceof Long) {
                    Long taxDataBasic = idMapping.get(taxDataBasicId);
                    if (taxDataBasic != null) {
                        raw.set("taxdatabasic", taxDataBasic);
                    }
                } else {
                    raw.set("taxdatabasic", taxDataBasicId);
                }
            }
            dataRawHelper.save(newRaw.toArray(new DynamicObject[0]));
            // 填充批次信息
            rawDataToBatch(newRaw, taxCalContext, true);
        }
    }

    /**
     * Saves accumulator results and details collected during the formula run. The unit's extra
     * parameters hold per category the AddSumVO values by unique code ("AC"), plus the result and
     * detail records by unique code ("AC_RESULT", "AC_DETAIL"). New records get ids and creator
     * fields; details are linked to their result and to the tax data record.
     */
    private void saveAccData(TaxCalContext taxCalContext, TaxTaskEntity taskEntity, Map<String, TaxCalUnit> dataMap) {
        List<DynamicObject> newAccResults = new ArrayList<>(dataMap.size());
        List<DynamicObject> oldAccResults = new ArrayList<>(dataMap.size());
        // 累计数据明细要知道自己是哪个累计结果明细，分组处理。
        List<DynamicObject> newAccDetails = new ArrayList<>(dataMap.size());
        List<DynamicObject> oldAccDetails = new ArrayList<>(dataMap.size());
        Map<DynamicObject, DynamicObject> detailAndResultMap = new HashMap<>(dataMap.size());
        long currUserId = RequestContext.get().getCurrUserId();
        Date date = new Date();
        String resultCode = null;
        String detailCode = null;
        // 按计算单元进行循环
        for (Map.Entry<String, TaxCalUnit> taxDataSrcGroupEntry : dataMap.entrySet()) {
            TaxCalUnit taxCalUnit = taxDataSrcGroupEntry.getValue();
            // 提取出通过组件计算后获取到的累计
            Map<Long, Map<String, AddSumVO>> cateAddSumVOMap = (Map<Long, Map<String, AddSumVO>>) taxCalUnit.getExtraParam("AC");
            // 累计结果主表和细表获取
            Map<String, DynamicObject> accResultMap = (Map<String, DynamicObject>) taxCalUnit.getExtraParam("AC_RESULT");
            Map<String, DynamicObject> accDetailMap = (Map<String, DynamicObject>) taxCalUnit.getExtraParam("AC_DETAIL");
            // 算税数据进行循环
            TaxDataWrapper taxDataWrapper = taxCalUnit.getTaxData();
            if (CollectionUtils.isEmpty(cateAddSumVOMap)) {
                continue;
            }
            for (Map.Entry<Long, Map<String, AddSumVO>> cateAddSumVOEntry : cateAddSumVOMap.entrySet()) {
                DynamicObject taxData = taxDataWrapper.getCategory(cateAddSumVOEntry.getKey());
                if (taxData == null) {
                    continue;
                }
                // 累计数据明细中维护算税数据ID，需要提前获取到ID
                long taxDataId = taxData.getLong("id");
                // 按累计进行循环
                for (Map.Entry<String, AddSumVO> addSumVOEntry : cateAddSumVOEntry.getValue().entrySet()) {
                    String accUniqueCode = addSumVOEntry.getKey();
                    // 累计主表
                    DynamicObject accResult = accResultMap.get(accUniqueCode);
                    if (accResult == null) {
                        continue;
                    }
                    // 累计细表
                    DynamicObject accDetail = accDetailMap.get(accUniqueCode);
                    // The entity names are taken from the first result and first detail met, so
                    // all accumulator records in one call are assumed to share those two types.
                    if (StringUtils.isEmpty(resultCode)) {
                        resultCode = accResult.getDynamicObjectType().getName();
                    }
                    if (StringUtils.isEmpty(detailCode) && accDetail != null) {
                        detailCode = accDetail.getDynamicObjectType().getName();
                    }
                    if (accResult != null) {
                        distinguishNewOrOld(accResult, newAccResults, oldAccResults, currUserId, date);
                    }
                    if (accDetail != null) {
                        // 取消计算时需要将状态变为无效的计算，需要将累计明细项的算税数据id赋值为0
                        if ("E".equals(taxData.getString("status"))) {
                            accDetail.set("taxdataid", 0L);
                        } else {
                            accDetail.set("taxdataid", taxDataId);
                        }
                        if (distinguishNewOrOld(accDetail, newAccDetails, oldAccDetails, currUserId, date)) {
                            // Only new details need their result remembered, because their
                            // accresult reference is filled in after the result ids exist.
                            detailAndResultMap.put(accDetail, accResult);
                        }
                    }
                }
            }
        }
        // 设置id
        ORM orm = ORM.create();

        HRBaseServiceHelper resultHelper = new HRBaseServiceHelper(resultCode);
        HRBaseServiceHelper detailHelper = new HRBaseServiceHelper(detailCode);
        // 先保存主表生成主表的ID
        if (!CollectionUtils.isEmpty(newAccResults)) {
            long[] resultIds = orm.genLongIds(resultCode, newAccResults.size());
            for (int i = 0; i < resultIds.length; i++) {
                newAccResults.get(i).set("id", resultIds[i]);
            }
            resultHelper.save(newAccResults.toArray(new DynamicObject[0]));
            LOGGER.info("Casey saveAccData newAccResults size = " + newAccResults.size());
        }
        if (!CollectionUtils.isEmpty(oldAccResults)) {
            resultHelper.save(oldAccResults.toArray(new DynamicObject[0]));
        }


        // 获取累计明细的ID，设置主表ID
        if (!CollectionUtils.isEmpty(newAccDetails)) {
            long[] detailIds = orm.genLongIds(detailCode, newAccDetails.size());
            LOGGER.info("Casey saveAccData newAccDetails detailIds size = " + detailIds.length);
            for (int i = 0; i < detailIds.length; i++) {
                DynamicObject accDetail = newAccDetails.get(i);
                accDetail.set("id", detailIds[i]);
                accDetail.set("accresult", detailAndResultMap.get(accDetail).get("id"));
            }
            LOGGER.info("Casey saveAccData newAccDetails size= " + newAccDetails.size());
            detailHelper.save(newAccDetails.toArray(new DynamicObject[0]));
        }

        if (!CollectionUtils.isEmpty(oldAccDetails)) {
            detailHelper.save(oldAccDetails.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Generates real ids for one list of new records of the same entity, records each
     * temporary-to-real pair and sets the new ids in place. For records with temporary ids -2 and
     * -3 and generated ids a and b, the map gains -2→a and -3→b. The entity type is taken from the
     * first record.
     */
    private void mappingId(ORM orm, Map<Long, Long> idMapping, List<DynamicObject> data) {
        if (CollectionUtils.isEmpty(data)) {
            return;
        }
        long[] ids = orm.genLongIds(data.get(0).getDataEntityType().getName(), data.size());
        for (int i = 0; i < ids.length; i++) {
            long oldId = data.get(i).getLong("id");
            idMapping.put(oldId, ids[i]);
            data.get(i).set("id", ids[i]);
        }
    }

    /**
     * Appends the from-tax rows of each saved raw category to the "itemsRes" list in its unit's
     * source data, which is created when missing. Each row gives category id, item id and the
     * calculated value. Records whose key has no unit in the context are skipped.
     */
    protected void rawDataToBatch(List<DynamicObject> rawData, TaxCalContext taxCalContext, boolean force) {
        for (DynamicObject object : rawData) {
            String rawDataKey = object.getString("taxdatabasic.rawdatakey");
            // Without force, a record counts only when the context maps its tax file to this same
            // raw data key, so raw data of other pushes sharing the file is not written back.
            if (!force) {
                // 只有通过正常算稅流程匹配到个稅檔案的数据，才回写批次信息到batch
                // 相对于 rawDataKey 唯一确认
                Object taxfile = object.get("taxfile");
                Long taxFileId;
                // References may be loaded objects or plain ids depending on how the record was
                // built, so both forms are read here and for category and item below.
                if (taxfile instanceof DynamicObject) {
                    taxFileId = ((DynamicObject) taxfile).getLong("id");
                } else {
                    taxFileId = BaseDataConverter.convert(taxfile, Long.class);
                }
                String dataKey = taxCalContext.getDataKey(taxFileId);
                if (!ObjectUtils.nullSafeEquals(dataKey, rawDataKey)) {
                    continue;
                }
            }
            TaxCalUnit calUnit = taxCalContext.bizDataOf(rawDataKey);
            if (calUnit == null) {
                continue;
            }
            Object cat = object.get("taxcategory");
            Long catId;
            if (cat instanceof DynamicObject) {
                catId = ((DynamicObject) cat).getLong("id");
            } else {
                catId = BaseDataConverter.convert(cat, Long.class);
            }
            Map<String, Object> data = calUnit.getSrcData();
            @SuppressWarnings("unchecked") List<Map<String, Object>> items =
                    (List<Map<String, Object>>) data.get("itemsRes");
            if (items == null) {
                items = new ArrayList<>(10);
                data.put("itemsRes", items);
            }
            DynamicObjectCollection entryEntity = object.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : entryEntity) {
                if (CalTaxTypeEnum.fromTaxByCode(entry.getString("datadirect"))) {
                    Map<String, Object> item = new HashMap<>(16);
                    item.put("taxCategory", catId);
                    Object taxItem = entry.get("taxitem");
                    Long itemId;
                    if (taxItem instanceof DynamicObject) {
                        itemId = ((DynamicObject) taxItem).getLong("id");
                    } else {
                        itemId = BaseDataConverter.convert(taxItem, Long.class);
                    }
                    item.put("taxItem", itemId);
                    item.put("itemValue", entry.get("calvalue"));
                    items.add(item);
                }
            }
        }
    }

    /**
     * Stores the saved id of each raw basic on its unit under "rawBasicId"; basics whose key has
     * no unit in the context are skipped.
     */
    private void rawBasicIdToBatch(List<DynamicObject> rawDataBasic, TaxCalContext dataBatch) {
        for (DynamicObject rawBasic : rawDataBasic) {
            String rawDataKey = rawBasic.getString("rawdatakey");
            TaxCalUnit data = dataBatch.bizDataOf(rawDataKey);
            if (data == null) {
                continue;
            }
            data.setExtraParam("rawBasicId", rawBasic.getLong("id"));
        }
    }

    /**
     * @param accObject     需要判断的累计明细或累计结果
     * @param addList       收集新的累计结果/明细
     * @param updateList    收集已存在的累计结果/明细
     * @param userId        修改人
     * @param date          修改时间
     * @return true为新增，false更新
     */
    private boolean distinguishNewOrOld(DynamicObject accObject, List<DynamicObject> addList,
                                        List<DynamicObject> updateList, long userId, Date date) {
        // An id of 0 marks a record never saved; only such records get creator and create time,
        // while both kinds get modifier and modify time.
        boolean isNew = false;
        if (accObject.getLong("id") == 0L) {
            accObject.set("creator", userId);
            accObject.set("createtime", date);
            addList.add(accObject);
            isNew = true;
        } else {
            updateList.add(accObject);
        }
        accObject.set("modifier", userId);
        accObject.set("modifytime", date);
        return isNew;
    }

    /**
     * Copies the task, file, unit, organisation and person references from the tax data basic and
     * the source category onto a new tax data category. Subclasses extend it for their own fields.
     */
    protected void packageTaxData(TaxCalContext taxCalContext, DynamicObject dataCategory, DynamicObject srcCategory,
                                  TaxTaskEntity taskEntity, TaxDataWrapper taxDataWrapper, Map<String, Object> taxFile) {
        DynamicObject basicData = taxDataWrapper.getBasicData();
        dataCategory.set("yearmonth", taskEntity.yearMonth());
        dataCategory.set("taxtask", taskEntity.getId());
        dataCategory.set("taxdatabasic", basicData);
        dataCategory.set("taxfile", taxDataWrapper.getBasicProp("taxfile"));
        dataCategory.set("taxunit", taxDataWrapper.getBasicProp("taxunit"));
        dataCategory.set("org", taxDataWrapper.getBasicProp("org"));
        dataCategory.set("taxCategory", srcCategory.get("taxCategory"));
        dataCategory.set("employment", srcCategory.get("employment"));
        dataCategory.set("taxperson", srcCategory.get("taxperson"));
        dataCategory.set("percre", basicData.get("percre"));
        dataCategory.set("pernontsprop", basicData.get("pernontsprop"));
        dataCategory.set("empposorgrel", basicData.get("empposorgrel"));
        dataCategory.set("company", basicData.get("company"));
        // 其他特殊值，子类覆盖
    }

    /**
     * 校验个税数据信息
     *
     * @param taxCalContext 计算上下文
     * @param taskEntity    当前个税任务
     * @param taxCalUnit    当前档案对应的计算单元数据
     */
    private void doValidateDataInfo(TaxCalContext taxCalContext, TaxTaskEntity taskEntity, TaxCalUnit taxCalUnit) {
        // No tax data or no categories means nothing has been reported yet, so the unit passes.
        // The first reported category fails the unit.
        TaxDataWrapper taxData = taxCalUnit.getTaxData();
        if (taxData == null) {
            return;
        }
        Map<Long, DynamicObject> categoryData = taxData.getCategoryData();
        if (categoryData == null) {
            return;
        }
        // 已申报不允许再次计算
        for (Map.Entry<Long, DynamicObject> entry : categoryData.entrySet()) {
            DynamicObject value = entry.getValue();
            if (TaxTaskGuideOpEnum.isYes(value.getString("reportoprecord.result"))) {
                taxCalContext.doBizFailByDataKey(taxCalUnit.getSrcDataKey(), CalFailTypeEnum.DATA_REPORTED,
                        ResManager.loadKDString("个税数据已申报，不可再次计算。", "BaseTaxCalAppServiceImpl_6", "sit-sitcs-business"));
                return;
            }
        }

    }


    /**
     * 校验个税档案信息
     *
     * @param taxCalContext     计算上下文
     * @param taskEntity        当前个税任务
     * @param taxCalUnit        当前档案对应的计算单元数据
     * @param lastDeclareRecord 最后一条生效的申报记录
     * @apiNote 异常信息统一保存到 taxCalContext 中
     */
    protected void doValidateFileInfo(TaxCalContext taxCalContext, TaxTaskEntity taskEntity, TaxCalUnit taxCalUnit,
                                      DynamicObject lastDeclareRecord) {
        // 取消算税跳过档案校验
        if (taxCalContext.isCancelOp()) {
            // Stores the file's tax status, the task's declare flag and the business status on the
            // unit for later steps, then checks in order. A stopped file fails at once. An
            // undeclared person fails when the task needs declaring and otherwise only records a
            // warning-type failure. A declared person must be calculated on the latest declared
            // version. Local calculation also checks whether prepare data is ready.
            return;
        }
        String taxStatus = BaseDataConverter.toString(taxCalUnit.getTaxData().getBasicProp("taxfile.taxstatus"));
        taxCalUnit.setExtraParam("taxstatus", taxStatus);
        // 是否需要申报
        boolean needDeclare = taskEntity.isNeedDeclare();
        taxCalUnit.setExtraParam("isNeedDeclare", needDeclare);
        // 记录业务状态
        String bizStatus = BaseDataConverter.toString(taxCalUnit.getTaxData().getBasicProp("bizstatus"));
        taxCalUnit.setExtraParam("bizStatus", bizStatus);
        String srcDataKey = taxCalUnit.getSrcDataKey();
        // 个税档案已停止算税
        if (!YesOrNoEnum.isYes(taxStatus)) {
            taxCalContext.doBizFailByDataKey(srcDataKey, CalFailTypeEnum.FILE_QUIT_TAX,
                    ResManager.loadKDString("该个税档案已停止算税。", "BaseTaxCalAppServiceImpl_0", "sit-sitcs-business"));
            return;
        }
        // 人员未报送
        if (!YesOrNoEnum.isYes(BaseDataConverter.toString(taxCalUnit.getTaxData().getBasicProp("declarestatus")))) {
            taxCalUnit.setExtraParam("declareStatus", "0");
            if (needDeclare) {
                taxCalContext.doBizFailByDataKey(srcDataKey, CalFailTypeEnum.PERSON_NOT_SUBMIT,
                        ResManager.loadKDString("人员未报送，不能参与计算。", "BaseTaxCalAppServiceImpl_3", "sit-sitcs-business"));
                return;
            } else {
                taxCalContext.doBizFailByDataKey(srcDataKey, CalFailTypeEnum.FILE_NOT_DECLARE,
                        ResManager.loadKDString("已计算成功，但人员未报送。", "BaseTaxCalAppServiceImpl_4", "sit-sitcs-business"));
            }
        } else {
            taxCalUnit.setExtraParam("declareStatus", "1");
            // 计算使用的档案版本必须为最近一次报送的档案版本
            if (!fileVersionIsLatestDeclare(taxCalUnit.getTaxData().getBasicData(), lastDeclareRecord)) {
                taxCalContext.doBizFailByDataKey(srcDataKey, CalFailTypeEnum.FILE_NOT_LATEST_DECLARED,
                        ResManager.loadKDString("计算使用的个税档案版本不是最近导出报送表并标记的版本，请在个税任务{0}{1}中再做一次个税人员导出报送表并标记。",
                                "BaseTaxCalAppServiceImpl_8", "sit-sitcs-business", taskEntity.getNumber(), taskEntity.getNameLocalString()));
                return;
            }
        }
        // The prepare check applies only when the basic's preparestatus is not yes and
        // needPrePareData requires prepare data. A task that needs declaring gets a blocking
        // failure; any other task gets the warning type.
        if (taskEntity.isLocalCal()) {
            if (!YesOrNoEnum.isYes(BaseDataConverter.toString(taxCalUnit.getTaxData().getBasicProp("preparestatus")))
                    && needPrePareData(taxCalUnit)) {
                taxCalUnit.setExtraParam("prepareStatus", "0");
                // 算税数据未准备就绪
                if (needDeclare) {
                    // 算稅數據未准备就绪，不能参与计算
                    taxCalContext.doBizFailByDataKey(srcDataKey, CalFailTypeEnum.PREPARE_DATA_NOT_READY_FAIL,
                            ResManager.loadKDString("算税数据未准备完成，不能参与计算。", "BaseTaxCalAppServiceImpl_1", "sit-sitcs-business"));
                } else {
                    taxCalContext.doBizFailByDataKey(srcDataKey, CalFailTypeEnum.PREPARE_DATA_NOT_READY_WARN,
                            ResManager.loadKDString("已计算成功，但算税数据未准备完成。", "BaseTaxCalAppServiceImpl_2", "sit-sitcs-business"));
                }
            } else {
                taxCalUnit.setExtraParam("prepareStatus", "1");
            }
        }
    }

    /**
     * True only when the employment's taxpayer type id equals the fixed id in the code; a missing
     * value gives false.
     */
    protected boolean needPrePareData(TaxCalUnit taxCalUnit) {
        return ObjectUtils.nullSafeEquals(taxCalUnit.getTaxData().getBasicData().get("employment.taxpayertype.id")
                , 1038305410060130304L);
    }

    /**
     * 判断档案信息是否是最新的申报档案
     *
     * @param dataBasic         个税档案记录
     * @param lastDeclareRecord 最新申报记录
     * @return true 表示是最新的申报档案/还未申报，false 表示未按最新的申报档案进行计算
     */
    private boolean fileVersionIsLatestDeclare(DynamicObject dataBasic, DynamicObject lastDeclareRecord) {
        // Passes when there is no declared record or the basic's change type is "0". A basic with
        // the same id as the declared one also passes. Otherwise all eight referenced versions
        // must match, so a basic with another id but the same file, contact, employment and other
        // ids passes, while a differing bank card id fails it.
        if (lastDeclareRecord == null || "0".equals(dataBasic.get("changetype"))) {
            return true;
        } else if (dataBasic.getLong("id") == lastDeclareRecord.getLong("id")) {
            return true;
        } else {
            return dataBasic.getLong("taxfile.id") == lastDeclareRecord.getLong("taxfile.id")
                    && dataBasic.getLong("taxcontact.id") == lastDeclareRecord.getLong("taxcontact.id")
                    && dataBasic.getLong("employment.id") == lastDeclareRecord.getLong("employment.id")
                    && dataBasic.getLong("overseasperson.id") == lastDeclareRecord.getLong("overseasperson.id")
                    && dataBasic.getLong("specialinfo.id") == lastDeclareRecord.getLong("specialinfo.id")
                    && dataBasic.getLong("bankcard.id") == lastDeclareRecord.getLong("bankcard.id")
                    && dataBasic.getLong("investor.id") == lastDeclareRecord.getLong("investor.id")
                    && dataBasic.getLong("percre.id") == lastDeclareRecord.getLong("percre.id");
        }
    }

    /**
     * 调用个税服务为没有基础记录的档案生成个税数据基础记录
     *
     * @param taxTaskEntity 当前个税任务
     * @param taxFileIds    档案 id
     * @return 新生成的个税数据基础记录
     */
    protected List<DynamicObject> generateTaxDataBasics(TaxTaskEntity taxTaskEntity, Set<Long> taxFileIds) {
        // The remote service is chosen by appId; its result is cast to a plain list of
        // DynamicObject without checks.
        return (List) SITMServiceUtils.invokeSITService(this.appId, "TaxDataBasicApiService",
                "createNewTaxDataBasic", new Object[]{taxTaskEntity, taxFileIds});
    }

    /**
     * 确认档案信息
     *
     * @param unLockDataBasics 待确认的档案记录
     * @param taxTaskEntity    所属计算任务
     * @return 已经确认过的档案
     */
    protected List<DynamicObject> doConfirmFileVersion(TaxTaskEntity taxTaskEntity, List<DynamicObject> unLockDataBasics) {
        // confirmFileVersion ignores the returned list and reads the confirmed records again from
        // the database.
        return (List) SITMServiceUtils.invokeSITService(this.appId, "TaxDataBasicApiService",
                "updateAssignTaxDataBasicDys", new Object[]{taxTaskEntity, unLockDataBasics});
    }

    /**
     * 判断个税档案版本是否未锁定
     *
     * @param taxDataBasic 个税流程档案关系记录
     * @return true: 未锁定; false: 已锁定
     */
    protected boolean isFileVersionUnlock(DynamicObject taxDataBasic) {
        // The lock is held by calculation while srcrefnum is set to something other than "0"
        // (initOpRecord writes it). It is held by declaration only when both changetype and
        // declarestatus are "0". For example srcrefnum "0", changetype "0", declarestatus "1" is
        // unlocked, and srcrefnum "2" is locked.
        String srcRefNum = taxDataBasic.getString("srcrefnum");
        boolean calUnLock = StringUtils.isEmpty(srcRefNum) || "0".equals(srcRefNum);
        String changeType = taxDataBasic.getString("changetype");
        String declareStatus = taxDataBasic.getString("declarestatus");
        boolean declareUnLock = StringUtils.isEmpty(changeType) || !"0".equals(changeType)
                || StringUtils.isEmpty(declareStatus) || !"0".equals(declareStatus);
        return calUnLock && declareUnLock;
    }

    /**
     * 汇率转换，对收入类金额项目按汇率换算，并保留原币值
     *
     * @param value      计算源数据，原币
     * @param taskEntity 计算任务，用于提取结果精度和舍入方式
     * @param currency   原币币别
     */
    protected void convertExchangeRate(Map<String, Object> value, TaxTaskEntity taskEntity, Long currency) {
        List<Map<String, Object>> items = (List<Map<String, Object>>) value.get("items");
        if (CollectionUtils.isEmpty(items)) {
            return;
        }
        Map<Long, TaxItemEntity> taxItemMap = taskEntity.getTaxItemMap();
        Map<Long, ExchangeRateInfo> exchangeRateInfoMap = taskEntity.getExchangeRateInfoMap();
        // The task must hold rate info for the source currency; every pushed item first gets its
        // raw value as originalValue, even when the item is not in the task.
        ExchangeRateInfo exchangeRateInfo = exchangeRateInfoMap.get(currency);
        BigDecimal exchangeRate = exchangeRateInfo.getExchangeRate();
        Boolean quoteType = exchangeRateInfo.getQuoteType();

        // 只处理金额类型的项目；收入项目按报价方式做乘法或除法换算
        for (Map<String, Object> item : items) {
            Long taxItemId = BaseDataConverter.convert(item.get("taxItemId"), Long.class);
            String dataDirect = BaseDataConverter.toString(item.get("dataDirect"));
            item.put("originalValue", item.get("itemValue"));
            TaxItemEntity taxItemEntity = taxItemMap.get(taxItemId);
            if (taxItemEntity == null) {
                continue;
            }
            SitDataTypeEnum dataTypeEnum = SitDataTypeEnum.getEnumById(taxItemEntity.getDatatypeId());
            if (SitDataTypeEnum.AMOUNT == dataTypeEnum) {
                String dataRound = DataRoundEnum.nameById(taxItemEntity.getDataRoundId());
                BigDecimal itemValue = BaseDataConverter.convert(item.get("itemValue"), BigDecimal.class);
                // 保留原币币别的原币值
                item.put("originalValue", BaseDataRoundHandler.handle(itemValue, dataRound, taxItemEntity.getDataPrecisionScale()));
                // 是收入项目，需要进行汇率转换
                if (CalTaxTypeEnum.SUBMIT.getCode().equals(dataDirect)) {
                    // 变换公式
                    BigDecimal resultAmount;
                    // With quoteType true the amount is divided by the rate at one extra decimal
                    // (half-up) before the item's own rounding; otherwise it is multiplied. With
                    // value 100, rate 7 and scale 2, division gives 14.286 first, then two
                    // decimals by the item's mode; multiplication gives 700.
                    if (quoteType) {
                        // 除法，保留精度+1
                        resultAmount = itemValue.divide(exchangeRate, taxItemEntity.getDataPrecisionScale() + 1, RoundingMode.HALF_UP);
                    } else {
                        resultAmount = itemValue.multiply(exchangeRate);
                    }
                    item.put("itemValue", BaseDataRoundHandler.handle(resultAmount, dataRound, taxItemEntity.getDataPrecisionScale()));
                }
            }
        }
    }

    /**
     * 填充源数据尚未存储的公共值
     *
     * @param taxRawDataBasic 源数据
     * @param calUnit         算税数据抽象包装
     * @param taxCalContext   当前批次个税任务计算上下文
     * @param taskEntity      当前个税任务
     */
    protected DynamicObject packageTaxRawDataBasic(DynamicObject taxRawDataBasic, TaxCalUnit calUnit,
                                                   TaxCalContext taxCalContext, TaxTaskEntity taskEntity) {
        // 源数据状态
        taxRawDataBasic.set("status", "C");
        // 源数据外部类型
        taxRawDataBasic.set("rawtype", taxCalContext.getSrcType());
        // 源数据批次号
        taxRawDataBasic.set("databatch", taxCalContext.getSrcKey());
        // 发放日期
        taxRawDataBasic.set("paydate", taxCalContext.getPayDate());
        // 国家/地区
        taxRawDataBasic.set("country", taxCalContext.getCountry());
        // 平台数据算税任务
        taxRawDataBasic.set("rawcaltask", taxCalContext.getRawTaskId());
        // 税务币别
        taxRawDataBasic.set("currency", taxCalContext.getCurrency().getId());
        // 结构化备注 原始附加信息与上下文附加参数合起来
        Object extra = calUnit.getSrcData("#extra#");
        // Context extra parameters are added after the source's own extras, so for equal keys the
        // context value wins; a non-map extra is saved as JSON unchanged.
        if (extra != null) {
            // 正常为map类型
            if (extra instanceof Map && taxCalContext.getExtraParams() != null) {
                ((Map) extra).putAll(taxCalContext.getExtraParams());
            }
            // 转成json字符串保存
            taxRawDataBasic.set("description", SerializationUtils.toJsonString(extra));
        }
        // 所属年月
        taxRawDataBasic.set("yearmonth", taskEntity.yearMonth());
        // 关联算税任务 计算任务
        taxRawDataBasic.set("taxtask", taskEntity.getId());
        // 从算税基础记录中获取公共字段
        TaxDataWrapper taxData = calUnit.getTaxData();
        // 关联个税档案
        taxRawDataBasic.set("taxfile", taxData.getBasicProp("taxfile"));
        // 所属个税组织
        taxRawDataBasic.set("taxunit", taxData.getBasicProp("taxunit"));
        // 所属组织
        taxRawDataBasic.set("org", taxData.getBasicProp("org"));
        return taxRawDataBasic;
    }

    /**
     * @param taxRawData    源数据
     * @param calUnit       算税数据抽象包装
     * @param taxCalContext 当前批次个税任务计算上下文
     * @param taskEntity    当前个税任务
     * @param taxCategoryId 个税种类 id
     * @return false表示类型不匹配
     */
    protected boolean packageTaxRawData(DynamicObject taxRawData, TaxCalUnit calUnit, TaxCalContext taxCalContext,
                                        TaxTaskEntity taskEntity, Long taxCategoryId) {
        // 源数据状态
        taxRawData.set("status", "C");
        // 所属年月
        taxRawData.set("yearmonth", taskEntity.yearMonth());
        // 关联算税任务 计算任务
        taxRawData.set("taxtask", taskEntity.getId());
        // 从算税基础记录中获取公共字段
        TaxDataWrapper taxData = calUnit.getTaxData();
        // 计算任务关联的个税档案
        taxRawData.set("taxfile", taxData.getBasicProp("taxfile"));
        // 所属个税组织
        taxRawData.set("taxunit", taxData.getBasicProp("taxunit.id"));
        // 所属任职记录
        taxRawData.set("employment", taxData.getBasicProp("employment"));
        // 人员信息
        taxRawData.set("taxperson", taxData.getBasicProp("taxperson"));
        taxRawData.set("percre", taxData.getBasicProp("percre"));
        taxRawData.set("pernontsprop", taxData.getBasicProp("pernontsprop"));
        taxRawData.set("empposorgrel", taxData.getBasicProp("empposorgrel"));
        // The type check runs only when the task knows the category, and it expects the unit's
        // "TF" map to be present. On a mismatch the unit is failed and the category invalidated,
        // and the false return tells the caller to skip the unit's remaining items.
        TaxCategoryEntity categoryEntity = taskEntity.getTaxCategory(taxCategoryId);
        Map<String, Object> taxFile = (Map<String, Object>) calUnit.getExtraParam("TF");
        // 检查纳税人类型是否一致，不一致则标记失败
        if (categoryEntity != null
                && !ObjectUtils.nullSafeEquals(taxFile.get(appId + "_employment.taxpayertype.id"),
                categoryEntity.getTaxpayerTypeId())) {
            taxCalContext.doBizFailByDataKey(calUnit.getSrcDataKey(), CalFailTypeEnum.CAT_TAXPAYER_NOT_MATCH,
                    ResManager.loadKDString("个税种类所属的纳税人类型和档案不匹配。", "BaseTaxCalAppServiceImpl_107", "sit-sitcs-business"));
            taxRawData.set("status", "E");
            return false;
        }
        return true;
    }

    /**
     * 填充算税源数据尚未存储的项目值
     *
     * @param itemObj  算税源数据
     * @param category 源数据种类记录
     * @param value    计算源数据
     * @param taxItem  税务项目
     */
    private void packageTaxRawDataEntry(DynamicObject itemObj, DynamicObject category,
                                        Map<String, Object> value, TaxItemEntity taxItem) {
        // 所属年月
        itemObj.set("entryyearmonth", category.get("yearmonth"));
        // The category's yearmonth is copied onto the row, which is why packageTaxRawData has to
        // run before this method.
        Object itemValue = value.get("itemValue");
        // 数据精度对应的处理
        if (SitDataTypeEnum.isDecimal(taxItem.getDatatypeId())) {
            String dataRound = DataRoundEnum.nameById(taxItem.getDataRoundId());
            int scale = taxItem.getDataPrecisionScale();
            itemValue = BaseDataRoundHandler.handle(BaseDataConverter.convert(itemValue, BigDecimal.class), dataRound,
                    scale);
        }

        // 数据申报方向 dataDirect
        String dataDirect = BaseDataConverter.toString(value.get("dataDirect"));
        itemObj.set("datadirect", dataDirect);

        Object originalValue = value.get("originalValue");
        // 税款类项目且原始值为空时，不写入项目值
        if (CalTaxTypeEnum.fromTaxByCode(dataDirect) && ObjectUtils.isEmpty(originalValue)) {
            return;
        }
        // 算税项目值
        itemObj.set("calvalue", itemValue);
        // 申报项目值
        itemObj.set("itemvalue", itemValue);
        // 原始货币类型值
        itemObj.set("originalvalue", originalValue);
    }

    /**
     * Rolls back a failed local calculation. Each raw category that is not locked becomes new and
     * invalid, and all its operation records are set to their rollback ids. The raw basic is
     * invalidated with calstatus 0 only if no raw category is locked. Tax data categories that are
     * not locked return to business status new, and the tax data basic's calstatus goes to 0 only
     * if none is locked. Empty maps count as nothing locked.
     */
    protected void markSrcStatusWhenFail(DynamicObject basicData, DynamicObject rawBasicData,
                                         Map<Long, DynamicObject> srcCat, Map<Long, DynamicObject> dataCat) {
        // 源数据作废
        boolean abandon = true;
        for (Map.Entry<Long, DynamicObject> entry : srcCat.entrySet()) {
            DynamicObject data = entry.getValue();
            if (YesOrNoEnum.isYes(data.getString("lockoprecord.result"))) {
                // 只要有一个锁定则不能作废
                abandon = false;
                continue;
            }
            data.set("bizstatus", TaxDataBizStatusEnum.NEW.getCode());
            data.set("status", "E");
            data.set("refoprecord", TaxDataOpEnum.REFER_ROLLBACK.getId());
            data.set("feedbackoprecord", TaxDataOpEnum.FEEDBACK_ROLLBACK.getId());
            data.set("exportoprecord", TaxDataOpEnum.EXPORT_ROLLBACK.getId());
            data.set("lockoprecord", TaxDataOpEnum.LOCK_ROLLBACK.getId());
            data.set("importoprecord", TaxDataOpEnum.IMPORT_ROLLBACK.getId());
            data.set("reportoprecord", TaxDataOpEnum.REPORT_ROLLBACK.getId());
            data.set("endoprecord", TaxDataOpEnum.END_ROLLBACK.getId());
        }
        if (abandon) {
            // 主表也同样的逻辑
            rawBasicData.set("calstatus", "0");
            rawBasicData.set("status", "E");
        }

        // 还原状态
        abandon = true;
        for (Map.Entry<Long, DynamicObject> entry : dataCat.entrySet()) {
            DynamicObject data = entry.getValue();
            if (YesOrNoEnum.isYes(data.getString("lockoprecord.result"))) {
                // 只要有一个锁定则不能作废
                abandon = false;
                continue;
            }
            data.set("bizstatus", TaxDataBizStatusEnum.NEW.getCode());
        }
        if (abandon) {
            // 主表也同样的逻辑
            basicData.set("calstatus", "0");
        }
    }

    /**
     * Sets business status and operation records on the valid categories of one raw or tax data
     * record after a successful step; invalid (E) categories are skipped. On cancel, tax data
     * categories take their status back from the unit's effective raw data. On cancel, raw
     * categories become to-be-deleted if system-calculated and already referenced, and otherwise
     * are deleted and invalidated. On a calculation run they become referenced (local calculation)
     * or new (system calculation).
     */
    private void initSuccessStatus(TaxCalContext taxCalContext,
                                   TaxDataWrapper dataWrapper, Map<Long, DynamicObject> dataCat,
                                   TaxTaskEntity taskEntity, boolean isRawData) {
        boolean needAbandonSrc = true;
        for (Map.Entry<Long, DynamicObject> entry : dataCat.entrySet()) {
            DynamicObject data = entry.getValue();
            if ("E".equals(data.getString("status"))) {
                continue;
            }
            if (taxCalContext.isCancelOp()) {
                if (!isRawData) {
                    TaxCalUnit calUnit = taxCalContext.calUnitOfIFiled(data.getLong("taxfile.boid"));
                    List<DynamicObject> rawDataList = calUnit.getEffectRawData(entry.getKey());
                    TaxDataBizStatusEnum.rollbackStatusFromRawData(data, rawDataList);
                    continue;
                }
                // 系统算稅且已引用的数据，业务状态变为待删除
                if (!TaxTaskTypeEnum.LOCAL_CAL.getCode().equals(taskEntity.getTaxTaskType()) &&
                        YesOrNoEnum.isYes(data.getString("refoprecord.result"))) {
                    // A raw category that is kept only as to-be-deleted must keep its basic valid,
                    // so the flag blocks the basic from being invalidated after this point.
                    needAbandonSrc = false;
                    data.set("bizstatus", TaxDataBizStatusEnum.TO_DEL.getCode());
                    data.set("refoprecord", TaxDataOpEnum.REFER_ROLLBACK.getId());
                    data.set("feedbackoprecord", TaxDataOpEnum.FEEDBACK_ROLLBACK.getId());
                } else {
                    data.set("bizstatus", TaxDataBizStatusEnum.DO_DEL.getCode());
                    data.set("status", "E");
                    data.set("refoprecord", taxCalContext.getFixParam("referOpId"));
                    data.set("feedbackoprecord", taxCalContext.getFixParam("feedbackOpId"));
                }
            } else {
                needAbandonSrc = false;
                // 设置业务状态
                if (TaxTaskTypeEnum.LOCAL_CAL.getCode().equals(taskEntity.getTaxTaskType())) {
                    data.set("bizstatus", TaxDataBizStatusEnum.REFER.getCode());
                    data.set("refoprecord", taxCalContext.getFixParam("referOpId"));
                    data.set("feedbackoprecord", taxCalContext.getFixParam("feedbackOpId"));
                } else {
                    data.set("bizstatus", TaxDataBizStatusEnum.NEW.getCode());
                    data.set("refoprecord", TaxDataOpEnum.REFER_ROLLBACK.getId());
                    data.set("feedbackoprecord", TaxDataOpEnum.FEEDBACK_ROLLBACK.getId());
                }
            }
            // Checked after each category, so on a cancel run the raw basic is invalidated as soon
            // as a category has been deleted while no category has yet been kept; a calculation
            // run never invalidates it.
            if (isRawData && needAbandonSrc) {
                // 源数据作废
                dataWrapper.setBasicProp("status", "E");
            }
            // 清除其他的操作轨迹
            data.set("exportoprecord", TaxDataOpEnum.EXPORT_ROLLBACK.getId());
            data.set("lockoprecord", TaxDataOpEnum.LOCK_ROLLBACK.getId());
            data.set("importoprecord", TaxDataOpEnum.IMPORT_ROLLBACK.getId());
            data.set("reportoprecord", TaxDataOpEnum.REPORT_ROLLBACK.getId());
            data.set("endoprecord", TaxDataOpEnum.END_ROLLBACK.getId());
            data.set("confirmoprecord", TaxDataOpEnum.CONFIRM_ROLLBACK.getId());
        }
    }
}
