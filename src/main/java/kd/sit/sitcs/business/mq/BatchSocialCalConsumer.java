/*
 * Consumes queue messages whose body is a parameter map and starts one of two multi-threaded
 * calculations from it. When "baseCal" is true the whole map goes to BaseCalMultiThreadService,
 * and its exceptions are logged and swallowed. Otherwise the string recordId and batchId build a
 * CalMultiThreadService, and its exceptions propagate out of onMessage. The message acker is not
 * called here.
 */
package kd.sit.sitcs.business.mq;

import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.sit.sitcs.business.sinsur.basecal.BaseCalMultiThreadService;
import kd.sit.sitcs.business.sinsur.cal.CalMultiThreadService;

/**
 * 基数计算及社保计算多线程入口处理
 */
public class BatchSocialCalConsumer implements MessageConsumer {

    private static final Log log = LogFactory.getLog(BatchSocialCalConsumer.class);

    @Override
    public void onMessage(Object msg, String messageId, boolean resend, MessageAcker messageAcker) {
        // The cast assumes every message on this queue carries a String-keyed map; any other body
        // type fails with ClassCastException before any work starts.
        consumerMessage((Map<String, Object>) msg);
    }

    private void consumerMessage(Map<String, Object> params) {

        Boolean isBaseCal = (Boolean) params.get("baseCal");
        // The null check keeps a missing "baseCal" from throwing on unboxing; missing or false
        // falls through to the social insurance calculation.
        if(isBaseCal!=null&&isBaseCal){
            // On this branch the record id is read as a Long, while the other branch reads
            // "recordId" as a String.
            Long recordId = (Long) params.get("baseCalRecordId");
            log.info(String.format("BatchSocialCalConsumer end,recordId=%s", recordId));
            try{
                BaseCalMultiThreadService service = new BaseCalMultiThreadService(params);
                service.cal();
            }catch (Exception e){
                log.error("基数计算报错", e);
            }
            // Returning here keeps a base-calculation message from also starting the social
            // insurance calculation below.
            return;
        }
        String recordId = (String) params.get("recordId");
        String batchId = (String) params.get("batchId");
        log.info(String.format("BatchSocialCalConsumer end,recordId=%s,calBatchId=%s", recordId, batchId));
        CalMultiThreadService calMultiThreadService = new CalMultiThreadService(recordId, batchId);
        calMultiThreadService.cal();


    }


}
