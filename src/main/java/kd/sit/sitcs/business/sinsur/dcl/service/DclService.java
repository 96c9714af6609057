/*
 * Generates the declaration person rows of one declaration record for one batch of insurance file
 * boIds, and merges each batch's outcome into AppCache state shared by all batches of a run.
 * execute loads the current and previous period file versions, the matching insurance person
 * version and the declarations of other records into FileInfoDTOs. It then lets filterFileBoIds
 * choose modifyFileBoIds, builds one hcsi_dclperson row per chosen file with its base item and
 * type entries, and either inserts the rows or reconciles them with stored ones. Afterwards, under
 * a distributed lock keyed by cacheKey, it writes exception rows, decrements the record's
 * remaining file count and accumulates changed files and progress. The batch that brings the count
 * to zero deletes stale rows, recomputes the record's status and releases its mutex. The fields
 * hold one batch's state and are filled in the order execute calls its steps.
 */
package kd.sit.sitcs.business.sinsur.dcl.service;

import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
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
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sit.sitbp.business.history.BaseDataHisHelper;
import kd.sit.sitbp.business.servicehelper.MutexServiceHelper;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;
import kd.sit.sitbp.common.entity.declare.DclRecordCalDTO;
import kd.sit.sitbp.common.entity.social.CalTaskProgressInfoDTO;
import kd.sit.sitcs.business.sinsur.dcl.DclServiceHelper;
import kd.sit.sitcs.business.sinsur.dcl.entity.FileInfoDTO;
import kd.sit.sitcs.business.sinsur.dcl.helper.DclPersonExtServiceHelper;
import kd.sit.sitcs.business.sinsur.helper.SinsurHelper;

/**
 * Both filterFileBoIds and genTypeEntryColl are empty in this class, so this class on its own
 * selects no files and writes no type entries; a subclass override supplies them.
 */
public class DclService {

    private static final Log log = LogFactory.getLog(DclService.class);

    /**
     * Parameters of the record being computed: its id and name, current period id and end dates,
     * standards, insurance types, company, org, operation key and whether this run updates rows
     * already stored.
     */
    protected DclRecordCalDTO dclRecordCalDTO;
    /**
     * Only this batch's file boIds; its size drives the remaining-count and progress arithmetic in
     * updateResult.
     */
    protected Collection<Long> fileBoIds;
    /**
     * Names the AppCache region and the lock shared by every batch of one run, and is part of the
     * progress key.
     */
    protected String cacheKey;
    protected String batchId;

    /**
     * Used only as an initial capacity of the collections below, not as a limit on batch size.
     */
    private static final int SPLIT_SIZE = 500;

    // 缓存文件基本信息
    protected Map<Long, FileInfoDTO> fileInfoDTOMap = new HashMap<>(SPLIT_SIZE);

    // 所有在申报数据表中新增的档案
    protected Set<Long> allAddedFileBoIds ;

    // 当前文件所有的申报人员 按照文件boid 和变动类型分组 用于后续过滤文件以及修改原先申报的数据
    protected Map<Long, Map<String, List<DynamicObject>>> dclPersonDysGroupByFileBoIdAndModifyType = new HashMap<>(SPLIT_SIZE);

    //引用的险种
    protected Map<Long, Set<Long>> dclRecordIdAndRefInsurTypes = new HashMap<>(16);

    //修改的档案id
    protected Set<Long> modifyFileBoIds = new LinkedHashSet<>(SPLIT_SIZE);
    //要生成的申报人员
    protected List<DynamicObject> dclPersonDys = new ArrayList<>();
    //当前文件的险种基数信息 按照文件boid 和险种分组
    protected Map<Long, Map<Long, List<DynamicObject>>> currPeriodBaseInfoVDyGroupByFileBoIdAndInsurTypeId;

    /** 个人 id */
    private List<Long> personhrIds = new ArrayList<>(SPLIT_SIZE);
    /** 人员 id */
    private List<Long> employeeIds = new ArrayList<>(SPLIT_SIZE);

    //需要比对核心字段修改记录申报状态
    private static List<String> coreFields = new ArrayList<>(10);

    // 险种属性和险种项目的对应关系
    protected Table<Long, Long, Long> insurTypeIdPropIdAndItemIdTable;

    // 在这次申报中被删除的档案
    protected Set<Long> deleteFiles = new HashSet<>(64);
    /**
     * Files reported as added: every saved file in insert mode, or in update mode each regenerated
     * file outside the authorized set.
     */
    protected Set<Long> addFiles = new HashSet<>(64);
    /**
     * In update mode, the authorized files whose regenerated row differs from the stored one.
     */
    protected Set<Long> updateFiles = new HashSet<>(64);
    // execute 失败时本批档案计为失败
    private boolean executeFailed;

    /**
     * Stored rows are read with these fields so that their entryentitytype and entryentityitem
     * entries can be compared in updateDclPerson.
     */
    protected static final String OLD_QUERY_FIELDS = "sinsurfile.id,sinsurfilev.id,sinsurpersonv.id,sinsurpersonv.id,percrev.id,insurtypeprop,insurtype.id,numvalue,insuranceitem.id";

    static {
        // Compared in this order by isDclPersonDyModified; the first reference that differs marks
        // the file as changed.
        coreFields.add("sinsurfilev");
        coreFields.add("sinsurpersonv");
        coreFields.add("percrev");
    }

    /**
     * fileBoIds is kept as the given list, not copied; allAddedFileBoIds starts empty and is sized
     * to the batch.
     */
    public DclService(String cacheKey, String batchId, DclRecordCalDTO dclRecordCalDTO, List<Long> fileBoIds, Table<Long, Long, Long> insurTypeIdPropIdAndItemIdTable) {
        this.cacheKey = cacheKey;
        this.batchId = batchId;
        this.dclRecordCalDTO = dclRecordCalDTO;
        this.fileBoIds = fileBoIds;
        this.allAddedFileBoIds = new HashSet<>(fileBoIds.size());
        this.insurTypeIdPropIdAndItemIdTable = insurTypeIdPropIdAndItemIdTable;
    }

