/*
 * Stand-in for the host platform's scheduled task type (stubs/: not the real host).
 */
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

/** A task the scheduler runs; params may be null or empty. */
public abstract class AbstractTask {

    public abstract void execute(RequestContext requestContext, Map<String, Object> params) throws KDException;
}
