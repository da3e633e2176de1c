/*
 * Stand-in for the Senden chat service (not the real service): routing of HTTP calls to handlers,
 * bearer-token lookup and JSON or byte replies on top of the JDK's com.sun.net.httpserver.
 */
package standin.senden;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

final class Http implements HttpHandler {
    /** Largest request body. */
    static final int MAX_BODY = 40 << 20;

    /** An error reply: {message, blockers} with a status. */
    static final class Fail extends RuntimeException {
        final int status; final List<String> blockers; String retryAfter;
        Fail(int status, String message) { this(status, message, List.of()); }
        Fail(int status, String message, List<String> blockers) { super(message); this.status = status; this.blockers = blockers; }
    }

    /** Raw bytes with a media type. */
    static final class Raw {
        final byte[] data; final String type;
        Raw(byte[] data, String type) { this.data = data; this.type = type; }
    }

    /** One call: the signed-in user (null on public routes), path parameters, query, body. */
    static final class Call {
        String user;
        final String method;
        final List<String> params = new ArrayList<>();
        final Map<String, String> query = new LinkedHashMap<>();
        final byte[] raw;
        final HttpExchange exchange;
        Object json;
        Call(String method, byte[] raw, HttpExchange exchange) { this.method = method; this.raw = raw; this.exchange = exchange; }
        String p(int i) { return params.get(i); }
        Map<?, ?> body() { return json instanceof Map ? (Map<?, ?>) json : Collections.emptyMap(); }
        String str(String key) { Object v = body().get(key); return v instanceof String ? (String) v : ""; }
        String q(String key) { return query.getOrDefault(key, ""); }
        String header(String name) { String v = exchange.getRequestHeaders().getFirst(name); return v == null ? "" : v; }
    }

    @FunctionalInterface interface Handler { Object handle(Call call) throws Exception; }

    private static final class Route {
        final String method; final Pattern pattern; final boolean open, locked; final Handler handler;
        Route(String method, Pattern pattern, boolean open, boolean locked, Handler handler) {
            this.method = method; this.pattern = pattern; this.open = open; this.locked = locked; this.handler = handler;
        }
    }

    private final List<Route> routes = new ArrayList<>();
    private final Object lock;
    private final java.util.function.Function<String, String> tokens;

    Http(Object lock, java.util.function.Function<String, String> tokens) { this.lock = lock; this.tokens = tokens; }

    /** A route; {} in the path stands for one segment. */
    void on(String method, String path, Handler handler) { add(method, path, false, true, handler); }
    /** A route that needs no sign-in. */
    void open(String method, String path, Handler handler) { add(method, path, true, true, handler); }
    /** A signed-in route that runs without the service lock (long polls). */
    void unlocked(String method, String path, Handler handler) { add(method, path, false, false, handler); }

    private void add(String method, String path, boolean open, boolean locked, Handler handler) {
        String regex = Pattern.quote(path).replace("{}", "\\E([^/]+)\\Q");
        routes.add(new Route(method, Pattern.compile(regex), open, locked, handler));
    }

    @Override public void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getRawPath();
            byte[] raw;
            try (InputStream in = exchange.getRequestBody()) {
                raw = in.readNBytes(MAX_BODY + 1);
            }
            if (raw.length > MAX_BODY) throw new Fail(413, "Too large");
            Call call = new Call(exchange.getRequestMethod(), raw, exchange);
            String query = exchange.getRequestURI().getRawQuery();
            if (query != null) for (String pair : query.split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                call.query.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (raw.length > 0 && (type == null || type.startsWith("application/json"))) {
                try { call.json = Json.parse(new String(raw, StandardCharsets.UTF_8)); }
                catch (RuntimeException bad) { throw new Fail(400, "Malformed JSON"); }
            }
            boolean pathKnown = false;
            for (Route route : routes) {
                Matcher m = route.pattern.matcher(path);
                if (!m.matches()) continue;
                pathKnown = true;
                if (!route.method.equals(call.method)) continue;
                for (int i = 1; i <= m.groupCount(); i++) call.params.add(decode(m.group(i)));
                if (!route.open) {
                    String auth = exchange.getRequestHeaders().getFirst("Authorization");
                    String user = auth != null && auth.startsWith("Bearer ") ? tokens.apply(auth.substring(7)) : null;
                    if (user == null) throw new Fail(401, "Sign in first");
                    call.user = user;
                }
                Object result;
                if (route.locked) synchronized (lock) { result = route.handler.handle(call); }
                else result = route.handler.handle(call);
                reply(exchange, result);
                return;
            }
            throw new Fail(pathKnown ? 405 : 404, pathKnown ? "Method not allowed" : "Not found");
        } catch (Fail fail) {
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("message", fail.getMessage());
            if (!fail.blockers.isEmpty()) body.put("blockers", fail.blockers);
            if (fail.retryAfter != null) exchange.getResponseHeaders().set("Retry-After", fail.retryAfter);
            try { send(exchange, fail.status, Json.write(body).getBytes(StandardCharsets.UTF_8), "application/json"); }
            catch (IOException gone) { /* caller hung up */ }
        } catch (IOException | InterruptedException gone) {
            // The caller hung up or the stand-in is stopping.
        } catch (Exception broken) {
            broken.printStackTrace();
            try { send(exchange, 500, "{\"message\":\"Internal error\"}".getBytes(StandardCharsets.UTF_8), "application/json"); }
            catch (IOException gone) { /* caller hung up */ }
        } finally { exchange.close(); }
    }

    private static void reply(HttpExchange exchange, Object result) throws IOException {
        if (result instanceof Raw) { send(exchange, 200, ((Raw) result).data, ((Raw) result).type); return; }
        if (result == null) { exchange.sendResponseHeaders(204, -1); return; }
        send(exchange, 200, Json.write(result).getBytes(StandardCharsets.UTF_8), "application/json");
    }

    private static void send(HttpExchange exchange, int status, byte[] data, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        if (data.length > 0) try (OutputStream out = exchange.getResponseBody()) { out.write(data); }
    }

    private static String decode(String part) { return URLDecoder.decode(part.replace("+", "%2B"), StandardCharsets.UTF_8); }
}