    /**
     * The steps run in this order because filterFileBoIds relies on the DTOs and earlier
     * declarations loaded in step 1, and packaging only covers files it puts into modifyFileBoIds.
     * Any exception is logged and swallowed; the batch's files then keep their stored rows and count
     * as failed. The finally block still runs updateResult, so the batch always counts toward
     * progress and the record's remaining file count.
     */
    public void execute() {
        try {
            // 1 查询档案 以及之前的申报数据
            queryFileInfoAndDclPersonInfo();
            // 2 筛选需要生产申报数据的档案 (有变更的档案)  并且记录被删除的档案
            filterFileBoIds();
            // 3 封装申报数据
            packageDclPersonDys();

            // Update mode reconciles with rows already stored for this record; otherwise every
            // generated row is saved as is.
            if (this.dclRecordCalDTO.getUpdate()) {
                updateDclPerson();
            } else {
                DclPersonExtServiceHelper.dclPersonDataSaveBefore(dclPersonDys);
                DclServiceHelper.DCL_PERSON_HELPER.save(dclPersonDys.toArray(new DynamicObject[0]));
                // In insert mode every saved file counts as added and is kept by the final cleanup
                // in releaseCurrRecord.
                dclPersonDys.forEach(entityDy -> addFiles.add(entityDy.getLong("sinsurfile")));
                allAddedFileBoIds.addAll(this.addFiles);
            }

        } catch (Exception exception) {
            log.error("DclService.execute, error info is : ", exception);
            // Kept out of the final batch's deletion of expired rows.
            allAddedFileBoIds.addAll(fileBoIds);
            executeFailed = true;
            return;
        } finally {
            // 4 记录异常档案 更新申报记录状态以及进度

            updateResult();
        }

    }

    /**
     * Reconciles freshly generated rows with those already stored for this record instead of
     * replacing them all. A file not yet in the record is inserted. A stored file not returned by
     * getAuthorizedDclPersonDys has its row deleted and regenerated. An authorized file that
     * differs in a core field, in its type entries or in its item values is deleted and
     * regenerated. An authorized, identical file is left untouched.
     */
    private void updateDclPerson() {
        // 1 取最新的申报数据
        Map<Long, DynamicObject> personMap = this.dclPersonDys.stream().collect(Collectors.toMap(entityDy -> entityDy.getLong("sinsurfile"), entityDy -> entityDy, (oldVal, newVal) -> oldVal));

        Set<Long> newFileBoIds = personMap.keySet();
        // Every regenerated file counts as present for the final cleanup, including files whose
        // stored row is left untouched below.
        allAddedFileBoIds.addAll(newFileBoIds);

        // 2 查询界面上之前数据的申报数据
        Map<Long, DynamicObject> existedPersonMap = getExistedPersonMap(newFileBoIds);

        log.info("DclService.updateDclPerson: newFileBoIds is {}", newFileBoIds);
        log.info("DclService.updateDclPerson: all file boid is {}", existedPersonMap.keySet().toString());

        // 3 获取有权限修改的申报人员
        Set<Long> authorizedFileBoIds = getAuthorizedDclPersonDys(newFileBoIds);
        log.info("DclService.updateDclPerson: authorizedFileBoIds is {}", authorizedFileBoIds);

        // 1 筛选出数据库中不存在的fileBoIds (新增档案)
        Set<Long> newFilesInDb = new HashSet<>(newFileBoIds);
        newFilesInDb.removeAll(existedPersonMap.keySet());
        log.info("DclService.updateDclPerson: newFilesInDb is {}", newFilesInDb);

        // 2 筛选出原先界面上存在，且本次需要更新但是没有权限修改 (需要删除)
        addFiles = new HashSet<>(newFileBoIds);
        addFiles.removeAll(authorizedFileBoIds);

        // 3 原先界面上存在,且本次需要更新的档案
        Set<Long> updateFileInDb = new HashSet<>(addFiles);
        // Stored but not authorized: these rows are deleted and regenerated.
        updateFileInDb.removeAll(newFilesInDb);
        log.info("DclService.updateDclPerson: updateFileInDb is {}", updateFileInDb);

        // 4 筛选出申报数据和界面上的数据差别大的档案 (需要修改)
        updateFiles = newFileBoIds.stream().filter(authorizedFileBoIds::contains).collect(Collectors.toSet());

        Iterator<Long> iterator = updateFiles.iterator();
        while (iterator.hasNext()) {
            Long updateFileId = iterator.next();
            // Both getExistedPersonMap and getAuthorizedDclPersonDys filter by this record and
            // these files, so an authorized file has a stored row here.
            DynamicObject existedPerson = existedPersonMap.get(updateFileId);
            DynamicObject newPerson = personMap.get(updateFileId);
            // A differing core reference keeps the file in updateFiles without comparing entries.
            boolean isChanged = isDclPersonDyModified(existedPerson, newPerson);
            if (isChanged) {
                continue;
            }
            DynamicObjectCollection existedEntryEntityType = existedPerson.getDynamicObjectCollection("entryentitytype");
            DynamicObjectCollection newEntryEntityType = newPerson.getDynamicObjectCollection("entryentitytype");

            // Each side maps insurance type to its prop, keeping the first entry of a repeated
            // type; the stored side reads the type through its .id path.
            Map<Long, String> oldTypes = existedEntryEntityType.stream().collect(
                    Collectors.toMap(entityDy -> entityDy.getLong("insurtype.id"),
                            entityDy -> entityDy.getString("insurtypeprop"),
                            (oldVal, newVal) -> oldVal, HashMap::new));

            Map<Long, String> newType = newEntryEntityType.stream().collect(
                    Collectors.toMap(entityDy -> entityDy.getLong("insurtype"),
                            entityDy -> entityDy.getString("insurtypeprop"),
                            (oldVal, newVal) -> oldVal, HashMap::new));

            // Map equality ignores entry order and seq, so identical entries in another order
            // count as unchanged.
            if (!oldTypes.equals(newType)) {
                continue;
            }

            DynamicObjectCollection existedEntryEntityItem = existedPerson.getDynamicObjectCollection("entryentityitem");
            DynamicObjectCollection newEntryEntityItem = newPerson.getDynamicObjectCollection("entryentityitem");

            // Item values are compared as the strings getString returns, keyed by insurance item,
            // with the first entry of a repeated item kept.
            Map<Long, String> oldBases = existedEntryEntityItem.stream().collect(Collectors.toMap(
                    entryEntityItem -> entryEntityItem.getLong("insuranceitem.id"),
                    entryEntityItem -> entryEntityItem.getString("numvalue"), (oldVal, newVal) -> oldVal, HashMap::new));

            Map<Long, String> newBases = newEntryEntityItem.stream().collect(Collectors.toMap(
                    entryEntityItem -> entryEntityItem.getLong("insuranceitem"),
                    entryEntityItem -> entryEntityItem.getString("numvalue"), ((oldVal, newVal) -> oldVal), HashMap::new));

            if (!oldBases.equals(newBases)) {
                continue;
            }

            // Identical in core fields, types and items: the file leaves updateFiles and its
            // stored row stays as it is.
            iterator.remove();
        }
        log.info("DclService.updateDclPerson: updateFiles is {}", updateFiles);

        Set<Long> needUpdateFile = new HashSet<>(updateFileInDb);
        needUpdateFile.addAll(updateFiles);
        log.info("DclService.updateDclPerson: needUpdateFile is {}", needUpdateFile);

        // 5 删除原先界面上存在且在数据库中存在的档案和没有权限的档案
        deleteDclPerson(needUpdateFile);
        needUpdateFile.addAll(newFilesInDb);

        // Rows of untouched files are dropped before saving, so no second row is written beside
        // the stored one.
        this.dclPersonDys.removeIf(dclPersonDy -> !needUpdateFile.contains(dclPersonDy.getLong("sinsurfile")));

        DclPersonExtServiceHelper.dclPersonDataSaveBefore(dclPersonDys);
        DclServiceHelper.DCL_PERSON_HELPER.save(this.dclPersonDys.toArray(new DynamicObject[0]));
    }

