/*
 * Stand-in for the host platform's web API (stubs/: not the real host). A local HTTP server that
 * serves the one path the module posts to, kapi/v2/base/license/updateBySnapshot?accountId=<id>:
 * for a signed-in session of that account (header access_token) it applies the posted snapshot
 * {"s": ...} in the account through the module's LicenseSnapshotEngine.restoreSnap(s, false).
 */
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import kd.bos.context.RequestContext;
import kd.bos.license.engine.LicenseSnapshotEngine;
import kd.bos.login.ApiSignIn;

public class HostWebApiStub {

    private static String baseUrl;

    /** Starts the server once, on 127.0.0.1 and a free port; returns its base URL ending in "/". */
    public static synchronized String start() {
        if (baseUrl == null) {
            baseUrl = LoopbackServer.start("/kapi/v2/base/license/updateBySnapshot", HostWebApiStub::handle, "host web API stand-in") + "/";
        }
        return baseUrl;
    }

    /** Points host.context.path at this server unless the setting is already set. */
    public static void ensureConfigured() {
        if (System.getProperty("host.context.path") == null) {
            System.setProperty("host.context.path", start());
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String body;
        try (InputStream in = exchange.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        String query = exchange.getRequestURI().getQuery();
        String accountId = query != null && query.startsWith("accountId=") ? query.substring("accountId=".length()) : null;
        RequestContext session = ApiSignIn.contextOf(exchange.getRequestHeaders().getFirst("access_token"));
        if (!"POST".equals(exchange.getRequestMethod())) {
            respond(exchange, 405, false, "POST only");
        } else if (session == null || !session.getAccountId().equals(accountId)) {
            respond(exchange, 401, false, "No signed-in session of account " + accountId);
        } else {
            RequestContext.set(session);
            try {
                boolean success = LicenseSnapshotEngine.restoreSnap(JSONObject.parseObject(body).getString("s"), false);
                respond(exchange, 200, success, success ? "applied" : "not applied");
            } catch (Exception e) {
                respond(exchange, 500, false, String.valueOf(e.getMessage()));
            } finally {
                RequestContext.set(null);
            }
        }
    }

    private static void respond(HttpExchange exchange, int status, boolean success, String message) throws IOException {
        JSONObject result = new JSONObject();
        result.put("status", success);
        result.put("message", message);
        byte[] bytes = result.toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
