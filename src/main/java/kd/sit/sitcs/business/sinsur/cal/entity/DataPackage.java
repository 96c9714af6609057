/*
 * Immutable input of one calculation thread, holding the ids that route cached data and save
 * messages, the period end date and two maps of the thread's files. SocialCalculateService uses
 * recordId as the AppCache region and taskId as the key of the cached pre-calculation configs
 * there. It filters bases by periodEndDate and copies the ids into the save message.
 */
package kd.sit.sitcs.business.sinsur.cal.entity;

import java.util.Date;
import java.util.Map;
import java.util.Set;

/**
 * 社保计算数据包：一个计算线程处理的一批参保档案（字段取自计算批次）
 */
public class DataPackage {
    /**
     * 计算记录id，也是缓存区域
     */
    private final String recordId;
    /**
     * Batch of the thread; several threads can share it, so it is part of the save cache key but
     * does not make that key unique.
     */
    private final String batchId;
    /**
     * 社保任务id
     */
    private final Long taskId;
    /**
     * 计算报告（hcsi_sinsurgenrecord）id
     */
    private final Long reportId;
    private final Date periodEndDate;
    /**
     * 本线程的档案id -> 档案版本id
     */
    private final Map<Long, Long> insuredFileIdVersionMap;
    /**
     * 缴纳单位id -> 档案id
     */
    private final Map<Long, Set<Long>> welfarePayerToFileMap;

    /**
     * Both maps are kept as passed, and the getters return those same instances, so changes the
     * caller makes afterwards show through.
     */
    public DataPackage(String recordId, String batchId, Long taskId, Long reportId, Date periodEndDate,
                       Map<Long, Long> insuredFileIdVersionMap, Map<Long, Set<Long>> welfarePayerToFileMap) {
        this.recordId = recordId;
        this.batchId = batchId;
        this.taskId = taskId;
        this.reportId = reportId;
        this.periodEndDate = periodEndDate;
        this.insuredFileIdVersionMap = insuredFileIdVersionMap;
        this.welfarePayerToFileMap = welfarePayerToFileMap;
    }

    public String getRecordId() {
        return recordId;
    }

    public String getBatchId() {
        return batchId;
    }

    public Long getTaskId() {
        return taskId;
    }

    public Long getReportId() {
        return reportId;
    }

    public Date getPeriodEndDate() {
        return periodEndDate;
    }

    public Map<Long, Long> getInsuredFileIdVersionMap() {
        return insuredFileIdVersionMap;
    }

    public Map<Long, Set<Long>> getWelfarePayerToFileMap() {
        return welfarePayerToFileMap;
    }
}
