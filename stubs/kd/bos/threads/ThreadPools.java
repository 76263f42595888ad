/*
 * Stand-in for the host platform's thread pools (stubs/: not the real host). Workers are daemon
 * threads, idle ones end, and tasks wait in a queue when all workers are busy.
 */
package kd.bos.threads;

import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ThreadPools {

    private static final Log logger = LogFactory.getLog(ThreadPools.class);

    private static final ThreadPool ONCE_POOL = newCachedThreadPool("EXECUTE_ONCE", 0, 4);

    /** Keys of executeOnceIncludeRequestContext runs still in progress. */
    private static final Set<String> RUNNING = ConcurrentHashMap.newKeySet();

    /** A pool of at most max workers (core is not used: idle workers always end). */
    public static ThreadPool newCachedThreadPool(String name, int core, int max) {
        return new ExecutorThreadPool(name, Math.max(1, max));
    }

    public static ThreadPool newFixedThreadPool(String name, int size) {
        return new ExecutorThreadPool(name, Math.max(1, size));
    }

    /**
     * Runs the task asynchronously with the current request context, unless a run with the same
     * key is still in progress (then it is skipped).
     */
    public static void executeOnceIncludeRequestContext(String key, Runnable task) {
        if (!RUNNING.add(key)) {
            return;
        }
        ONCE_POOL.submit(() -> {
            try {
                task.run();
            } finally {
                RUNNING.remove(key);
            }
            return null;
        }, RequestContext.get());
    }

    private static final class ExecutorThreadPool implements ThreadPool {

        private final ThreadPoolExecutor executor;

        ExecutorThreadPool(String name, int threads) {
            AtomicInteger count = new AtomicInteger();
            executor = new ThreadPoolExecutor(threads, threads, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), r -> {
                Thread t = new Thread(r, name + "-" + count.incrementAndGet());
                t.setDaemon(true);
                return t;
            });
            executor.allowCoreThreadTimeOut(true);
        }

        @Override
        public <T> Future<T> submit(Callable<T> task, RequestContext ctx) {
            if (task == null) {
                return null;
            }
            return executor.submit(() -> {
                RequestContext.set(ctx);
                try {
                    return task.call();
                } catch (Exception | Error e) {
                    logger.error("Pool task failed.", e);
                    throw e;
                } finally {
                    RequestContext.set(null);
                }
            });
        }
    }
}
