/*
 * Stand-in helper (stubs/: not the real host): starts the local HTTP servers that stand in for
 * the host's outside services.
 */
package kd.bos.host;

import java.io.IOException;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class LoopbackServer {

    /** Serves the path on 127.0.0.1 and a free port; returns the base URL "http://127.0.0.1:port". */
    public static String start(String path, HttpHandler handler, String name) {
        try {
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext(path, handler);
            // The server's dispatcher thread inherits the daemon flag of the thread that starts it.
            Thread starter = new Thread(server::start, name + "-start");
            starter.setDaemon(true);
            starter.start();
            starter.join();
            return "http://127.0.0.1:" + server.getAddress().getPort();
        } catch (IOException e) {
            throw new IllegalStateException("Cannot start the " + name, e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted while starting the " + name, e);
        }
    }
}
