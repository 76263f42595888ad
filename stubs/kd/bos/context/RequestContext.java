/*
 * Stand-in for the host platform's request context (stubs/: not the real host). It holds the
 * tenant, account and user of the current request, bound to the current thread.
 */
package kd.bos.context;

public class RequestContext {

    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();

    private String tenantId;
    private String accountId;
    private String userId;
    private long orgId;
    private String clientFullContextPath;

    public RequestContext(String tenantId, String accountId, String userId, long orgId, String clientFullContextPath) {
        this.tenantId = tenantId;
        this.accountId = accountId;
        this.userId = userId;
        this.orgId = orgId;
        this.clientFullContextPath = clientFullContextPath;
    }

    /** The context bound to the current thread, null outside a request. */
    public static RequestContext get() {
        return CURRENT.get();
    }

    /** Binds a context to the current thread (null unbinds it); the host does this for each request. */
    public static void set(RequestContext ctx) {
        if (ctx == null) {
            CURRENT.remove();
        } else {
            CURRENT.set(ctx);
        }
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getUserId() {
        return userId;
    }

    public long getCurrUserId() {
        return Long.parseLong(userId);
    }

    public long getOrgId() {
        return orgId;
    }

    public String getClientFullContextPath() {
        return clientFullContextPath;
    }
}
