package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the web servers the downloads come from: serves the files of one folder over HTTP on
 * 127.0.0.1 at a free port (GET /name gives the file, 404 when it is missing; with a query, as in
 * /name?chunked, the file is sent chunked, with no length).
 */
public class LoopbackFileServer implements AutoCloseable {
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();

    public LoopbackFileServer(File folder) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            File file = new File(folder, exchange.getRequestURI().getPath().substring(1));
            if (!file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                // Any request method is served like GET. Any query, not only ?chunked, gives a
                // chunked reply, because HttpServer takes a length of 0 to mean chunked.
                exchange.sendResponseHeaders(200, exchange.getRequestURI().getQuery() == null ? file.length() : 0);
                try (OutputStream body = exchange.getResponseBody()) {
                    Files.copy(file.toPath(), body);
                }
            }
            exchange.close();
        });
        server.setExecutor(executor);
        server.start();
    }

    public String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    @Override
    public void close() {
        server.stop(0);
        executor.shutdownNow();
    }
}