    /**
     * Serializes the shared AppCache bookkeeping of all batches that share this cacheKey. Each
     * batch waits for the lock, so every batch's files are counted and merged into the record's
     * totals.
     */
    private void updateResult() {
        String lockKey = "_updateDclPersonProcess_" + cacheKey;
        // Closing the lock releases it when a step throws.
        try (DLock lock = DLock.create(lockKey)) {
            lock.lock();
            // Exception rows are saved before releaseCurrRecord, whose final updateLastDclRecord
            // counts them into the record's fileexp.
            updateDclFileExps();

            releaseCurrRecord();

            // Runs after releaseCurrRecord, so on the last batch deleteFiles already holds the
            // files removed by the final cleanup.
            recordChangedFiles();

            // Progress is counted last, so when completion is reported the record has already been
            // finalized and released.
            handleProgress();

            lock.unlock();
        }
    }

    // 为不属于本次申报方案的档案生成异常记录
    private void updateDclFileExps() {
        if (modifyFileBoIds != null) {
            Set<Long> lastFileBoIds = new LinkedHashSet<>(modifyFileBoIds);
            // Drops files whose standard boId is among the record's standards, leaving the others;
            // a file without a DTO is tested with a fresh FileInfoDTO's standard.
            lastFileBoIds.removeIf(modifyFileId -> dclRecordCalDTO.getStandardBoIds().contains(fileInfoDTOMap.getOrDefault(modifyFileId, new FileInfoDTO()).getStandardBoId()));
            if (lastFileBoIds.size() == 0) {
                return;
            }
            List<DynamicObject> dclFileExpDys = new ArrayList<>(lastFileBoIds.size());
            for (Long modifyFileBoId : lastFileBoIds) {
                FileInfoDTO fileInfoDTO = fileInfoDTOMap.get(modifyFileBoId);
                // Files without a DTO or a current version id get no exception row.
                if (fileInfoDTO != null && fileInfoDTO.getCurrFileVId() != null) {
                    dclFileExpDys.add(createDclFileExpRecord(fileInfoDTO.getCurrFileVId()));
                }
            }
            DclServiceHelper.DCL_FILE_EXP_HELPER.save(dclFileExpDys.toArray(new DynamicObject[0]));
            if (dclFileExpDys.size() > 0) {
                IAppCache appCache = AppCache.get(this.cacheKey);
                // A list, so the record id is appended once for each batch that wrote exception
                // rows.
                List<Long> warnDclRecordList = appCache.get("hcsi_dclfileexp", List.class);
                if (warnDclRecordList == null) {
                    warnDclRecordList = new ArrayList<>(10);
                }
                warnDclRecordList.add(dclRecordCalDTO.getDclRecordId());
                appCache.put("hcsi_dclfileexp", warnDclRecordList);
            }
        }
    }

    /**
     * Every file of the batch counts as a success, or as a failure when execute failed. Example:
     * total 1200, cached success 500 and a batch of 500 give success 1000 and progress
     * 1000 * 100 / 1200 = 83 with integer division. A total of 0 reports 100.
     */
    private void handleProgress() {
        IAppCache appCache = AppCache.get(this.cacheKey);
        String progressKey = String.format(Locale.ROOT, "DclRecordProgress_%s", cacheKey);
        CalTaskProgressInfoDTO calTaskProgressInfo = appCache.get(progressKey,
                CalTaskProgressInfoDTO.class);
        if (calTaskProgressInfo == null) {
            // Without the shared progress entry nothing is counted or reported for this batch.
            log.error("DclService.handleProgress, cacheKey is {}, calTaskProgressInfo is null.", cacheKey);
            return;
        }
        log.info("DclService.handleProgress ========, {}, {}", calTaskProgressInfo.getSuccess(), fileBoIds.size());
        // 业务层成功数
        int successNum = executeFailed ? 0 : fileBoIds.size();
        // 总任务数
        int total = calTaskProgressInfo.getTotal();
        // 成功数
        int success = calTaskProgressInfo.getSuccess() + successNum;
        // 失败数
        int fail = calTaskProgressInfo.getFail() + fileBoIds.size() - successNum;
        log.info("DclService.handleProgress cacheSaveKey is {}, total is {}, successNum is {}", cacheKey, total, successNum);
        String floatingDclRecordId = appCache.get("floatingDclRecordId", String.class);
        Map<String, Object> params = new HashMap<>(4);
        params.put("cacheKey", cacheKey);
        params.put("successfulDclRecordNum", calTaskProgressInfo.getTaskNum());
        params.put("isDclRecordListView", Boolean.TRUE.equals(appCache.get("isUpdateDclPersonList", Boolean.class)));

        // Progress goes to the background task only when a task id was cached for the run.
        if (HRStringUtils.isNotEmpty(floatingDclRecordId)) {
            try {
                int progress = total == 0 ? 100 : (success + fail) * 100 / total;
                HRBackgroundTaskHelper.getInstance().feedbackProgress(floatingDclRecordId, progress, "", params);
            } catch (Exception exp) {
                log.error("DclService.handleProgress, HRBackgroundTaskHelper.feedbackProgress error, ", exp);
            }
        }
        // Completion is detected when cumulative success plus fail reaches total; status 2 is
        // stored on the cached DTO written back below.
        if (total <= success + fail) {
            calTaskProgressInfo.setStatus(2);
            try {
                HRBackgroundTaskHelper.getInstance().feedbackStatus(floatingDclRecordId, "COMPLETED", "", params);
            } catch (Exception exp) {
                log.error("DclService.handleProgress, HRBackgroundTaskHelper.feedbackStatus error, ", exp);
            }
        }
        calTaskProgressInfo.setSuccess(success);
        calTaskProgressInfo.setFail(fail);

        // Written back inside the lock, so the read-modify-write of success and fail is serialized
        // with the other batches.
        appCache.put(progressKey, calTaskProgressInfo);
    }

