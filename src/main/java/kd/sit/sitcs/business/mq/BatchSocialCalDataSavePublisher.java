/*
 * Sends one parameter map to the "sitcs_savecaldata_queue" queue of the "sit" region, opening a
 * fresh publisher per call and closing it afterwards.
 */
package kd.sit.sitcs.business.mq;

import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;

public class BatchSocialCalDataSavePublisher {

    private static final Log log = LogFactory.getLog(BatchSocialCalDataSavePublisher.class);

    public static void publishBatchCalMsg(Map<String, Object> param) {
        log.info("publishBatchCalMsg start");
        MessagePublisher publisher = null;
        try {
            // A new publisher is created per message, so no connection state is shared between
            // calls.
            publisher = MQFactory.get().createSimplePublisher("sit", "sitcs_savecaldata_queue");
            publisher.publish(param);
        } catch (Exception e) {
            // Send failures are only logged; the caller gets no exception or return value telling
            // it the message was lost.
            log.error("send mq error", e);
        } finally {
            if (publisher != null) {
                publisher.close();
            }
        }
        log.info("publishBatchCalMsg end");
    }
}
