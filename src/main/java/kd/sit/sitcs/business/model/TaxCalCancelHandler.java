/*
 * Handles the cancel (rollback) of withheld tax calculations for a batch of source data keys.
 * prepareHead marks the context as a cancel, runs the shared head preparation, then records a tax
 * task entry through the app's report service. prepareBody turns the incoming data into TaxCalUnit
 * entries keyed by source data key and matches them against stored raw data. Keys that are not
 * found fail as repeated deletes, and the tax tasks and tax units behind the matched rows are
 * loaded. Missing apps and periods count as success here, so with no app or period the query is
 * skipped and every key ends as a repeat delete.
 */
package kd.sit.sitcs.business.model;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.entity.TaxUnitEntity;
import kd.sit.sitbp.common.enums.CalFailTypeEnum;
import kd.sit.sitbp.common.enums.CalOpTypeEnum;
import kd.sit.sitbp.common.model.TaxCalContext;
import kd.sit.sitbp.common.model.TaxCalUnit;
import kd.sit.sitbp.common.util.datatype.BaseDataConverter;
import kd.sit.sitcs.business.api.BaseTaxCalSupplier;
import kd.sit.sitcs.business.api.TaxCalCancelTaskSupplier;
import kd.sit.sitcs.business.api.app.TaxCalAppService;
import kd.sit.sitcs.business.api.app.TaxReportAppService;
import kd.sit.sitcs.business.api.app.TaxTaskAppService;

/**
 * 取消代缴个税处理服务
 *
 */
public class TaxCalCancelHandler extends BaseTaxCalHandler {

    private static final TaxCalCancelHandler INSTANCE = new TaxCalCancelHandler();

    public static TaxCalCancelHandler getInstance() {
        return INSTANCE;
    }

    @Override
    public void prepareHead(TaxCalContext taxCalContext) {
        // 取消操作
        taxCalContext.setCancelOp(true);
        super.prepareHead(taxCalContext);
        TaxReportAppService sitAppReportService = TaxReportAppService.lookUpSitAppReportService(taxCalContext.getAppId());
        // Because adaptNotExistsAsSuccess returns true in this class, a missing report service
        // adds no failure here.
        if (sitAppReportService == null) {
            if (!adaptNotExistsAsSuccess() && taxCalContext.isSuccess()) {
                Long countryId = taxCalContext.getCountry();
                taxCalContext.requestFail(ResManager.loadKDString("国家{0}没有匹配的个税应用", "SalaryTaxCalCalParamAdapter_0",
                        "sit-sitbp-business", countryId));
            }
        } else {
            // Records the tax task entry as a rollback operation for this request.
            taxCalContext.logStart("generateTaxTaskRecord");
            sitAppReportService.generateTaxTaskRecord(taxCalContext, CalOpTypeEnum.CAL_ROLLBACK);
            taxCalContext.logEnd("generateTaxTaskRecord");
        }
    }