    private void releaseCurrRecord() {
        IAppCache appCache = AppCache.get(this.cacheKey);
        // Remaining file count of the record across batches. Example: 1200 with batches of 500,
        // 500 and 200 leaves 700, 200 and then 0, and only the third batch runs the final branch.
        int fileSize = appCache.get(dclRecordCalDTO.getDclRecordId() + "fileSize", Integer.class);
        // This local set shadows the field: it is the record's union over all batches, while
        // this.allAddedFileBoIds is this batch's part.
        Set<Long> allAddedFileBoIds = appCache.get(dclRecordCalDTO.getDclRecordId() + "allAddedFileBoIds", Set.class);
        if (allAddedFileBoIds == null) {
            allAddedFileBoIds = new HashSet<>(this.fileBoIds.size());
        }
        fileSize -= this.fileBoIds.size();
        allAddedFileBoIds.addAll(this.allAddedFileBoIds);
        log.info("DclService.releaseCurrRecord, recordId is {}, recordName is {}, file size is {}, fileBoIds size is {}, opKey is {}", dclRecordCalDTO.getDclRecordId(), dclRecordCalDTO.getDclRecordName(), fileSize, this.fileBoIds.size(), dclRecordCalDTO.getOpKey());
        if (fileSize <= 0) {
            // 将已经失效的档案去掉
            deleteFiles.addAll(getAuthorizedDclPersonDys(null));
            deleteFiles.removeAll(allAddedFileBoIds);

            deleteDclPerson(deleteFiles);

            // Clearing the union lets a later run of this record start from an empty set.
            appCache.remove(dclRecordCalDTO.getDclRecordId() + "allAddedFileBoIds");
            updateLastDclRecord();
            log.info("DclService.releaseCurrRecord: release record successfully.");
            // Force-releases the record's mutex for this operation key once its last batch has
            // finished.
            MutexServiceHelper.releaseForce("hcsi_dclrecord", String.valueOf(dclRecordCalDTO.getDclRecordId()), dclRecordCalDTO.getOpKey());
        } else {
            appCache.put(dclRecordCalDTO.getDclRecordId() + "fileSize", fileSize);
            appCache.put(dclRecordCalDTO.getDclRecordId() + "allAddedFileBoIds", allAddedFileBoIds);
        }
    }

    private void recordChangedFiles() {
        IAppCache appCache = AppCache.get(this.cacheKey);
        // Changed-file tracking runs only when the run set the isUpdateDclPersonList flag.
        if (Boolean.TRUE.equals(appCache.get("isUpdateDclPersonList", Boolean.class))) {
            Set<Long> sumFileBoIds = new HashSet<>(addFiles);
            sumFileBoIds.addAll(updateFiles);
            sumFileBoIds.addAll(deleteFiles);

            // 查询变动档案的当期版本id
            List<DynamicObject> currPeriodFileVDys = getSinsurFileVDys(sumFileBoIds, "id,boid", dclRecordCalDTO.getPeriodEndDate());
            Map<Long, Long> fileBoIdAndFileVIdMap = currPeriodFileVDys.stream()
                    .collect(Collectors.toMap(fileDy -> fileDy.getLong("boid"), fileDy -> fileDy.getLong("id"), (oldVal, newVal) -> oldVal));
            cacheFileVIds(appCache, addFiles, "addFiles", fileBoIdAndFileVIdMap);
            cacheFileVIds(appCache, updateFiles, "updateFiles", fileBoIdAndFileVIdMap);
            cacheFileVIds(appCache, deleteFiles, "deleteFiles", fileBoIdAndFileVIdMap);
        }
    }

