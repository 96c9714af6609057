/*
 * Saves one batch of a social insurance calculation run and folds its counts into the shared
 * record and progress. saveSocialDetail reads the batch from the app cache region named by
 * recordId and turns each detail into an hcsi_calperson object with result entries. While doing so
 * it fills failDetail, successNum and validItemIds. updateSocialDetailReport, which save calls
 * afterwards, writes failure rows. Then, under a distributed lock per recordId, it adds the batch
 * to the record counts, the progress and the task's insurance items. A batch that brings the
 * counts up to the file count runs the after-save extension, releases the task mutex and publishes
 * final progress.
 */
package kd.sit.sitcs.business.sinsur.save;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.bgtask.HRBackgroundTaskHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sit.sitbp.business.servicehelper.MutexServiceHelper;
import kd.sit.sitbp.common.entity.social.CalTaskProgressInfoDTO;
import kd.sit.sitcs.common.entity.SocialDetailDTO;
import kd.sit.sitcs.common.entity.SocialDetailResultDTO;

/**
 * 社保计算结果保存类
 * 多线程同时计算同一个任务分别组装计算结果并保存到数据库中
 */
public class SocialCalDataSave extends BaseDataSave {
    private static final Log log = LogFactory.getLog(SocialCalDataSave.class);
    /**
     * Names the app cache region and forms part of the lock key; the serialized batch, opKey,
     * floating task id and progress are all read from this region.
     */
    private String recordId;
    // 操作标识
    private String opKey;
    private Long taskId;
    /**
     * Id of the hcsi_sinsurgenrecord row whose counts are updated and to which the failure rows
     * point.
     */
    private Long reportId;
    /**
     * Number of details in this batch; successNum starts from it and drops by one for each failed
     * detail.
     */
    private int batchNum;

    /**
     * Cache key of this batch's Base64-serialized detail list, also logged as the batch id in
     * progress messages.
     */
    private String cacheSaveKey;
    /**
     * Failed details of this batch, written as hcsi_sinsurgendetail rows and counted as failures.
     */
    private List<SocialDetailDTO> failDetail;

    /**
     * Result data sources that mark a calculation person as adjusted when any of its entries
     * carries one of them.
     */
    public static final Set<String> ADJUST_DATA_SRC = Collections.unmodifiableSet(new HashSet<>(Arrays.asList("C", "R")));

    // 成功数量
    private int successNum;
    // 计算结果涉及的险种id集合
    private Set<Long> validItemIds;

    public SocialCalDataSave(String recordId, Long taskId, Long reportId, int batchNum, String cacheSaveKey) {
        this.recordId = recordId;
        this.taskId = taskId;
        this.reportId = reportId;
        this.batchNum = batchNum;
        this.cacheSaveKey = cacheSaveKey;
        this.failDetail = new ArrayList<>(10);
        validItemIds = new HashSet<>(16);
    }

    @Override
    protected void saveSocialDetail() {
        IAppCache appCache = AppCache.get(this.recordId);
        String socialDetails = appCache.get(this.cacheSaveKey, String.class);
        // The cached string is the Base64 form of this batch's serialized SocialDetailDTO list.
        List<SocialDetailDTO> detailResultList = SerializationUtils.deSerializeFromBase64(socialDetails);
        // Reset to the batch size here; buildSocialDetailDyCollection then subtracts failed
        // details, e.g. batchNum 30 with 2 failures leaves 28.
        successNum = batchNum;
        // opKey is read now because the forced release of the task mutex needs it later.
        opKey = appCache.get("opKey", String.class);
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hcsi_calperson");
        // Every detail is turned into a row, failed ones included, and the extension hook sees the
        // rows before they are written.
        List<DynamicObject> calPersonDys = buildSocialDetailDyCollection(detailResultList);
        SocialCalDataSaveExtServiceHelper.invokeWhenSocialCalDataSave(calPersonDys);
        helper.save(calPersonDys.toArray(new DynamicObject[0]));
        // 删除锁信息
        deleteCalPersonLock();
    }

