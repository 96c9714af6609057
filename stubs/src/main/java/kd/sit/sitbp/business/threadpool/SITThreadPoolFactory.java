// Stand-in for the suite's shared thread pools.
package kd.sit.sitbp.business.threadpool;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.host.PendingWork;

/**
 * Long-lived pools of daemon threads. Every task they run is tracked as pending work, so the start
 * can wait until the work a call set going has finished.
 */
public final class SITThreadPoolFactory {

    private static final ExecutorService SOCIAL_BASE_CAL = newPool("sit-social-basecal");

    private static final ExecutorService SOCIAL_CAL = newPool("sit-social-cal");

    private static final ExecutorService TAXCAL_PREPARE = newPool("sit-taxcal-prepare");

    private static final ExecutorService TAXCAL_HANDDATA = newPool("sit-taxcal-handdata");

    private SITThreadPoolFactory() {
    }

    public static ExecutorService getSocialBaseCalThreadPool() {
        return SOCIAL_BASE_CAL;
    }

    public static ExecutorService getSocialCalThreadPool() {
        return SOCIAL_CAL;
    }

    public static ExecutorService getTaxcalPrepareThreadPool() {
        return TAXCAL_PREPARE;
    }

    public static ExecutorService getTaxcalHanddataThreadPool() {
        return TAXCAL_HANDDATA;
    }

    private static ExecutorService newPool(String name) {
        int size = Math.max(2, Math.min(8, Runtime.getRuntime().availableProcessors()));
        AtomicInteger seq = new AtomicInteger();
        return new ThreadPoolExecutor(size, size, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), r -> {
            Thread t = new Thread(r, name + "-" + seq.incrementAndGet());
            t.setDaemon(true);
            return t;
        }) {
            @Override
            public void execute(Runnable command) {
                super.execute(PendingWork.track(command));
            }
        };
    }
}
