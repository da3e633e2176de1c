/*
 * The badge service's JSON calls for one worker: each call POSTs a JSON object to a path under
 * the service's base address (with the session token as a bearer token when given) and reads back
 * a JSON object. A non-2xx answer is a Failure carrying the status and the cooldown the service
 * asked for (Retry-After, in seconds). cancel aborts the call in flight unless it is a withdrawal,
 * which is left to finish; later calls go through a fresh transport.
 */
package neutron.core.module.mods.badges;

import java.io.Closeable;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import neutron.core.module.config.Json;
import neutron.core.net.HttpTransport;

/** JSON exchanges with the badge service. */
final class BadgeHttp implements Closeable {
    /** Largest answer read; a lookup of a full batch stays far below this. */
    static final int MAX_RESPONSE = 1 << 20;
    /** Cooldown when a 429 or 503 names none. */
    static final long DEFAULT_COOLDOWN_SECONDS = 30L;

    private final URI base;
    private HttpTransport transport = new HttpTransport().badges();
    private boolean hidingInFlight;
    private boolean closed;

    /** A non-2xx answer. */
    static final class Failure extends IOException {
        final int status;
        /** Seconds the service asked callers to wait; 0 when it asked for none. */
        final long cooldownSeconds;

        Failure(int status, long cooldownSeconds) {
            super("Badge service answered HTTP " + status);
            this.status = status;
            this.cooldownSeconds = cooldownSeconds;
        }
    }

    BadgeHttp(URI base) throws IOException {
        if (base == null) throw new IOException("No badge service");
        this.base = base;
    }

    /**
     * The service's base address with a trailing slash, or null when the value is blank, not an
     * absolute http(s) address with a host, or carries a query or fragment.
     */
    static URI endpoint(String serviceUrl) {
        if (serviceUrl == null || serviceUrl.trim().isEmpty()) return null;
        try {
            URI uri = new URI(serviceUrl.trim());
            String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
            if (!scheme.equals("http") && !scheme.equals("https") || uri.getHost() == null
                    || uri.getRawQuery() != null || uri.getRawFragment() != null) return null;
            String path = uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath();
            return URI.create(scheme + "://" + uri.getRawAuthority() + (path.endsWith("/") ? path : path + "/"));
        } catch (URISyntaxException | IllegalArgumentException malformed) {
            return null;
        }
    }

    Map<?, ?> post(String path, Map<String, ?> body, String token) throws IOException {
        return post(path, body, token, false);
    }

    /** One call; hiding marks a withdrawal, which cancel leaves running. */
    Map<?, ?> post(String path, Map<String, ?> body, String token, boolean hiding) throws IOException {
        HttpTransport current;
        synchronized (this) {
            if (closed) throw new IOException("Badge client closed");
            current = transport;
            hidingInFlight = hiding;
        }
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        headers.put("Accept", "application/json");
        if (token != null) headers.put("Authorization", "Bearer " + token);
        HttpTransport.Response response;
        try {
            response = current.send("POST", base.resolve(path), headers,
                Json.toJson(body).getBytes(StandardCharsets.UTF_8), MAX_RESPONSE);
        } finally {
            synchronized (this) { hidingInFlight = false; }
        }
        if (response.status / 100 != 2) throw new Failure(response.status, cooldown(response));
        try {
            Object parsed = Json.parse(new String(response.body, StandardCharsets.UTF_8));
            if (!(parsed instanceof Map)) throw new IOException("Badge answer is not an object");
            return (Map<?, ?>) parsed;
        } catch (Json.ParseException malformed) {
            throw new IOException("Malformed badge answer", malformed);
        }
    }

    /** Retry-After in whole seconds; 429 and 503 without it wait the default. */
    private static long cooldown(HttpTransport.Response response) {
        String value = response.header("Retry-After");
        if (value != null) {
            try {
                return Math.max(0L, Math.min(3_600L, Long.parseLong(value.trim())));
            } catch (NumberFormatException dated) {
                // A date form is not used by the service; fall through to the default.
            }
        }
        return response.status == 429 || response.status == 503 ? DEFAULT_COOLDOWN_SECONDS : 0L;
    }

    /**
     * Aborts the call in flight and returns true, or returns false and leaves it when it is a
     * withdrawal.
     */
    synchronized boolean cancel() {
        if (hidingInFlight) return false;
        transport.close();
        transport = new HttpTransport().badges();
        return true;
    }

    @Override
    public synchronized void close() {
        closed = true;
        transport.close();
    }
}
