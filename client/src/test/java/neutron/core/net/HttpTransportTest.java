/*
 * Exercises HttpTransport against a JDK HttpServer on loopback with three handlers: a redirect to
 * an asset, a 40,000-byte asset whose last byte is 7, and a body that stalls. Each test gets a
 * fresh server from start, and stop closes it, so no handler carries state from one test into the
 * next. Downloads go through releaseAsset, which takes a byte cap and a progress callback. The
 * last test calls send while another thread closes the transport.
 */
package neutron.core.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

/** The download rules the voice helper install rests on: redirects, the size cap, idle timeouts and loopback-only http. */
class HttpTransportTest {
    HttpServer server;
    URI base;

    @BeforeEach void start() throws IOException {
        // Port 0 lets the OS choose a free port; base reads the real one back from getAddress.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A length of -1 means no body. The Location is relative, so the client has to resolve it
        // against the request URI.
        server.createContext("/moved", x -> { x.getResponseHeaders().set("Location", "/asset"); x.sendResponseHeaders(302, -1); x.close(); });
        // The last byte is set to 7 so a test can tell a full body from a cut-short or zero-filled
        // one.
        server.createContext("/asset", x -> { byte[] d = new byte[40_000]; d[39_999] = 7; x.sendResponseHeaders(200, d.length); try (OutputStream o = x.getResponseBody()) { o.write(d); } });
        server.createContext("/stall", x -> {
            // Declares 100 bytes but writes 10 and then sleeps 4 s, so the reader sees the
            // connection go idle mid-body. That is longer than the 1 s timeout and the 3 s bound
            // used below.
            x.sendResponseHeaders(200, 100);
            OutputStream o = x.getResponseBody(); o.write(new byte[10]); o.flush();
            try { Thread.sleep(4_000); } catch (InterruptedException stop) { /* test over */ }
            x.close();
        });
        // A cached pool lets the stalled handler sleep without holding up other exchanges.
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
        base = URI.create("http://127.0.0.1:" + server.getAddress().getPort());
    }
    @AfterEach void stop() { server.stop(0); }

    @Test void releaseAssetFollowsRedirectsAndReportsProgress() throws IOException {
        AtomicLong written = new AtomicLong();
        // The cap of 50,000 sits above the 40,000-byte body, so only the redirect and the progress
        // reporting are under test.
        byte[] body = new HttpTransport().releaseAsset(base.resolve("/moved"), 50_000, written::set);
        assertEquals(40_000, body.length);
        assertEquals(7, body[39_999]);
        // written::set keeps the last count reported, and that count must be the full length.
        assertEquals(40_000, written.get());
    }

    @Test void oversizedStalledAndInsecureDownloadsFail() {
        // A cap of 10,000 below the 40,000-byte body must fail the download.
        assertThrows(IOException.class, () -> new HttpTransport().releaseAsset(base.resolve("/asset"), 10_000, n -> {}));
        // The timeout is 1,000 ms; 10 bytes arrive and then nothing, so the read times out instead
        // of waiting out the 4 s sleep.
        assertThrows(SocketTimeoutException.class, () -> new HttpTransport(1_000).releaseAsset(base.resolve("/stall"), 1_000, n -> {}));
        // A non-loopback http address must be refused, and the message must name the scheme as the
        // reason.
        IOException insecure = assertThrows(IOException.class, () -> new HttpTransport().releaseAsset(URI.create("http://192.0.2.1/x"), 10, n -> {}));
        assertTrue(insecure.getMessage().contains("insecure"));
    }

    @Test void closeAbortsAnExchangeInFlight() throws Exception {
        HttpTransport transport = new HttpTransport(10_000);
        // The closer waits 500 ms, which is long enough for the request to be reading the stalled
        // body.
        Thread closer = new Thread(() -> { try { Thread.sleep(500); } catch (InterruptedException ignored) { } transport.close(); });
        closer.start();
        long start = System.nanoTime();
        assertThrows(IOException.class, () -> transport.send("GET", base.resolve("/stall"), null, null, 1_000));
        // 3 s is below the handler's 4 s sleep, so passing shows close cut the exchange short.
        assertTrue(System.nanoTime() - start < 3_000_000_000L, "aborted before the stalled server finished");
    }
}
