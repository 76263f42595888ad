/*
 * Stand-in for the host platform's web API sign-in (stubs/: not the real host; sign-in is not
 * rebuilt). It signs the current user in to an account of the tenant without a password and keeps
 * each session in the process: an access token stands for the request context of that account.
 */
package kd.bos.login;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;

public class ApiSignIn {

    private static final Map<String, RequestContext> SESSIONS = new ConcurrentHashMap<>();

    /** Signs the current user in to the account at that web address; returns the access token. */
    public static String signIn(String contextPath, String tenantId, String accountId) {
        RequestContext current = RequestContext.get();
        String token = UUID.randomUUID().toString();
        SESSIONS.put(token, new RequestContext(tenantId, accountId, current.getUserId(), current.getOrgId(), contextPath));
        return token;
    }

    /** The request context of the session with this token, null when there is none. */
    public static RequestContext contextOf(String token) {
        return token == null ? null : SESSIONS.get(token);
    }
}
