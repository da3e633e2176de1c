package neutron.core.net;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.time.Duration;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.LongConsumer;

/**
 * Plain HTTP(S) exchanges for the client's services: JSON calls, release downloads and badge calls.
 * Each exchange waits at most idleMillis for the connection, for the response to start and between
 * two reads of the body, and fails with SocketTimeoutException after that; close() aborts the
 * exchanges in flight. Plain http is accepted only for loopback hosts, so stand-ins on
 * this machine work and nothing else travels unencrypted.
 */
public final class HttpTransport implements Closeable {
    /** Redirects followed by releaseAsset before it gives up. */
    private static final int MAX_REDIRECTS = 5;
    private final int idleMillis;
    private final HttpClient client;
    private final Set<CompletableFuture<?>> pending = ConcurrentHashMap.newKeySet();
    private final Set<Body> reading = ConcurrentHashMap.newKeySet();
    private volatile boolean closed;

    /** Checks once a second for bodies that stopped arriving and closes them. */
    private static final Set<Body> WATCHED = ConcurrentHashMap.newKeySet();
    private static final ScheduledExecutorService WATCHDOG = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "Neutron HTTP watchdog"); thread.setDaemon(true); return thread;
    });
    static {
        WATCHDOG.scheduleWithFixedDelay(() -> {
            long now = System.nanoTime();
            for (Body body : WATCHED) if (now - body.last > body.idleNanos) { body.timedOut = true; body.close(); }
        }, 1, 1, TimeUnit.SECONDS);
    }

    /** A response body being read, with the time of its last progress. */
    private static final class Body {
        final InputStream in; final long idleNanos;
        volatile long last = System.nanoTime();
        volatile boolean timedOut;
        Body(InputStream in, long idleNanos) { this.in = in; this.idleNanos = idleNanos; }
        void close() { try { in.close(); } catch (IOException ignored) { /* closing anyway */ } }
    }

    /** One finished exchange. */
    public static final class Response {
        public final int status;
        public final byte[] body;
        private final Map<String, String> headers;
        Response(int status, byte[] body, Map<String, String> headers) { this.status = status; this.body = body; this.headers = headers; }
        /** A response header by case-insensitive name, or null. */
        public String header(String name) { return headers.get(name.toLowerCase(Locale.ROOT)); }
    }

    public HttpTransport() { this(30_000); }
    public HttpTransport(int idleMillis) {
        if (idleMillis <= 0) throw new IllegalArgumentException("idleMillis");
        this.idleMillis = idleMillis;
        client = HttpClient.newBuilder().connectTimeout(Duration.ofMillis(idleMillis))
                .followRedirects(HttpClient.Redirect.NEVER).build();
    }

    /** A transport for the badge and presence service: short waits, since its calls are small and repeat. */
    public HttpTransport badges() { return new HttpTransport(10_000); }

    /**
     * Sends one request and reads the whole response, of any status, up to max bytes.
     * headers may be null; body is sent only when not null.
     */
    public Response send(String method, URI uri, Map<String, String> headers, byte[] body, int max) throws IOException {
        HttpRequest.Builder request = HttpRequest.newBuilder(checked(uri)).timeout(Duration.ofMillis(idleMillis))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofByteArray(body));
        if (headers != null) headers.forEach(request::setHeader);
        HttpResponse<InputStream> response = exchange(request.build());
        return new Response(response.statusCode(), read(response, max, null), headers(response));
    }

    /**
     * Downloads a release asset of at most max bytes, following redirects; written is told the
     * bytes read so far. A non-2xx status or a larger body fails.
     */
    public byte[] releaseAsset(URI uri, int max, LongConsumer written) throws IOException {
        URI current = uri;
        for (int hop = 0; hop <= MAX_REDIRECTS; hop++) {
            HttpResponse<InputStream> response = exchange(HttpRequest.newBuilder(checked(current))
                    .timeout(Duration.ofMillis(idleMillis)).GET().build());
            int status = response.statusCode();
            String location = response.headers().firstValue("Location").orElse(null);
            if (status >= 300 && status < 400 && location != null) {
                response.body().close();
                current = current.resolve(location);
                continue;
            }
            if (status / 100 != 2) { response.body().close(); throw new IOException("Download failed (HTTP " + status + ")"); }
            long length = response.headers().firstValueAsLong("Content-Length").orElse(-1L);
            if (length > max) { response.body().close(); throw new IOException("Download too large"); }
            return read(response, max, written);
        }
        throw new IOException("Too many redirects");
    }

    private URI checked(URI uri) throws IOException {
        if (closed) throw new IOException("Transport closed");
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
        if (!scheme.equals("https") && !(scheme.equals("http") && loopback(uri.getHost())))
            throw new IOException("Refusing insecure address " + uri.getHost());
        return uri;
    }

    private static boolean loopback(String host) {
        if (host == null) return false;
        if (host.equalsIgnoreCase("localhost")) return true;
        try { return InetAddress.getByName(host.replace("[", "").replace("]", "")).isLoopbackAddress(); }
        catch (IOException unknown) { return false; }
    }

    private HttpResponse<InputStream> exchange(HttpRequest request) throws IOException {
        CompletableFuture<HttpResponse<InputStream>> future = client.sendAsync(request, HttpResponse.BodyHandlers.ofInputStream());
        pending.add(future);
        try {
            if (closed) future.cancel(true);
            return future.get();
        } catch (CancellationException aborted) {
            throw new InterruptedIOException("Transport closed");
        } catch (InterruptedException interrupted) {
            future.cancel(true);
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("Interrupted");
        } catch (ExecutionException failed) {
            Throwable cause = failed.getCause();
            if (cause instanceof HttpTimeoutException) throw (SocketTimeoutException) new SocketTimeoutException(cause.getMessage()).initCause(cause);
            if (cause instanceof IOException) throw (IOException) cause;
            throw new IOException(cause);
        } finally { pending.remove(future); }
    }

    private byte[] read(HttpResponse<InputStream> response, int max, LongConsumer written) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Body body = new Body(response.body(), TimeUnit.MILLISECONDS.toNanos(idleMillis));
        reading.add(body); WATCHED.add(body);
        try (InputStream in = body.in) {
            if (closed) throw new InterruptedIOException("Transport closed");
            byte[] buffer = new byte[16384];
            long total = 0;
            for (int n; (n = in.read(buffer)) > 0; ) {
                body.last = System.nanoTime();
                total += n;
                if (total > max) throw new IOException("Response too large");
                out.write(buffer, 0, n);
                if (written != null) written.accept(total);
            }
        } catch (IOException failed) {
            if (body.timedOut) throw (SocketTimeoutException) new SocketTimeoutException("No data for " + idleMillis + " ms").initCause(failed);
            throw failed;
        } finally { reading.remove(body); WATCHED.remove(body); }
        if (closed) throw new InterruptedIOException("Transport closed");
        if (body.timedOut) throw new SocketTimeoutException("No data for " + idleMillis + " ms");
        return out.toByteArray();
    }

    private static Map<String, String> headers(HttpResponse<?> response) {
        Map<String, String> result = new LinkedHashMap<>();
        response.headers().map().forEach((name, values) -> {
            if (name != null && !values.isEmpty()) result.put(name.toLowerCase(Locale.ROOT), values.get(0));
        });
        return Collections.unmodifiableMap(result);
    }

    /** Aborts the exchanges in flight; later calls fail. */
    @Override public void close() {
        closed = true;
        for (CompletableFuture<?> future : pending) future.cancel(true);
        for (Body body : reading) body.close();
    }
}