    /**
     * 保存失败明细，更新计算记录的成功、失败数量及完成状态，并更新进度
     */
    @Override
    protected void updateSocialDetailReport() {
        // 用于标识任务是否完成的标志位，默认为false
        boolean isCalFinished = false;
        // Failure rows are saved outside the lock; only the shared counters below are serialized.
        HRBaseServiceHelper reportDetailHelper = new HRBaseServiceHelper("hcsi_sinsurgendetail");
        DynamicObjectCollection collection = buildCalReportDetail(reportDetailHelper);
        reportDetailHelper.save(collection);
        // Batches of one record share this lock, so count, progress and task item updates happen
        // one batch at a time. Each batch waits for the lock, so none of them is left out.
        String lockKey = "_updateSocialDetailProcess_" + recordId;
        try (DLock lock = DLock.create(lockKey)) {
            lock.lock();
            // Progress is updated here only while the record is unfinished; for a finishing batch
            // it is deferred until after the extension has run and the task mutex has been
            // released.
            isCalFinished = updateRecordCalNum();
            if (!isCalFinished) {
                updateProcess();
            }
            // Runs under the same lock because several batches may append items to the same task.
            updateInsuranceItems();
            lock.unlock();
        }
        // True for a batch whose addition brings success plus failure up to at least filecount.
        if (isCalFinished) {
            // 执行保存后扩展，并通过任务id和鉴权解锁计算任务
            SocialCalDataSaveExtServiceHelper.invokeAfterSocialCalDataSave(recordId, taskId);
            MutexServiceHelper.releaseForce("hcsi_sinsurtask", String.valueOf(taskId), opKey);
            // A fresh lock on the same key guards the final progress write, which marks the
            // progress complete once totals are reached.
            try (DLock lock = DLock.create(lockKey)) {
                lock.lock();
                updateProcess();
                lock.unlock();
            }
        }
    }

    /**
     * 构造失败计算信息
     *
     * @param helper 计算明细构造工具类
     * @return 失败计算信息集合
     */
    private DynamicObjectCollection buildCalReportDetail(HRBaseServiceHelper helper) {
        if (this.failDetail == null) {
            return null;
        }
        DynamicObjectCollection collection = new DynamicObjectCollection();
        // One generated id per failure row, matched to failDetail by index.
        long[] reportDetailIds = DB.genLongIds("hcsi_sinsurgendetail", failDetail.size());
        for (int index = 0; index < failDetail.size(); index++) {
            SocialDetailDTO detailDTO = failDetail.get(index);
            DynamicObject reportDetailDy = helper.generateEmptyDynamicObject();
            reportDetailDy.set("id", reportDetailIds[index]);
            reportDetailDy.set("sinsurfilev", detailDTO.getSinsurfilevId());
            reportDetailDy.set("employee", detailDTO.getEmployeeId());
            reportDetailDy.set("sinsurperiod", detailDTO.getSinsurperiodId());
            reportDetailDy.set("welfarepayer", detailDTO.getWelfarepayerId());
            reportDetailDy.set("sinsurstd", detailDTO.getSinsurstdvId());
            // Reasons longer than 255 characters are cut to their first 255, e.g. a 300-character
            // message keeps 255.
            reportDetailDy.set("failreason", detailDTO.getErrorInfo().length() > 255 ? detailDTO.getErrorInfo().substring(0, 255) : detailDTO.getErrorInfo());
            reportDetailDy.set("sinsurgenrecord", reportId);
            collection.add(reportDetailDy);
        }
        return collection;
    }

    /**
     * 更新计算结果表的成功数量和报表状态
     */
    private boolean updateRecordCalNum() {
        HRBaseServiceHelper recordHelper = new HRBaseServiceHelper("hcsi_sinsurgenrecord");
        QFilter filter = new QFilter("id", QCP.equals, reportId);
        // Reads the running totals, which earlier batches have already raised under the same lock.
        DynamicObject recordDy = recordHelper.queryOne("genstatus,filecount,successcount,failcount,genduration,starttime,endtime", new QFilter[]{filter});
        // 查询成功批次数量，失败批次数量
        int successCount = recordDy.getInt("successcount");
        int failCount = recordDy.getInt("failcount");
        // 加上本次保存的数量
        successCount += successNum;
        // 加上本次失败的数量
        failCount += failDetail.size();
        recordDy.set("successcount", successCount);
        recordDy.set("failcount", failCount);
        // 查询当前计算记录下总批次数量
        int fileCount = recordDy.getInt("filecount");
        // 检查当前计算完成
        boolean isCalFinished = false;
        // Example: filecount 100, stored 60 successes and 10 failures, and this batch adds 28 and
        // 2, giving 88 and 12. That sum of 100 reaches the count, so the record gets genstatus 1,
        // an endtime and a genduration in milliseconds since starttime.
        if (fileCount <= successCount + failCount) {
            Date now = new Date();
            // 标记当前计算完成
            recordDy.set("genstatus", "1");
            recordDy.set("endtime", now);
            // 计算报表总共的耗时
            recordDy.set("genduration", now.getTime() - recordDy.getDate("starttime").getTime());
            // 标记计算已完成
            isCalFinished = true;
        }
        // Saved whether or not the run has finished, so the next batch reads the new totals.
        recordHelper.saveOne(recordDy);
        return isCalFinished;
    }

