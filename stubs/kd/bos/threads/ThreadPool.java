/*
 * Stand-in for the host platform's thread pool (stubs/: not the real host).
 */
package kd.bos.threads;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import kd.bos.context.RequestContext;

public interface ThreadPool {

    /** Runs the task asynchronously with the context bound to the worker; a null task is ignored (returns null). */
    <T> Future<T> submit(Callable<T> task, RequestContext ctx);
}
