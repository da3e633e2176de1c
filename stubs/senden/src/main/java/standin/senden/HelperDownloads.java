/*
 * Stand-in for the host the call helper JARs are downloaded from (not the real host): a loopback
 * HTTP server that serves the files of one folder at their relative path, as the mirror the client
 * is pointed at with -Dneutron.helper.downloads=http://127.0.0.1:<port>/. It serves whatever bytes
 * the files hold; the client checks them against its pins.
 * Start: java -cp senden-standin.jar standin.senden.HelperDownloads <folder> [port]
 */
package standin.senden;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpServer;

public final class HelperDownloads implements AutoCloseable {
    private final HttpServer server;
    private final ExecutorService threads = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "helper-downloads"); t.setDaemon(true); return t; });

    public static void main(String[] args) throws IOException {
        HelperDownloads downloads = start(Paths.get(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("Helper downloads of " + args[0] + " on " + downloads.uri());
    }

    /** Serves root's files on 127.0.0.1; port 0 picks a free one. */
    public static HelperDownloads start(Path root, int port) throws IOException { return new HelperDownloads(root, port); }

    private HelperDownloads(Path root, int port) throws IOException {
        Path base = root.toAbsolutePath().normalize();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 16);
        server.createContext("/", exchange -> {
            try (exchange) {
                Path file = base.resolve(exchange.getRequestURI().getPath().replaceFirst("^/+", "")).normalize();
                if (!exchange.getRequestMethod().equals("GET") || !file.startsWith(base) || !Files.isRegularFile(file)) {
                    exchange.sendResponseHeaders(404, -1);
                    return;
                }
                byte[] data = Files.readAllBytes(file);
                exchange.getResponseHeaders().set("Content-Type", "application/java-archive");
                exchange.sendResponseHeaders(200, data.length);
                try (OutputStream out = exchange.getResponseBody()) { out.write(data); }
            }
        });
        server.setExecutor(threads);
        server.start();
    }

    /** The mirror base to configure. */
    public URI uri() { return URI.create("http://127.0.0.1:" + server.getAddress().getPort() + "/"); }

    @Override public void close() { server.stop(0); threads.shutdownNow(); }
}