    /**
     * Adds this batch to the cached progress and, when a floating background task id is cached,
     * reports the percentage and completion to it.
     */
    private void updateProcess() {
        IAppCache appCache = AppCache.get(this.recordId);
        String progressKey = String.format(Locale.ROOT, "CalTaskProgress_%s", this.recordId);
        CalTaskProgressInfoDTO calTaskProgressInfo = appCache.get(progressKey, CalTaskProgressInfoDTO.class);
        // Without cached progress, nothing is updated or reported.
        if (calTaskProgressInfo == null) {
            return;
        }
        log.info("updateProcess successNum : {}", successNum);
        int total = calTaskProgressInfo.getTotal();
        int success = calTaskProgressInfo.getSuccess() + successNum;
        int fail = calTaskProgressInfo.getFail() + failDetail.size();
        log.info("批次id：{}, 批次总数 : {}", cacheSaveKey, total);
        log.info("批次id：{}, 批次成功数 : {}, 批次失败数: {}", cacheSaveKey, successNum, failDetail.size());
        // 浮动任务
        String floatingTaskId = appCache.get("floatingTaskId", String.class);
        if (HRStringUtils.isNotEmpty(floatingTaskId)) {
            // Percent is integer division of processed items by total, e.g. 150 successes and 10
            // failures out of 200 give 80.
            HRBackgroundTaskHelper.getInstance().feedbackProgress(floatingTaskId, (success + fail) * 100 / total, "", null);
        }
        // 任务完成后，更新进度状态为完成2
        if (total <= success + fail) {
            // Status 2 is set once processed items reach the total.
            calTaskProgressInfo.setStatus(2);
            if (HRStringUtils.isNotEmpty(floatingTaskId)) {
                // 告知后台任务完成
                HRBackgroundTaskHelper.getInstance().feedbackStatus(floatingTaskId, "COMPLETED", "", null);
            }
        }
        calTaskProgressInfo.setSuccess(success);
        calTaskProgressInfo.setFail(fail);
        // The updated totals are written back so the next batch builds on them.
        appCache.put(progressKey, calTaskProgressInfo);
    }

