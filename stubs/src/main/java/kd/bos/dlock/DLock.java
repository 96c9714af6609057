// Stand-in for the platform's distributed lock: one in-process lock per key.
package kd.bos.dlock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/** Not reentrant and not bound to a thread; close() releases it when this handle holds it. */
public class DLock implements AutoCloseable {

    private static final Map<String, Semaphore> LOCKS = new ConcurrentHashMap<>();

    private final Semaphore lock;

    private boolean held;

    private DLock(Semaphore lock) {
        this.lock = lock;
    }

    public static DLock create(String key) {
        return new DLock(LOCKS.computeIfAbsent(key, k -> new Semaphore(1)));
    }

    public synchronized boolean tryLock(long timeoutMillis) {
        try {
            held = held || lock.tryAcquire(timeoutMillis, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return held;
    }

    public synchronized void lock() {
        if (!held) {
            lock.acquireUninterruptibly();
            held = true;
        }
    }

    public synchronized void unlock() {
        if (held) {
            held = false;
            lock.release();
        }
    }

    @Override
    public void close() {
        unlock();
    }
}