    /**
     * cacheKey here is the entry name inside the AppCache, shadowing the field; the version ids of
     * all batches are merged into one set per name.
     */
    private void cacheFileVIds(IAppCache appCache, Collection<Long> fileBoIds, String cacheKey, Map<Long, Long> fileBoIdAndFileVIdMap) {
        if (fileBoIds != null && fileBoIds.size() > 0) {
            List<Long> addFileVIds = fileBoIds.stream()
                    .map(fileBoIdAndFileVIdMap::get)
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());
            Set<Long> cacheFileVIds = appCache.get(cacheKey, Set.class);
            if (cacheFileVIds == null) {
                cacheFileVIds = new HashSet<>(64);
            }
            cacheFileVIds.addAll(addFileVIds);
            appCache.put(cacheKey, cacheFileVIds);
        }
    }

    /**
     * Both null counts as equal and one null as changed; values are compared as the strings
     * getFieldValue returns.
     */
    private boolean isDclPersonDyModified(DynamicObject existedPerson, DynamicObject newPerson) {
        boolean isChanged = false;
        for (String coreField : DclService.coreFields) {
            Object oldValue = getFieldValue(existedPerson, coreField);
            Object newValue = getFieldValue(newPerson, coreField);
            isChanged = oldValue != null && !oldValue.equals(newValue) || (oldValue == null && newValue != null);
            if (isChanged) {
                break;
            }
        }
        return isChanged;
    }

    /**
     * A value holding a DynamicObject becomes that object's id string, any other value its
     * String.valueOf, so a reference with id 1001 and a stored Long 1001 both give "1001".
     */
    private String getFieldValue(DynamicObject personDy, String coreField) {
        Object fieldValue = personDy.get(coreField);
        if (fieldValue instanceof DynamicObject) {
            fieldValue = ((DynamicObject) fieldValue).getString("id");
        }
        if (fieldValue != null) {
            fieldValue = String.valueOf(fieldValue);
        }
        return (String) fieldValue;
    }

    /**
     * Looks up the related personal, trial period and labour relation records once for the whole
     * batch, keeping the first row per person or employee, then builds one unsaved row per file of
     * modifyFileBoIds that has a DTO.
     */
    private void packageDclPersonDys() {
        // 当期的人员任职经历
        List<DynamicObject> percreDys = getPercreDys();
        Map<Long, DynamicObject> percreGroupByPersonId = percreDys.stream().collect(Collectors.toMap(entityDy -> entityDy.getLong("person.id"),
                entityDy -> entityDy, (oldVal, newVal) -> oldVal));

        // 人员子集 用于生产数据
        List<DynamicObject> personPropDys = getPersonPropDys();
        Map<Long, DynamicObject> personPropGroupByPersonId = personPropDys.stream().collect(Collectors.toMap(entityDy -> entityDy.getLong("person.id"),
                entityDy -> entityDy, (oldVal, newVal) -> oldVal));

        // 试用期 用于生成数据
        List<DynamicObject> trialPeriodDys = getTrialPeriodDys(dclRecordCalDTO.getPeriodEndDate());
        Map<Long, DynamicObject> trialPeriodGroupByEmployeeId = trialPeriodDys.stream().collect(Collectors.toMap(entityDy -> entityDy.getLong("employee.id"),
                entityDy -> entityDy, (oldVal, newVal) -> oldVal));

        // 人员劳动关系 用于生成数据
        List<DynamicObject> empEntrelDys = getEmpEntrelDys(dclRecordCalDTO.getPeriodEndDate());
        Map<Long, DynamicObject> empEntrelDysGroupByEmployeeId = empEntrelDys.stream().collect(Collectors.toMap(entityDy -> entityDy.getLong("employee.id"),
                entityDy -> entityDy, (oldVal, newVal) -> oldVal));

        // Queried only when nothing set the map earlier, and then only for modifyFileBoIds.
        if (currPeriodBaseInfoVDyGroupByFileBoIdAndInsurTypeId == null) {
            currPeriodBaseInfoVDyGroupByFileBoIdAndInsurTypeId = queryBaseInfo(this.modifyFileBoIds, dclRecordCalDTO.getPeriodEndDate());
        }
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("hcsi_dclperson");
        EntityType typeEntityType = dataEntityType.getAllEntities().get("entryentitytype");
        EntityType itemEntityType = dataEntityType.getAllEntities().get("entryentityitem");

        // 以要修改的档案为主 生成申报数据
        for (Long modifyFileBoId : this.modifyFileBoIds) {
            FileInfoDTO dto = fileInfoDTOMap.get(modifyFileBoId);
            // Files without a current-period version have no DTO and get no row.
            if (dto == null) {
                continue;
            }
            Long personId = dto.getCurrPersonId();
            Long employeeId = dto.getCurrEmployeeId();

            DynamicObject dclPersonDy = (DynamicObject) dataEntityType.createInstance();

            // 基本信息
            dclPersonDy.set("sinsurfilev", dto.getCurrFileVId());
            dclPersonDy.set("billno", dto.getCurrFileVNumber());
            // New rows get dclstatus C, the value getAuthorizedDclPersonDys selects, so they stay
            // candidates for later updates and for the final cleanup.
            dclPersonDy.set("billstatus", "C");
            dclPersonDy.set("sinsurfile", modifyFileBoId);
            dclPersonDy.set("employee", dto.getCurrEmployeeId());
            dclPersonDy.set("namedb", dto.getName());
            dclPersonDy.set("empnumberdb", dto.getEmpnumber());
            dclPersonDy.set("sinsurpersonv", dto.getCurrFilePersonVId());
            dclPersonDy.set("sinsurperiod", dclRecordCalDTO.getCurrPeriodId());
            dclPersonDy.set("insuredcompany", dclRecordCalDTO.getCompanyId());
            dclPersonDy.set("org", dclRecordCalDTO.getOrgId());

            // 人员子集
            DynamicObject percreDy = percreGroupByPersonId.get(personId);
            if (percreDy != null) {
                dclPersonDy.set("percrev", percreDy.getLong("sourcevid"));
            }

            DynamicObject personPropDy = personPropGroupByPersonId.get(personId);
            if (personPropDy != null) {
                dclPersonDy.set("pernontsprop", personPropDy.getLong("sourcevid"));
            }
            // 人员劳动关系
            DynamicObject empEntrelDy = empEntrelDysGroupByEmployeeId.get(employeeId);
            if (empEntrelDy != null) {
                dclPersonDy.set("empentrelv", empEntrelDy.getLong("id"));
            }
            // 试用期
            DynamicObject trialPeriodDy = trialPeriodGroupByEmployeeId.get(employeeId);
            if (trialPeriodDy != null) {
                dclPersonDy.set("trialperiodv", trialPeriodDy.getLong("id"));
            }

            // 业务信息
            dclPersonDy.set("dclrecord", dclRecordCalDTO.getDclRecordId());
            dclPersonDy.set("dclstatus", "C");

            // 生成险种基数分录
            Map<Long, List<DynamicObject>> currPeriodBaseInfosVDyGroupByInsurTypeId = currPeriodBaseInfoVDyGroupByFileBoIdAndInsurTypeId.get(modifyFileBoId);
            // A file without insured bases gets no item entries.
            if (currPeriodBaseInfosVDyGroupByInsurTypeId != null) {
                int i = 1;
                DynamicObjectCollection itemEntryEntity = dclPersonDy.getDynamicObjectCollection("entryentityitem");
                for (Map.Entry<Long, List<DynamicObject>> entry : currPeriodBaseInfosVDyGroupByInsurTypeId.entrySet()) {
                    Long insurTypeId = entry.getKey();
                    List<DynamicObject> baseList = entry.getValue();
                    for (DynamicObject base : baseList) {
                        DynamicObject itemEntity = (DynamicObject) itemEntityType.createInstance();
                        long insurancePropId = base.getLong("entryentity.insuranceprop.id");
                        // seq is taken before the mapping check, so skipped bases leave gaps:
                        // three bases with the second unmapped give seqs 1 and 3.
                        itemEntity.set("seq", i++);
                        // Lookup by insurance type and insurance prop; a pair with no item yields
                        // null and that base is skipped.
                        Long insurItemId = insurTypeIdPropIdAndItemIdTable.get(insurTypeId, insurancePropId);
                        if (insurItemId == null) {
                            continue;
                        }
                        itemEntity.set("insuranceitem", insurItemId);
                        itemEntity.set("numvalue", base.getString("entryentity.numvalue"));
                        itemEntryEntity.add(itemEntity);
                    }
                }
            }
            DynamicObjectCollection typeEntryEntity = dclPersonDy.getDynamicObjectCollection("entryentitytype");
            // Type entries come only from genTypeEntryColl, which adds none in this class.
            genTypeEntryColl(typeEntityType, modifyFileBoId, typeEntryEntity);

            dclPersonDys.add(dclPersonDy);
        }
    }

    private void addAuditFilter(QFilter filter) {
        filter.and("status", QCP.equals, "C");
    }

    /**
     * Restricts every query built by getLatestHistoryFilter to the three listed datastatus values.
     */
    private void addEffectFilter(QFilter filter) {
        filter.and("datastatus", QCP.in, Arrays.asList("1", "0", "2"));
    }

    /**
     * Empty here; an override is what fills a row's type entries, for instance through
     * initTypeEntry.
     */
    protected void genTypeEntryColl(EntityType entityType, Long fileId, DynamicObjectCollection typeEntryEntity) {}

    /**
     * Appends one entry per type id, numbered from 1 in the set's iteration order, all carrying
     * the same dclTypeProp; an empty set adds nothing.
     */
    protected void initTypeEntry(EntityType entityType, DynamicObjectCollection typeEntryEntity, Set<Long> increaseTypeIds, String dclTypeProp) {
        int seq = 1;
        for (Long insurTypeId : increaseTypeIds) {
            DynamicObject typeEntry = (DynamicObject) entityType.createInstance();
            typeEntry.set("seq", seq);
            typeEntry.set("insurtypeprop", dclTypeProp);
            typeEntry.set("insurtype", insurTypeId);
            typeEntryEntity.add(typeEntry);
            seq++;
        }
    }

    /**
     * Does nothing here, so modifyFileBoIds and deleteFiles stay empty and no rows are generated
     * unless an override fills them.
     */
    public void filterFileBoIds() {
    }

    /**
     * Must run first: it fills fileInfoDTOMap, personhrIds and employeeIds, which every later
     * query and step reads.
     */
    private void queryFileInfoAndDclPersonInfo() {
        // 1 查询当前期业务档案的信息
        String selectFields = "id,number,boid,employee.id,employee.empnumber,person.id,person.name,sinsurstatus,bsed,bsled,welfarepayer.id,welfarepayer.placeofwelfare.id";
        // Only versions valid at the current period end, sorted by boid.
        List<DynamicObject> currPeriodFileVDys = getSinsurFileVDys(this.fileBoIds, selectFields, dclRecordCalDTO.getPeriodEndDate());

        // 查询文件与方案的对应关系
        Map<Long, Long> fileBoIdAndStdBoIdMap = getFileBoIdAndRefStdBoId();

        // If one boid has several valid versions, the later row replaces the DTO built from the
        // earlier one.
        for (DynamicObject currPeriodFileVDy : currPeriodFileVDys) {
            long boid = currPeriodFileVDy.getLong("boid");
            long personId = currPeriodFileVDy.getLong("person.id");
            long employeeId = currPeriodFileVDy.getLong("employee.id");
            FileInfoDTO dto = new FileInfoDTO();
            dto.setBoId(boid);
            dto.setCurrEmployeeId(employeeId);
            dto.setCurrFileVNumber(currPeriodFileVDy.getString("number"));
            dto.setCurrPersonId(personId);
            dto.setCurrFileStatus(currPeriodFileVDy.getString("sinsurstatus"));
            dto.setCurrFileVId(currPeriodFileVDy.getLong("id"));

            // Duplicates are kept; the lists only feed IN filters of later queries.
            personhrIds.add(personId);
            employeeIds.add(employeeId);

            dto.setCurrInsuredAreaId(currPeriodFileVDy.getLong("welfarepayer.placeofwelfare.id"));
            dto.setCurrCompanyId(currPeriodFileVDy.getLong("welfarepayer.id"));

            dto.setName(currPeriodFileVDy.getString("person.name"));
            dto.setEmpnumber(currPeriodFileVDy.getString("employee.empnumber"));

            // Null when the file has no entry in the file-to-standard mapping.
            dto.setStandardBoId(fileBoIdAndStdBoIdMap.get(boid));
            fileInfoDTOMap.put(boid, dto);
        }

        // 2 上期业务档案的信息的信息
        selectFields = "id,boid,sinsurstatus,bsed,bsled";
        // From the previous period only status and version id are taken, and only for files that
        // have a current DTO.
        List<DynamicObject> lastPeriodFileVDys = getSinsurFileVDys(this.fileBoIds, selectFields, dclRecordCalDTO.getLastPeriodEndDate());
        for (DynamicObject object : lastPeriodFileVDys) {
            long boid = object.getLong("boid");
            FileInfoDTO dto = fileInfoDTOMap.get(boid);
            if (dto != null) {
                dto.setLastFileStatus(object.getString("sinsurstatus"));
                dto.setLastFileVId(object.getLong("id"));
            }
        }

        // 3 社保人员信息
        List<DynamicObject> allSinsurPersonVDys = getSinsurPersonVDys();
        Map<Long, List<DynamicObject>> sinsurPersonVDysGroupByPersonId = allSinsurPersonVDys.stream().collect(Collectors.groupingBy(key -> key.getLong("person.id")));
        for (FileInfoDTO dto : fileInfoDTOMap.values()) {
            Long currPersonId = dto.getCurrPersonId();
            List<DynamicObject> sinsurPersonVDys = sinsurPersonVDysGroupByPersonId.get(currPersonId);
            if (sinsurPersonVDys != null) {
                for (DynamicObject sinsurPersonVDy : sinsurPersonVDys) {
                    long insuredAreaId = sinsurPersonVDy.getLong("placeofwelfare.id");
                    // Only a person version in the file's own welfare place is linked; an area id
                    // of 0 never matches, and with several matches the last one wins.
                    if (insuredAreaId != 0 && insuredAreaId == dto.getCurrInsuredAreaId()) {
                        dto.setCurrFilePersonVId(sinsurPersonVDy.getLong("id"));
                    }
                }
            }
        }

        // 4 申报人员信息
        String selectProps = "id,sinsurfile.id,dclrecord.id,dclrecord.modifytype";
        // Rows of other records in the same period with dclstatus A, across all modify types,
        // grouped by file and by that record's modify type.
        List<DynamicObject> dclPersonDys = getDclPersonDys(this.fileBoIds, Optional.empty(), selectProps);
        this.dclPersonDysGroupByFileBoIdAndModifyType = dclPersonDys.stream().collect(Collectors.groupingBy(dclPersonDy -> dclPersonDy.getLong("sinsurfile.id"),
                Collectors.groupingBy(dclPersonDy -> dclPersonDy.getString("dclrecord.modifytype"))));

        Set<Long> dclrecordIds = dclPersonDys.stream().map(dclPersonDy -> dclPersonDy.getLong("dclrecord.id")).collect(Collectors.toSet());
        // Insurance types referenced by those other records, read later by checkInsurTypesSame.
        this.dclRecordIdAndRefInsurTypes = getDclRecordIdAndRefInsurTypes(dclrecordIds);
    }

    // 获取档案跟方案的对应关系
    private Map<Long, Long> getFileBoIdAndRefStdBoId() {
        // Keeps the first standard per file when the helper returns several.
        List<DynamicObject> fileBoIdAndRefStdDys = SinsurHelper.getSinsurFileAndRefStd(this.fileBoIds, dclRecordCalDTO.getStandardBoIds(), dclRecordCalDTO.getPeriodEndDate());
        return fileBoIdAndRefStdDys.stream().collect(Collectors.toMap(
                fileBoIdAndRefStdDy -> fileBoIdAndRefStdDy.getLong("sinsurfile.id"), fileBoIdAndRefStdDy ->
                        fileBoIdAndRefStdDy.getLong("sinsurstd.id"), (oldVal, newVal) -> oldVal));
    }

    /**
     * modifyTypeOp narrows to one modify type when present; the current record is always excluded.
     */
    protected List<DynamicObject> getDclPersonDys(Collection<Long> currFileBoIds, Optional<String> modifyTypeOp, String selectProps) {
        QFilter filter = new QFilter("sinsurfile", QCP.in, currFileBoIds);
        filter.and("sinsurperiod", QCP.equals, dclRecordCalDTO.getCurrPeriodId());
        filter.and("dclstatus", QCP.equals, "A");
        modifyTypeOp.ifPresent(modifyType -> filter.and("dclrecord.modifytype", QCP.equals, modifyType));
        // 将本次任务的去除
        filter.and("dclrecord", "!=", dclRecordCalDTO.getDclRecordId());

        List<DynamicObject> dclPersonDys = DclServiceHelper.DCL_PERSON_HELPER
                .queryOriginalCollection(selectProps, filter.toArray());
        return getValidDys(dclPersonDys);
    }

    // 获取申报记录关联险种
    private Map<Long, Set<Long>> getDclRecordIdAndRefInsurTypes(Set<Long> dclrecordIds) {
        DynamicObject[] dclRecordDys = DclServiceHelper.DCL_RECODE_HELPER.query("id,insurtypemul", (new QFilter("id", QCP.in, dclrecordIds)).toArray());
        // No records found yields an immutable empty map.
        if (dclRecordDys == null || dclRecordDys.length == 0) {
            return Collections.emptyMap();
        }
        HashMap<Long, Set<Long>> currDclRecordIdAndRefInsurTypes = new HashMap<>(dclRecordDys.length);

        for (DynamicObject dclRecordDy : dclRecordDys) {
            Set<Long> sinsurTypeIds = dclRecordDy.getDynamicObjectCollection("insurtypemul").stream()
                    .map(baseDy -> baseDy.getLong("fbasedataid.id")).collect(Collectors.toSet());

            currDclRecordIdAndRefInsurTypes.put(dclRecordDy.getLong("id"), sinsurTypeIds);
        }
        return currDclRecordIdAndRefInsurTypes;
    }

    // 校验已经申报过的数据引用的险种是否与本次一致
    protected boolean checkInsurTypesSame(List<DynamicObject> dclPersonDys) {
        if (dclPersonDys == null || dclPersonDys.isEmpty()) {
            return false;
        }
        Set<Long> dclrecordIds = dclPersonDys.stream().map(dclPersonDy -> dclPersonDy.getLong("dclrecord.id")).collect(Collectors.toSet());
        Set<Long> insurTypes = new HashSet<>(dclRecordCalDTO.getInsurTypes());
        for (Long dclRecordId : dclrecordIds) {
            Set<Long> sinsurTypeIdsInRecord = dclRecordIdAndRefInsurTypes.getOrDefault(dclRecordId, Collections.emptySet());
            if (sinsurTypeIdsInRecord.equals(insurTypes)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sorted by boid; a null result becomes an empty list.
     */
    private List<DynamicObject> getSinsurFileVDys(Collection<Long> fileBoIds, String selectFields, Date periodEndDate) {
        QFilter filter = new QFilter("boid", QCP.in, fileBoIds);
        filter.and(getLatestHistoryFilter(periodEndDate));
        DynamicObjectCollection fileVDys = DclServiceHelper.SINSUR_FILE_HELPER.queryOriginalCollection(selectFields, filter.toArray(), "boid asc");
        return getValidDys(fileVDys);
    }

    private List<DynamicObject> getSinsurPersonVDys() {
        QFilter filter = new QFilter("person", QCP.in, personhrIds);
        filter.and(getLatestHistoryFilter(dclRecordCalDTO.getPeriodEndDate()));
        DynamicObjectCollection sinsurPersonVDys = DclServiceHelper.SINSUR_PERSON_HELPER
                .queryOriginalCollection("id,person.id,placeofwelfare.id", filter.toArray());
        // A null result becomes an immutable empty list.
        if (sinsurPersonVDys == null) {
            return Collections.emptyList();
        }
        return sinsurPersonVDys;
    }

    /**
     * Only insured bases valid at endDate, grouped by file and then by welfare type; each element
     * carries one entry's prop, item and numvalue, as packageDclPersonDys reads them.
     */
    protected Map<Long, Map<Long, List<DynamicObject>>> queryBaseInfo(Collection<Long> fileBoIds, Date endDate) {
        QFilter filter = new QFilter("sinsurfile", QCP.in, fileBoIds);
        filter.and("insured", QCP.equals, Boolean.TRUE);
        filter.and(getLatestHistoryFilter(endDate));
        DynamicObjectCollection baseInfoDys = DclServiceHelper.SINSUR_BASE_HELPER.queryOriginalCollection("id,sinsurfile.id,welfaretype.id," +
                "entryentity.insuranceitem.id,entryentity.insuranceprop.id,entryentity.numvalue", filter.toArray());
        if (baseInfoDys == null) {
            return Collections.emptyMap();
        }
        return baseInfoDys.stream().collect(Collectors.groupingBy(baseInfoDy -> baseInfoDy.getLong("sinsurfile.id"),
                Collectors.groupingBy(baseInfoDy -> baseInfoDy.getLong("welfaretype.id"))));
    }

    /**
     * Returns the boIds among fileBoIds that have a base in one of insurTypeIds with the given
     * insured flag, valid at endDate; repeated files collapse into the set.
     */
    protected Set<Long> queryFileBoIdFromBase(Collection<Long> fileBoIds, Collection<Long> insurTypeIds, Date endDate, Boolean insured) {
        QFilter filter = new QFilter("sinsurfile", QCP.in, fileBoIds);
        filter.and("welfaretype.id", QCP.in, insurTypeIds);
        filter.and("insured", QCP.equals, insured);
        filter.and(getLatestHistoryFilter(endDate));
        DynamicObjectCollection baseInfoDys = DclServiceHelper.SINSUR_BASE_HELPER
                .queryOriginalCollection("sinsurfile.id", filter.toArray());
        if (baseInfoDys == null) {
            return Collections.emptySet();
        }
        return baseInfoDys.stream().map(baseInfoDy -> baseInfoDy.getLong("sinsurfile.id"))
                .collect(Collectors.toSet());
    }

    // 截止日期有效的历史版本，并限定数据状态
    private QFilter getLatestHistoryFilter(Date periodEndDate) {
        // A version is valid when its start is on or before the date and its end on or after it,
        // both bounds inclusive.
        QFilter filter = new QFilter("bsed", "<=", periodEndDate);
        filter.and("bsled", ">=", periodEndDate);
        BaseDataHisHelper.addHisVerFilter(filter);
        addEffectFilter(filter);
        return filter;
    }

    private List<DynamicObject> getPercreDys() {
        QFilter percreFilter = new QFilter("person", QCP.in, personhrIds);
        percreFilter.and("ismajor", QCP.equals, Boolean.TRUE);
        // Uses the current version rather than the period end date, and only the major record.
        BaseDataHisHelper.addHisCurrFilter(percreFilter);
        List<DynamicObject> percreDys = DclServiceHelper.PERCRE_HELPER
                .queryOriginalCollection("id,sourcevid,person.id", percreFilter.toArray());
        return getValidDys(percreDys);
    }

    private List<DynamicObject> getPersonPropDys() {
        QFilter filter = new QFilter("person", QCP.in, personhrIds);
        // Also the current version, not the one valid at the period end.
        BaseDataHisHelper.addHisCurrFilter(filter);
        List<DynamicObject> personPropDys = DclServiceHelper.PERNONTSPROP_HELPER
                .queryOriginalCollection("id,sourcevid,person.id", filter.toArray());
        return getValidDys(personPropDys);
    }

    private List<DynamicObject> getTrialPeriodDys(Date periodEndDate) {
        QFilter filter = new QFilter("employee", QCP.in, employeeIds);
        filter.and(getLatestHistoryFilter(periodEndDate));
        List<DynamicObject> trialPeriodDys = DclServiceHelper.TRIAL_PERIOD_HELPER
                .queryOriginalCollection("id,employee.id", filter.toArray());
        return getValidDys(trialPeriodDys);
    }

    private List<DynamicObject> getEmpEntrelDys(Date periodEndDate) {
        QFilter filter = new QFilter("employee", QCP.in, employeeIds);
        filter.and(getLatestHistoryFilter(periodEndDate));
        List<DynamicObject> empEntrelDys = DclServiceHelper.EMP_ENTREL_HELPER
                .queryOriginalCollection("id,employee.id", filter.toArray());
        return getValidDys(empEntrelDys);
    }

    /**
     * Null becomes an immutable empty list, so callers can stream without a null check but must
     * not add to the result.
     */
    protected List<DynamicObject> getValidDys(List<DynamicObject> entityDys) {
        if (entityDys == null) {
            entityDys = Collections.emptyList();
        }
        return entityDys;
    }

    /**
     * Recomputed from all rows of the record after the final cleanup, so it reflects every batch.
     */
    private void updateLastDclRecord() {
        DynamicObject dclRecordDy = DclServiceHelper.DCL_RECODE_HELPER.loadSingle(dclRecordCalDTO.getDclRecordId());

        List<DynamicObject> dclPersonDys = DclServiceHelper.DCL_PERSON_HELPER.queryOriginalCollection("id,dclstatus",
                new QFilter("dclrecord.id", QCP.equals, dclRecordCalDTO.getDclRecordId()).toArray());

        dclPersonDys = SinsurHelper.getEntities(dclPersonDys);
        int dclPersonCount = dclPersonDys.size();

        int declaredPersonSize = (int) dclPersonDys.stream()
                .filter(dclPersonDy -> "A".equals(dclPersonDy.getString("dclstatus"))).count();

        String dclStatus = getDclStatus(dclPersonCount, declaredPersonSize);

        int dclFileExpSize = DclServiceHelper.DCL_FILE_EXP_HELPER.count("hcsi_dclfileexp",
                new QFilter("dclrecord", QCP.equals, dclRecordCalDTO.getDclRecordId()).toArray());
        // Any exception row of the record, from any batch, sets fileexp to 1.
        String fileExpStatus = dclFileExpSize > 0 ? "1" : "0";

        dclRecordDy.set("fileexp", fileExpStatus);
        dclRecordDy.set("dclstatus", dclStatus);
        dclRecordDy.set("personcount", dclPersonCount);

        DclServiceHelper.DCL_RECODE_HELPER.updateOne(dclRecordDy);
    }

    /**
     * Example: 10 rows with 4 declared give B, 10 of 10 give A, 0 of 10 give C, and no rows at all
     * give E.
     */
    private String getDclStatus(int dclPersonCount, int declaredPersonSize) {
        String dclStatus = "E";
        if (dclPersonCount == 0) {
            dclStatus = "E";
        } else if (declaredPersonSize == dclPersonCount) {
            dclStatus = "A";
        } else if (declaredPersonSize > 0 && declaredPersonSize < dclPersonCount) {
            dclStatus = "B";
        } else if (declaredPersonSize == 0 && dclPersonCount > 0) {
            dclStatus = "C";
        }
        return dclStatus;
    }

    public DynamicObject createDclFileExpRecord(Long fileVId) {
        DynamicObjectType dclFileExpDyType = EntityMetadataCache.getDataEntityType("hcsi_dclfileexp");
        DynamicObject dclFileExpDy = (DynamicObject) dclFileExpDyType.createInstance();
        // The id is assigned here, before save, from the id generator of hcsi_dclfileexp.
        long dclFileExpId = DB.genLongId("hcsi_dclfileexp");
        dclFileExpDy.set("id", dclFileExpId);
        dclFileExpDy.set("dclrecord", dclRecordCalDTO.getDclRecordId());
        dclFileExpDy.set("sinsurfilev", fileVId);
        dclFileExpDy.set("insuredcompany", dclRecordCalDTO.getCompanyId());
        Date currDate = new Date();
        dclFileExpDy.set("createtime", currDate);
        // Creator is the user of the current request context; createtime is the moment of
        // creation.
        dclFileExpDy.set("creator", RequestContext.get().getCurrUserId());
        return dclFileExpDy;
    }


    /**
     * Rows of this record for the given files, regardless of dclstatus, first row per file, read
     * with OLD_QUERY_FIELDS for comparison.
     */
    private Map<Long, DynamicObject> getExistedPersonMap(Set<Long> newFileBoIds) {
        QFilter filter = new QFilter("dclrecord", QCP.equals, dclRecordCalDTO.getDclRecordId());
        filter.and("sinsurfile.id", QCP.in, newFileBoIds);
        DynamicObject[] sumDclPersonDys = DclServiceHelper.DCL_PERSON_HELPER
                .query(OLD_QUERY_FIELDS, filter.toArray());
        return Arrays.stream(sumDclPersonDys).collect(Collectors.toMap(entityDy -> entityDy.getLong("sinsurfile.id"),
                entityDy -> entityDy, (oldVal, newVal) -> oldVal));
    }

    private void deleteDclPerson(Set<Long> fileBoIds) {
        // Null or empty input deletes nothing.
        if (fileBoIds == null || fileBoIds.isEmpty()) {
            return;
        }
        QFilter delFilter = new QFilter("dclrecord", QCP.equals, dclRecordCalDTO.getDclRecordId());
        delFilter.and("sinsurfile", QCP.in, fileBoIds);
        // Deletes every row of this record for these files, whatever its dclstatus.
        DclServiceHelper.DCL_PERSON_HELPER.deleteByFilter(delFilter.toArray());
    }

    /**
     * With null, every authorized row of the record counts; otherwise only rows of the given
     * files.
     */
    private Set<Long> getAuthorizedDclPersonDys(Set<Long> newFileBoIds) {
        QFilter filter = new QFilter("dclrecord", QCP.equals, dclRecordCalDTO.getDclRecordId());
        filter.and("dclstatus", QCP.equals, "C");
        if (newFileBoIds != null) {
            filter.and("sinsurfile.id", QCP.in, newFileBoIds);
        }
        List<QFilter> authorizedDataRuleQFilters = SITPermissionServiceHelper
                .getAuthorizedDataRuleQFilter("2AXKDRPJUQ77", "hcsi_dclperson", "47150e89000000ac");
        DynamicObject[] authorizedDclPersonDys = null;
        // Without data rule filters no row counts as authorized, so the result is empty.
        if (authorizedDataRuleQFilters == null) {
            authorizedDclPersonDys = new DynamicObject[]{};
        } else {
            authorizedDataRuleQFilters.forEach(filter::and);
            authorizedDclPersonDys = DclServiceHelper.DCL_PERSON_HELPER
                    .query(OLD_QUERY_FIELDS, filter.toArray());
        }

        // Only file boIds are returned, one per file even when several rows match.
        Set<Long> authorizedFileBoIds = Arrays.stream(authorizedDclPersonDys)
                .map(entityDy -> entityDy.getLong("sinsurfile.id")).collect(Collectors.toSet());

        log.info("DclService.updateDclPerson: authorizedFileBoIds is {}", authorizedFileBoIds);
        return authorizedFileBoIds;
    }
}
