package rallarel.wallpaper.devil;

import android.content.Context;
import android.net.Uri;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Serves the stand-in server's files (stubs/server) on this machine, on the port of the app's
 * server_url setting, as the README's start command does.
 */
public final class StubServer {
    private static HttpServer server;
    /** Catalog requests seen since start. */
    public static final AtomicInteger catalogRequests = new AtomicInteger();
    /** How many catalog requests, from the first, get a server error. */
    public static volatile int failingCatalogRequests;

    public static void start(Context context) throws IOException {
        // Closes any earlier server so the port can be bound again, and zeroes the counters of the
        // previous run.
        stop();
        catalogRequests.set(0);
        failingCatalogRequests = 0;
        // server_url must carry an explicit port. Uri.getPort gives -1 otherwise, which
        // InetSocketAddress rejects.
        int port = Uri.parse(context.getString(R.string.server_url)).getPort();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            File file = new File("stubs/server", path);
            // Only catalog.json requests are counted. With failingCatalogRequests at 2, requests 1
            // and 2 get 500 and request 3 is served.
            if (path.equals("/catalog.json") && catalogRequests.incrementAndGet() <= failingCatalogRequests) {
                // A length of -1 sends the status with no body.
                exchange.sendResponseHeaders(500, -1);
            } else if (!file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                byte[] body = Files.readAllBytes(file.toPath());
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public static void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }
}
