/*
 * Stand-in for the management center's licence service (stubs/: not the real host). A local HTTP
 * server that refuses every request under /kapi/app/mc/: it has no key and no licence data.
 */
package kd.bos.mc;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import com.sun.net.httpserver.HttpExchange;

import kd.bos.host.LoopbackServer;

public class McServerStub {

    private static final byte[] REFUSAL = ("{\"errorcode\":\"401\","
            + "\"description\":\"The management center refuses the licence for this tenant.\"}").getBytes(StandardCharsets.UTF_8);

    private static String baseUrl;

    /** Starts the server once, on 127.0.0.1 and a free port; returns its base URL. */
    public static synchronized String start() {
        if (baseUrl == null) {
            baseUrl = LoopbackServer.start("/kapi/app/mc/", McServerStub::handle, "management center stand-in");
        }
        return baseUrl;
    }

    /** Points mc.server.url at this server unless the setting is already set. */
    public static void ensureConfigured() {
        if (System.getProperty("mc.server.url") == null) {
            System.setProperty("mc.server.url", start());
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            in.readAllBytes();
        }
        if (!"POST".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(405, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(200, REFUSAL.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(REFUSAL);
        }
    }
}
