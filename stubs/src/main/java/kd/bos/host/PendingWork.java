// Stand-in for the host's view of background work: counts the tasks that pools and queues set going.
package kd.bos.host;

/**
 * The stand-in thread pools and message queues wrap each task they run, so that the start can wait
 * until the work a call set going has finished.
 */
public final class PendingWork {

    private static final Object LOCK = new Object();

    private static int running;

    private PendingWork() {
    }

    /** Wraps a task so that it counts as pending from now until it ends. */
    public static Runnable track(Runnable task) {
        synchronized (LOCK) {
            running++;
        }
        return () -> {
            try {
                task.run();
            } finally {
                synchronized (LOCK) {
                    running--;
                    LOCK.notifyAll();
                }
            }
        };
    }

    /** Waits until no tracked task is pending. */
    public static void awaitIdle() throws InterruptedException {
        synchronized (LOCK) {
            while (running > 0) {
                LOCK.wait();
            }
        }
    }
}
