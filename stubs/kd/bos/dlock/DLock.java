/*
 * Stand-in for the host platform's distributed lock (stubs/: not the real host): named locks
 * within this process, kept apart per data centre (the request's account). Handles with the same
 * name share one reentrant lock.
 */
package kd.bos.dlock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import kd.bos.context.RequestContext;

public class DLock implements AutoCloseable {

    private static final Map<String, ReentrantLock> LOCKS = new ConcurrentHashMap<>();

    private final ReentrantLock lock;

    /** How many times this handle holds the lock; close() releases them. */
    private int holds;

    /** Each data centre (account) has locks of its own. */
    private DLock(String name) {
        RequestContext ctx = RequestContext.get();
        this.lock = LOCKS.computeIfAbsent((ctx == null ? "" : ctx.getAccountId() + "/") + name, k -> new ReentrantLock());
    }

    public static DLock create(String name) {
        return new DLock(name);
    }

    /** A lock that the thread holding it may take again. */
    public static DLock createReentrant(String name) {
        return new DLock(name);
    }

    /** Waits until the lock is free or already held by this thread. */
    public void lock() {
        lock.lock();
        holds++;
    }

    /** Takes the lock without waiting; true when free or already held by this thread. */
    public boolean tryLock() {
        if (lock.tryLock()) {
            holds++;
            return true;
        }
        return false;
    }

    public void unlock() {
        if (holds > 0 && lock.isHeldByCurrentThread()) {
            lock.unlock();
            holds--;
        }
    }

    /** Releases what this handle still holds. */
    @Override
    public void close() {
        while (holds > 0 && lock.isHeldByCurrentThread()) {
            unlock();
        }
    }
}
