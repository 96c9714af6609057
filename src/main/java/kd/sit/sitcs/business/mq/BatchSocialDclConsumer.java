/*
 * Consumes declaration messages and runs DclMultiThreadService synchronously with the cache key,
 * batch id and declaration record id taken from the map. Exceptions from the service are not
 * caught here.
 */
package kd.sit.sitcs.business.mq;

import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.sit.sitcs.business.sinsur.dcl.DclMultiThreadService;

public class BatchSocialDclConsumer implements MessageConsumer {
  private static final Log log = LogFactory.getLog(BatchSocialDclConsumer.class);

  public void onMessage(Object msg, String messageId, boolean resend, MessageAcker messageAcker) {
    consumerMessage((Map<String, Object>)msg);
  }

  private void consumerMessage(Map<String, Object> params) {
    String cacheKey = (String)params.get("cacheKey");
    String batchId = (String)params.get("batchId");
    // Cast as Long, so a dclRecordId sent as another numeric type fails with ClassCastException.
    Long dclRecordId = (Long)params.get("dclRecordId");
    log.info("BatchSocialDclConsumer.consumerMessage start, cacheKey is {}, calBatchId is {}, and dclRecordId is {}.",
      new Object[]{cacheKey, batchId, dclRecordId});
    DclMultiThreadService dclMultiThreadService = new DclMultiThreadService(cacheKey, batchId, dclRecordId);
    dclMultiThreadService.cal();
      log.info("BatchSocialDclConsumer.consumerMessage.");
  }
}