    @Override
    public void prepareBody(TaxCalContext taxCalContext) {
        // data holds either maps carrying a srcDataKey or bare values that are themselves the key.
        // Both forms are normalized into dataMap keyed by srcDataKey.
        List<Object> tempData = taxCalContext.removeTempParam("data");
        Map<String, Map<String, Object>> dataMap = Maps.newHashMapWithExpectedSize(tempData.size());
        List<String> srcDataKeys = Lists.newArrayListWithCapacity(tempData.size());
        taxCalContext.logStart("loop data for srcDataKey");
        // srcDataKeys keeps input order and duplicates, while dataMap keeps only the last entry
        // for a repeated key. Example: data ["A", {srcDataKey: "B"}] gives keys [A, B], and A maps
        // to {srcDataKey: A}.
        for (Object param : tempData) {
            if (param instanceof Map) {
                Map<String, Object> map = (Map) param;
                String srcDataKey = BaseDataConverter.toString(map.get("srcDataKey"));
                srcDataKeys.add(srcDataKey);
                dataMap.put(srcDataKey, map);
            } else {
                String srcDataKey = BaseDataConverter.toString(param);
                Map<String, Object> map = Maps.newHashMapWithExpectedSize(1);
                map.put("srcDataKey", srcDataKey);
                srcDataKeys.add(srcDataKey);
                dataMap.put(srcDataKey, map);
            }
        }
        taxCalContext.logEnd("loop data for srcDataKey");
        taxCalContext.logStart("queryTaxRawDataBasicBySrcDataKey");
        // 单据查询
        String appId = taxCalContext.getAppId();
        Set<Long> taxTaskIds = Sets.newHashSetWithExpectedSize(8);
        // The unit map is created before the query guard so that leftover keys can still get units
        // below even when nothing is queried.
        Map<String, TaxCalUnit> calUnitMap = taxCalContext.computeBizDataIfAbsent(srcDataKeys.size());
        // Without an app id or tax period from prepareHead, no stored data is queried, so every
        // key falls through to the repeat-delete step.
        if (!StringUtils.isEmpty(appId) && taxCalContext.getTaxPeriod() != null) {
            TaxCalAppService taxCalService = TaxCalAppService.lookUpTaxCalAppService(appId);
            List<DynamicObject> taxRawDataBasics = taxCalService.queryTaxRawDataBasicBySrcDataKey(taxCalContext, srcDataKeys);
            taxCalContext.logEnd("queryTaxRawDataBasicBySrcDataKey", srcDataKeys.toString());
            if (!CollectionUtils.isEmpty(taxRawDataBasics)) {
                Map<Long, List<String>> dataKeyOfTaskMap =
                    Maps.newHashMapWithExpectedSize(8);
                // The task-to-keys map is passed to the context first and then filled, row by row,
                // in the loop that follows.
                taxCalContext.dataKeyOfTaskMap(dataKeyOfTaskMap);
                // Both maps link each stored row's source data key and tax file, one in each
                // direction.
                Map<String, Long> taxFileOfDataKey = taxCalContext.computeTaxFileOfDataKeyIfAbsent(taxRawDataBasics.size());
                Map<Long, String> dataKeyOfTaxFile = taxCalContext.computeDataKeyOfTaxFileIfAbsent(taxRawDataBasics.size());
                taxCalContext.logStart("loop taxRawDataBasics for TaxCalUnit");
                for (DynamicObject taxRawDataBasic : taxRawDataBasics) {
                    // 填充数据库中查询到的原始数据档案
                    long taxFileId = taxRawDataBasic.getLong("taxfile.boid");
                    long taxTaskId = taxRawDataBasic.getLong("taxtask.id");
                    long taxUnitId = taxRawDataBasic.getLong("taxunit.id");
                    String srcDataKey = taxRawDataBasic.getString("rawdatakey");
                    taxFileOfDataKey.put(srcDataKey, taxFileId);
                    dataKeyOfTaxFile.put(taxFileId, srcDataKey);
                    // 填充单据数据的个税任务ID
                    if (!taxCalContext.isTaxUnitLoaded(taxUnitId)) {
                        taxTaskIds.add(taxTaskId);
                    }
                    final List<String> srcDataKeyOfTask = dataKeyOfTaskMap.computeIfAbsent(taxTaskId, k -> Lists.newArrayListWithExpectedSize(taxRawDataBasics.size()));
                    srcDataKeyOfTask.add(srcDataKey);
                    // Removing the matched entry leaves dataMap holding only keys with no stored
                    // row. A second row with the same key finds nothing to remove and gets null
                    // source data.
                    Map<String, Object> srcData = dataMap.remove(srcDataKey);
                    if (srcData != null) {
                        taxCalContext.logInfo("queryTaxRawDataBasicBySrcDataKey map not hinted " + srcDataKey);
                        srcData.put("taxFileId", taxFileId);
                    }
                    // Each stored row produces a new unit that replaces any earlier unit for the
                    // same key.
                    TaxCalUnit calUnit = new TaxCalUnit();
                    calUnitMap.put(srcDataKey, calUnit);
                    calUnit.setTaxFileId(taxFileId);
                    calUnit.setTaxUnitId(taxUnitId);
                    calUnit.setSrcDataKey(srcDataKey);
                    calUnit.setSrcData(srcData);
                }
            }
        }
        // 未查询到的数据视为重复删除
        if (!dataMap.isEmpty()) {
            // Leftover keys get a unit with only the key set, then all fail together as RE_DELETE.
            // Example: input A and B with only A stored leaves B, which is reported as already
            // deleted.
            for (Map.Entry<String, Map<String, Object>> entry : dataMap.entrySet()) {
                TaxCalUnit calUnit = new TaxCalUnit();
                String srcDataKey = entry.getKey();
                calUnitMap.put(srcDataKey, calUnit);
                calUnit.setSrcDataKey(entry.getKey());
            }
            taxCalContext.bizFailByDataKeys(CalFailTypeEnum.RE_DELETE.of(
                ResManager.loadKDString("数据已删除，不可重复删除。", "TaxCalCancelHandler_1", "sit-sitcs-business")
            ), dataMap.keySet());
            taxCalContext.logInfo("repeat delete " + dataMap.keySet());
        }
        // Only the task ids collected above are queried. Ids that come back are removed from the
        // set, so whatever remains afterwards names a task that no longer exists.
        if (!CollectionUtils.isEmpty(taxTaskIds)) {
            TaxTaskAppService taxTaskAppService = TaxTaskAppService.lookUpTaxTaskAppService(appId);
            List<TaxTaskEntity> taxTaskEntities = taxTaskAppService.queryTaxTasks(taxTaskIds);
            Map<Long, TaxTaskEntity> taskEntityMap = taxCalContext.computeTaxTaskIfAbsent(taxTaskEntities.size());
            Map<Long, Long> taxTaskOfTaxUnitMap = taxCalContext.computeTaxTaskOfTaxUnitIfAbsent(16);
            Map<Long, TaxTaskEntity> localCalTaskEntityMap = Maps.newHashMapWithExpectedSize(taxTaskEntities.size());
            // The linked map keeps units in the order the tasks and their units are returned. A
            // unit id seen under two tasks keeps its first position but takes the last task's
            // entity and task id.
            Map<Long, TaxUnitEntity> taxUnitMap = Maps.newLinkedHashMapWithExpectedSize(16);
            for (TaxTaskEntity taxTaskEntity : taxTaskEntities) {
                Long taxTaskId = taxTaskEntity.getId();
                taskEntityMap.put(taxTaskId, taxTaskEntity);
                taxTaskIds.remove(taxTaskId);
                Map<Long, TaxUnitEntity> taxUnits = taxTaskEntity.getTaxUnitMap();
                for (Map.Entry<Long, TaxUnitEntity> entry : taxUnits.entrySet()) {
                    taxTaskOfTaxUnitMap.put(entry.getKey(), taxTaskId);
                    taxUnitMap.put(entry.getKey(), entry.getValue());
                }
                if (taxTaskEntity.isLocalCal()) {
                    // 仅本地计算时，执行计算逻辑
                    localCalTaskEntityMap.put(taxTaskId, taxTaskEntity);
                }
            }
            if (!taxTaskIds.isEmpty()) {
                // 填充部分不存在任务的失败信息
                for (Long taxTaskId : taxTaskIds) {
                    taxCalContext.taxTaskFail(CalFailTypeEnum.TAX_TASK_NOT_EXISTS.of(ResManager.loadKDString("个税任务{0}被删除。",
                            "TaxCalCancelHandler_107", "sit-sitcs-business", taxTaskId)), taxTaskId);
                }
            }
            // 加载个税组织
            taxCalContext.setTaxUnitMap(taxUnitMap);
            taxCalContext.logStart("fetchCommonInfoOfTaxTask");
            // Common task info is fetched only for local-calculation tasks. With none, the step is
            // skipped but still logged.
            if (!CollectionUtils.isEmpty(localCalTaskEntityMap)) {
                fetchCommonInfoOfTaxTask(taxTaskAppService, taxCalContext, localCalTaskEntityMap);
            }
            taxCalContext.logEnd("fetchCommonInfoOfTaxTask");
            taxCalContext.logStart("generateTaxCalReport");
            // The report covers all returned tasks, not only the local-calculation ones; an app
            // without a report service gets none, as in prepareHead.
            TaxReportAppService sitAppReportService = TaxReportAppService.lookUpSitAppReportService(taxCalContext.getAppId());
            if (sitAppReportService != null) {
                sitAppReportService.generateTaxCalReport(taxCalContext, taxTaskEntities, CalOpTypeEnum.CAL_ROLLBACK);
            }
            taxCalContext.logEnd("generateTaxCalReport");
        }
    }

    @Override
    protected Class<? extends BaseTaxCalSupplier> taskClass() {
        return TaxCalCancelTaskSupplier.class;
    }

    /**
     * This makes prepareHead continue without an app or tax period instead of failing the request.
     */
    @Override
    protected boolean adaptNotExistsAsSuccess() {
        // 不存在时直接视为成功
        return true;
    }
}
