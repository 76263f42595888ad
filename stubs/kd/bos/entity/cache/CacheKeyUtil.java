/*
 * Stand-in for the host platform's cache key helper (stubs/: not the real host).
 */
package kd.bos.entity.cache;

import kd.bos.context.RequestContext;

public class CacheKeyUtil {

    /** The account id of the current request context, null when no context is bound. */
    public static String getAcctId() {
        RequestContext ctx = RequestContext.get();
        return ctx == null ? null : ctx.getAccountId();
    }
}
