// Stand-in for the platform's message queue: delivers to the consumer registered as "mq.<region>.<queue>".
package kd.bos.mq;

import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kd.bos.exception.KDBizException;
import kd.bos.extension.Registry;
import kd.bos.host.PendingWork;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public final class MQFactory {

    private static final Log LOG = LogFactory.getLog(MQFactory.class);

    private static final MQFactory INSTANCE = new MQFactory();

    private static final ExecutorService DELIVERY = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "mq-" + UUID.randomUUID().toString().substring(0, 8));
        t.setDaemon(true);
        return t;
    });

    private MQFactory() {
    }

    public static MQFactory get() {
        return INSTANCE;
    }

    public MessagePublisher createSimplePublisher(String region, String queue) {
        String key = "mq." + region + "." + queue;
        return new MessagePublisher() {
            @Override
            public void publish(Object message) {
                MessageConsumer consumer = Registry.instance(key);
                if (consumer == null) {
                    throw new KDBizException("no consumer registered for queue " + region + "/" + queue);
                }
                String id = UUID.randomUUID().toString();
                // Acks are ignored and every message is delivered once with resend false, so a
                // consumer that throws or never acks gets no redelivery, unlike the platform
                // queue.
                MessageAcker acker = messageId -> { };
                DELIVERY.execute(PendingWork.track(() -> {
                    try {
                        consumer.onMessage(message, id, false, acker);
                    } catch (RuntimeException e) {
                        LOG.error("message " + id + " on " + key + " failed", e);
                    }
                }));
            }

            @Override
            public void close() {
            }
        };
    }
}
