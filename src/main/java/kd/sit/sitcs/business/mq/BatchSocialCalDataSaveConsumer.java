/*
 * Takes a save message for one calculation batch and persists its results through
 * SocialCalDataSave, built from the record, task, report, batch number and the cache key that
 * holds the data to save. Runs synchronously in the consumer thread and catches nothing, so save
 * failures propagate out of onMessage.
 */
package kd.sit.sitcs.business.mq;

import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.sit.sitcs.business.sinsur.save.BaseDataSave;
import kd.sit.sitcs.business.sinsur.save.SocialCalDataSave;

/**
 * 社保计算结果保存处理
 *
 */
public class BatchSocialCalDataSaveConsumer implements MessageConsumer {

    private static final Log log = LogFactory.getLog(BatchSocialCalDataSaveConsumer.class);

    @Override
    public void onMessage(Object msg, String messageId, boolean resend, MessageAcker messageAcker) {
        consumerMessage((Map<String, Object>) msg);
    }

    private void consumerMessage(Map<String, Object> params) {

        String cacheSaveKey = (String) params.get("cacheSaveKey");
        String recordId = (String) params.get("recordId");
        String batchId = (String) params.get("batchId");

        // Unboxing to int throws NullPointerException if "batchNum" is absent, before anything is
        // saved.
        int batchNum = (Integer) params.get("batchNum");
        Long taskId = (Long) params.get("taskId");
        Long reportId = (Long) params.get("reportId");

        // batchId is not passed to the saver; it only appears in the completion log.
        BaseDataSave dataSave = new SocialCalDataSave(recordId, taskId, reportId, batchNum, cacheSaveKey);
        dataSave.save();

        log.info(String.format("BatchSocialCalDataSaveConsumer end,recordId=%s,batchId=%s", recordId, batchId));

    }



}
