/*
 * Splits one cached calculation batch into sub-batches and submits each one to the social
 * calculation pool as a CalThread. The app cache scoped by recordId supplies the Base64-serialized
 * CalTaskBatchDTO under batchId, and the welfare type id set under a key built from the batch's
 * social task id; both must be written before cal runs. Each sub-batch gets its own DataPackage
 * mapping insured file id to file version id. The insured period, the welfare type set and the
 * request context are shared by all sub-batches.
 */
package kd.sit.sitcs.business.sinsur.cal;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.sitbp.business.threadpool.SITThreadPoolFactory;
import kd.sit.sitbp.common.entity.social.CalSocialDetailDTO;
import kd.sit.sitbp.common.entity.social.CalTaskBatchDTO;
import kd.sit.sitbp.common.util.SITListUtil;
import kd.sit.sitcs.business.sinsur.cal.entity.DataPackage;
import kd.sit.sitcs.business.sinsur.thread.CalThread;

/**
 * 五险一金计算任务分批处理服务
 *
 */
public class CalMultiThreadService {

    private static final Log log = LogFactory.getLog(CalMultiThreadService.class);

    /**
     * Sub-batch size for SITListUtil.split; each resulting list becomes one DataPackage and one
     * CalThread.
     */
    private static final int SPLITSIZE = 500;

    /**
     * 计算记录id
     */
    private String recordId;

    /**
     * 批次id
     */
    private String batchId;

    public CalMultiThreadService(String recordId, String batchId) {
        this.recordId = recordId;
        this.batchId = batchId;
    }

    /**
     * 五险一金计算任务分批处理服务
     */
    public void cal() {
        log.info("cal begin : recordId= {}", recordId);

        IAppCache appCache = AppCache.get(recordId);

        CalTaskBatchDTO calTaskBatch = SerializationUtils
            .deSerializeFromBase64(appCache.get(batchId, String.class));
        // Loaded once per batch and passed to every CalThread.
        DynamicObject insuredPeriodDy =
            HRBaseServiceHelper.create("sitbs_sinsurperiod").loadSingle(calTaskBatch.getInsuredPeriodId());

        Map<Long, CalSocialDetailDTO> insuredFileIdDetailMap = calTaskBatch.getInsuredFileIdDetailMap();

        // A null or empty result skips the conversion below and reaches CalThread unchanged.
        Set<Long> welfareTypeIdSet =
            appCache.get(MessageFormat.format("welfareTypeIdSet_{0}", calTaskBatch.getSocialTaskId()),
                Set.class);

        // 缓存反序列化后元素可能为Integer，统一转换为Long
        if (!CollectionUtils.isEmpty(welfareTypeIdSet)) {
            Set<Long> newWelfareTypeIdSet = new HashSet<>(welfareTypeIdSet.size());

            // An element that is neither Integer nor Long throws ClassCastException here, outside
            // the try block, so no sub-batch is submitted.
            for (Object welfareTypeId : welfareTypeIdSet) {
                if (welfareTypeId instanceof Integer) {
                    newWelfareTypeIdSet.add(((Integer) welfareTypeId).longValue());
                } else {
                    newWelfareTypeIdSet.add((Long)welfareTypeId);
                }
            }

            welfareTypeIdSet = newWelfareTypeIdSet;
        }

        log.info(" 计算输入总数 :" + insuredFileIdDetailMap.size());

        List<Long> insuredFileIdList = new ArrayList<>(insuredFileIdDetailMap.keySet());

        // Errors while building or submitting sub-batches are only logged; those already submitted
        // keep running.
        try {
            List<List<Long>> split = SITListUtil.split(insuredFileIdList, SPLITSIZE);

            for (List<Long> insuredFileIdSplit : split) {
                Map<Long, Long> splitVersionMap = new HashMap<>(insuredFileIdSplit.size());

                // Keys come from the detail map's own key set, so each lookup finds an entry; the
                // value stored is that file's version id.
                for (Long insuredFileId : insuredFileIdSplit) {
                    CalSocialDetailDTO calSocialDetailDTO = insuredFileIdDetailMap.get(insuredFileId);

                    splitVersionMap.put(insuredFileId, calSocialDetailDTO.getInsuredFileVersionId());
                }

                // Only splitVersionMap differs between packages; the task, report, period end date
                // and welfare payer map are copied from the whole batch.
                DataPackage dataPackage = new DataPackage(recordId, batchId, calTaskBatch.getSocialTaskId(),
                    calTaskBatch.getReportId(), calTaskBatch.getPeriodEndDate(), splitVersionMap,
                    calTaskBatch.getWelfarePayerToFileMap());
                CalThread calThread = new CalThread(dataPackage, insuredPeriodDy, RequestContext.get(), welfareTypeIdSet);

                SITThreadPoolFactory.getSocialCalThreadPool().execute(calThread);
            }
        } catch (Exception e) {
            log.error(e);
        }
    }

}