    /**
     * 将详细计算结果转换成动态对象集合
     *
     * @param detailResultList 计算结果详细集合
     * @return 动态对象集合
     */
    private DynamicObjectCollection buildSocialDetailDyCollection(List<SocialDetailDTO> detailResultList) {
        if (detailResultList == null) {
            return null;
        }
        DynamicObjectType type = EntityMetadataCache.getDataEntityType("hcsi_calperson");
        // The same entity metadata is read twice: once as the data type used to create rows, and
        // once to reach the entryentity type for result rows.
        MainEntityType mainType = EntityMetadataCache.getDataEntityType("hcsi_calperson");
        EntityType entryType = mainType.getAllEntities().get("entryentity");
        DynamicObjectCollection collection = new DynamicObjectCollection();
        // Ids are generated up front for every detail and matched to it by index.
        long[] detailIds = DB.genLongIds("hcsi_calperson", detailResultList.size());
        for (int index = 0; index < detailResultList.size(); index++) {
            SocialDetailDTO detailDTO = detailResultList.get(index);
            DynamicObject detailDy = (DynamicObject) type.createInstance();
            detailDy.set("id", detailIds[index]);
            detailDy.set("sinsurfilev", detailDTO.getSinsurfilevId());
            detailDy.set("employee", detailDTO.getEmployeeId());
            detailDy.set("sinsurperson", detailDTO.getSinsurpersonId());
            detailDy.set("sinsurperiod", detailDTO.getSinsurperiodId());
            detailDy.set("perioddate", detailDTO.getPeriodDate());
            detailDy.set("welfarepayer", detailDTO.getWelfarepayerId());
            detailDy.set("sinsurstdv", detailDTO.getSinsurstdvId());
            detailDy.set("org", detailDTO.getOrgId());
            detailDy.set("country", detailDTO.getCountryId());
            detailDy.set("empgroup", detailDTO.getEmpgroupId());
            detailDy.set("sinsurstatus", detailDTO.getSinsurstatus());
            detailDy.set("sinsurtask", detailDTO.getSinsurtaskId());
            String calStatus = detailDTO.getCalstatus();
            detailDy.set("calstatus", calStatus);
            detailDy.set("pushstatus", detailDTO.getPushstatus());
            detailDy.set("filenumberdb", detailDTO.getFilenumber());
            detailDy.set("namedb", detailDTO.getName());
            detailDy.set("empnumberdb", detailDTO.getEmpnumber());
            // Each failed detail moves one count from success to failure, so successNum plus
            // failures stays at batchNum.
            if (CAL_STATUS_FAIL.equals(calStatus)) {
                this.failDetail.add(detailDTO);
                this.successNum--;
            }
            List<SocialDetailResultDTO> resultList = detailDTO.getResultList();
            // 即使没有计算结果也需要保存计算明细
            collection.add(detailDy);
            // Details without results keep an empty entry collection and leave isadjust unset.
            if (resultList != null) {
                boolean isAdjust = Boolean.FALSE;
                log.info("社保明细及结果详情为{}，{}", detailDTO.getEmployeeId(), SerializationUtils.toJsonString(resultList));
                DynamicObjectCollection resultCollection = detailDy.getDynamicObjectCollection("entryentity");
                // Entry seq follows the order of the result list, starting at 0.
                for (int seq = 0; seq < resultList.size(); seq++) {
                    SocialDetailResultDTO detailResult = resultList.get(seq);
                    DynamicObject entryEntity = (DynamicObject) entryType.createInstance();
                    entryEntity.set("seq", seq);
                    entryEntity.set("insuranceitem", detailResult.getInsuranceItemId());
                    entryEntity.set("numvalue", detailResult.getNumvalue());
                    entryEntity.set("amountvalue", detailResult.getAmountvalue());
                    entryEntity.set("isnull", detailResult.getIsnull());
                    entryEntity.set("currency", detailResult.getCurrencyId());
                    entryEntity.set("storagetype", detailResult.getStoragetype());
                    entryEntity.set("datasrc", detailResult.getDatasrc());
                    resultCollection.add(entryEntity);
                    // A single entry with source C or R flags the whole person as adjusted.
                    if (ADJUST_DATA_SRC.contains(detailResult.getDatasrc())) {
                        isAdjust = Boolean.TRUE;
                    }
                    // 记录计算结果涉及的险种
                    validItemIds.add(detailResult.getInsuranceItemId());
                }
                detailDy.set("isadjust", isAdjust);
                detailDy.set("entryentity", resultCollection);
            }
        }
        return collection;
    }

    /**
     * 将计算结果涉及的险种补充到任务的险种中
     */
    private void updateInsuranceItems() {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hcsi_sinsurtask");
        // Loads the full task so its multi-select insurance items can be extended and saved back.
        DynamicObject sinsurTaskDy = helper.loadSingle(taskId);
        if (!HRObjectUtils.isEmpty(sinsurTaskDy) && !validItemIds.isEmpty()) {
            DynamicObjectCollection sinsurItemDys = sinsurTaskDy.getDynamicObjectCollection("mulinsuranceitem");
            // fbasedataid_id holds each referenced insurance item id.
            Set<Long> existsItemIds = sinsurItemDys.stream().map(sinsurItemDy -> sinsurItemDy.getLong("fbasedataid_id")).collect(Collectors.toSet());
            // validItemIds is reduced in place to the ids missing from the task, and the task is
            // saved only when some remain.
            validItemIds.removeAll(existsItemIds);
            if (!validItemIds.isEmpty()) {
                validItemIds.forEach(itemId -> sinsurItemDys.addNew().set("fbasedataid_id", itemId));
                helper.saveOne(sinsurTaskDy);
            }
        }
    }

    /**
     * 删除社保计算结果锁
     */
    private void deleteCalPersonLock() {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hcsi_calpersonlock");
        // Deletes lock rows by task id.
        helper.deleteByFilter(new QFilter[]{new QFilter("sinsurtask", QCP.equals, taskId)});
    }
}
