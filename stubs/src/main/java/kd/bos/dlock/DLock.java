// Stand-in for the host platform (kd.bos): the distributed lock, here a lock in this JVM keyed by name.
package kd.bos.dlock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class DLock implements AutoCloseable {

    private static final Map<String, Semaphore> LOCKS = new ConcurrentHashMap<>();

    private final Semaphore semaphore;
    private boolean held;

    private DLock(String name) {
        this.semaphore = LOCKS.computeIfAbsent(name, n -> new Semaphore(1));
    }

    public static DLock create(String name) {
        return new DLock(name);
    }

    public synchronized boolean tryLock() {
        if (!held) {
            held = semaphore.tryAcquire();
            return held;
        }
        return false;
    }

    /** Waits up to the given milliseconds for the lock. */
    public synchronized boolean tryLock(long waitMillis) {
        if (!held) {
            try {
                held = semaphore.tryAcquire(waitMillis, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return held;
        }
        return false;
    }

    /** Frees the lock if this one holds it; otherwise does nothing. */
    public synchronized void unlock() {
        if (held) {
            held = false;
            semaphore.release();
        }
    }

    @Override
    public void close() {
        unlock();
    }
}
