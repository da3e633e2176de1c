/*
 * Stand-in for the account sign-in service (not the real service) that the client's account
 * switcher signs a game account in at. A loopback HTTP server, JDK only, state in memory. It knows
 * the accounts given at start: a profile id (32 hex digits), the player name and the account's
 * stored credential, the token the launcher keeps in its accounts file.
 *
 *   POST /signin {id, accessToken}  -> 200 {id, name, accessToken}: a fresh session token, when id is
 *                                      a known account and accessToken its stored credential;
 *                                      403 {error} for an unknown account or a wrong credential;
 *                                      400 {error} for a malformed request
 *
 * The stored credential stays valid; every sign-in issues a new session token, and the last one
 * issued per account can be read back (issued). Start: java -jar accounts-standin.jar [port]
 * [id:name:credential ...]; point the client at it with -Dneutron.accounts=http://127.0.0.1:<port>/
 * (or "accounts" in endpoints.json).
 */
package standin.accounts;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class AccountStandin implements AutoCloseable {
    /** One known account. */
    public static final class Account {
        final String id, name, credential;

        public Account(String id, String name, String credential) {
            this.id = id.replace("-", "").toLowerCase(Locale.ROOT);
            this.name = name;
            this.credential = credential;
        }
    }

    private final HttpServer server;
    private final ExecutorService threads = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "accounts stand-in");
        thread.setDaemon(true);
        return thread;
    });
    private final SecureRandom random = new SecureRandom();
    /** Under this object's monitor. */
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, String> issued = new HashMap<>();

    private AccountStandin(int port, List<Account> known) throws IOException {
        for (Account account : known) accounts.put(account.id, account);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(threads);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts on loopback with the known accounts; port 0 picks a free one. */
    public static AccountStandin start(int port, List<Account> known) throws IOException {
        return new AccountStandin(port, known);
    }

    public static void main(String[] args) throws IOException {
        List<Account> known = new ArrayList<>();
        for (int i = 1; i < args.length; i++) {
            String[] parts = args[i].split(":", 3);
            if (parts.length != 3) throw new IllegalArgumentException("Expected id:name:credential, got " + args[i]);
            known.add(new Account(parts[0], parts[1], parts[2]));
        }
        AccountStandin standin = start(args.length > 0 ? Integer.parseInt(args[0]) : 0, known);
        System.out.println("Account stand-in at " + standin.uri() + " (-Dneutron.accounts=" + standin.uri() + ")");
    }

    /** The base address, e.g. http://127.0.0.1:40123/. */
    public URI uri() {
        InetSocketAddress address = server.getAddress();
        return URI.create("http://" + address.getAddress().getHostAddress() + ":" + address.getPort() + "/");
    }

    /** The session token last issued to the account, or null. */
    public synchronized String issued(String id) {
        return issued.get(id.replace("-", "").toLowerCase(Locale.ROOT));
    }

    @Override
    public void close() {
        server.stop(0);
        threads.shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status;
        Map<String, String> answer = new LinkedHashMap<>();
        String path = exchange.getRequestURI().getPath();
        if (!"POST".equals(exchange.getRequestMethod()) || !"/signin".equals(path)) {
            status = 404;
            answer.put("error", "No such call");
        } else {
            Map<String, String> request = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String id = request == null ? null : request.get("id");
            String credential = request == null ? null : request.get("accessToken");
            if (id == null || credential == null) {
                status = 400;
                answer.put("error", "Malformed sign-in request");
            } else {
                synchronized (this) {
                    Account account = accounts.get(id.replace("-", "").toLowerCase(Locale.ROOT));
                    if (account == null) {
                        status = 403;
                        answer.put("error", "Unknown account");
                    } else if (!account.credential.equals(credential)) {
                        status = 403;
                        answer.put("error", "Invalid credentials");
                    } else {
                        byte[] bytes = new byte[16];
                        random.nextBytes(bytes);
                        StringBuilder token = new StringBuilder();
                        for (byte b : bytes) token.append(String.format("%02x", b & 0xff));
                        issued.put(account.id, token.toString());
                        status = 200;
                        answer.put("id", account.id);
                        answer.put("name", account.name);
                        answer.put("accessToken", token.toString());
                    }
                }
            }
        }
        byte[] body = json(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** A flat JSON object of string values; null when the text is not one. */
    static Map<String, String> parse(String text) {
        Map<String, String> result = new LinkedHashMap<>();
        int[] at = {skip(text, 0)};
        if (at[0] >= text.length() || text.charAt(at[0]) != '{') return null;
        at[0] = skip(text, at[0] + 1);
        if (at[0] < text.length() && text.charAt(at[0]) == '}') return result;
        while (true) {
            String key = string(text, at);
            if (key == null) return null;
            at[0] = skip(text, at[0]);
            if (at[0] >= text.length() || text.charAt(at[0]) != ':') return null;
            at[0] = skip(text, at[0] + 1);
            String value = string(text, at);
            if (value == null) return null;
            result.put(key, value);
            at[0] = skip(text, at[0]);
            if (at[0] >= text.length()) return null;
            char next = text.charAt(at[0]++);
            if (next == '}') return skip(text, at[0]) == text.length() ? result : null;
            if (next != ',') return null;
            at[0] = skip(text, at[0]);
        }
    }

    private static int skip(String text, int at) {
        while (at < text.length() && Character.isWhitespace(text.charAt(at))) at++;
        return at;
    }

    /** The string starting at at[0], which moves past it; null when there is none. */
    private static String string(String text, int[] at) {
        if (at[0] >= text.length() || text.charAt(at[0]) != '"') return null;
        StringBuilder out = new StringBuilder();
        for (int i = at[0] + 1; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '"') {
                at[0] = i + 1;
                return out.toString();
            }
            if (c != '\\') {
                out.append(c);
                continue;
            }
            if (++i >= text.length()) return null;
            char escaped = text.charAt(i);
            switch (escaped) {
                case 'n': out.append('\n'); break;
                case 't': out.append('\t'); break;
                case 'r': out.append('\r'); break;
                case 'b': out.append('\b'); break;
                case 'f': out.append('\f'); break;
                case 'u':
                    if (i + 4 >= text.length()) return null;
                    try {
                        out.append((char) Integer.parseInt(text.substring(i + 1, i + 5), 16));
                    } catch (NumberFormatException malformed) {
                        return null;
                    }
                    i += 4;
                    break;
                default: out.append(escaped);
            }
        }
        return null;
    }

    private static String json(Map<String, String> values) {
        StringBuilder out = new StringBuilder("{");
        for (Map.Entry<String, String> entry : values.entrySet()) {
            if (out.length() > 1) out.append(',');
            quote(out, entry.getKey());
            out.append(':');
            quote(out, entry.getValue());
        }
        return out.append('}').toString();
    }

    private static void quote(StringBuilder out, String text) {
        out.append('"');
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\') out.append('\\').append(c);
            else if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
            else out.append(c);
        }
        out.append('"');
    }
}
