/*
 * Stand-in for the badge and presence service (not the real service), and for the session
 * server's join that its sign-in relies on. A loopback HTTP server, JDK only, state in memory.
 * Every call is a POST of a JSON object answered with a JSON object:
 *
 *   /session/minecraft/join {accessToken, selectedProfile, serverId}   the game's session-server join
 *   /challenge {name, uuid}                  -> {serverId, expires}    a join target, 30 s to use
 *   /auth {name, serverId}                   -> {token, expires, emotePresence, heartbeatSeconds}
 *                                               only after that account joined serverId (else 403)
 *   /heartbeat {visible, cosmetics, emote}   with "Authorization: Bearer <token>" (else 401);
 *                                               visible false withdraws; emote fields are refused
 *                                               with 422 while emotes are switched off
 *   /lookup {uuids, includeCosmetics, includeEmotes} -> {players: {uuid: {badge, cosmetics, emote}},
 *                                               presenceWatch: true}; only online players are listed
 *   /watch {uuids, since}                    -> {cursor, joined, left[, reset]}: the watched players who
 *                                               came online or went offline after cursor "since"
 *
 * A presence goes offline when withdrawn or when no heartbeat came for twice the heartbeat interval
 * plus ten seconds. Every signed-in player wears the "neutron" badge unless setBadge gave another.
 * For tests, failNext makes the next calls to a path answer an error with a Retry-After.
 * Start: java -jar badges-standin.jar [port]; point the client at it with
 * -Dneutron.badges=http://127.0.0.1:<port>/ (or the module's Service URL setting).
 */
package standin.badges;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ExecutorService;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class BadgeStandin implements AutoCloseable {
    static final long CHALLENGE_SECONDS = 30;
    static final long SESSION_SECONDS = 600;
    static final int MAX_EVENTS = 1_000;
    static final int MAX_BATCH = 256;

    private final HttpServer server;
    private final ExecutorService threads = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "badges stand-in");
        thread.setDaemon(true);
        return thread;
    });
    private final SecureRandom random = new SecureRandom();

    // ---- state (all under this object's monitor) -------------------------------------------

    /** serverId -> the account the session server saw join it. */
    private final Map<String, UUID> joins = new HashMap<>();
    private final Map<String, Challenge> challenges = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<UUID, Presence> online = new LinkedHashMap<>();
    private final Map<UUID, String> badges = new HashMap<>();
    /** Joins and leaves, oldest first; event n has seq n. */
    private final Deque<Event> events = new ArrayDeque<>();
    private long seq;
    private final Map<String, Deque<Fault>> faults = new HashMap<>();
    private boolean emotes = true;
    private long heartbeatSeconds = 30;
    private final Map<String, Integer> calls = new HashMap<>();

    private static final class Challenge {
        final String name; final UUID uuid; final long expires;
        Challenge(String name, UUID uuid, long expires) { this.name = name; this.uuid = uuid; this.expires = expires; }
    }

    private static final class Session {
        final UUID uuid; final long expires;
        Session(UUID uuid, long expires) { this.uuid = uuid; this.expires = expires; }
    }

    private static final class Presence {
        Map<String, Object> cosmetics = new LinkedHashMap<>();
        /** The emote as sent, and when it arrived. */
        Map<String, Object> emote; long emoteAt;
        long lastBeat;
    }

    private static final class Event {
        final long seq; final UUID uuid; final boolean joined;
        Event(long seq, UUID uuid, boolean joined) { this.seq = seq; this.uuid = uuid; this.joined = joined; }
    }

    private static final class Fault {
        final int status; final long retryAfter;
        Fault(int status, long retryAfter) { this.status = status; this.retryAfter = retryAfter; }
    }

    /** An error answer. */
    private static final class Fail extends Exception {
        final int status; final long retryAfter;
        Fail(int status, String message) { this(status, message, -1); }
        Fail(int status, String message, long retryAfter) { super(message); this.status = status; this.retryAfter = retryAfter; }
    }

    private BadgeStandin(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(threads);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts on loopback; port 0 picks a free one. */
    public static BadgeStandin start(int port) throws IOException {
        return new BadgeStandin(port);
    }

    public static void main(String[] args) throws IOException {
        BadgeStandin standin = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Badge stand-in at " + standin.uri() + " (-Dneutron.badges=" + standin.uri() + ")");
    }

    /** The base address, e.g. http://127.0.0.1:40123/. */
    public URI uri() {
        InetSocketAddress address = server.getAddress();
        return URI.create("http://" + address.getAddress().getHostAddress() + ":" + address.getPort() + "/");
    }

    @Override
    public void close() {
        server.stop(0);
        threads.shutdownNow();
    }

    // ---- controls for tests and manual runs ---------------------------------------------------

    /** Gives a player a badge other than "neutron"; null goes back to it. */
    public synchronized void setBadge(UUID player, String badge) {
        if (badge == null) badges.remove(player); else badges.put(player, badge);
    }

    /** Switches emote fields on or off (off: the older protocol, which refuses them). */
    public synchronized void setEmotes(boolean on) { emotes = on; }

    /** The heartbeat interval handed out at sign-in. */
    public synchronized void setHeartbeatSeconds(long seconds) { heartbeatSeconds = seconds; }

    /** The next count calls to path (e.g. "lookup") answer status, with Retry-After when >= 0. */
    public synchronized void failNext(String path, int status, int count, long retryAfterSeconds) {
        Deque<Fault> queue = faults.computeIfAbsent(path, key -> new ArrayDeque<>());
        for (int i = 0; i < count; i++) queue.add(new Fault(status, retryAfterSeconds));
    }

    /** Calls answered so far on a path, failed ones included. */
    public synchronized int calls(String path) { return calls.getOrDefault(path, 0); }

    /** Whether the player's presence is visible now. */
    public synchronized boolean isOnline(UUID player) { expire(); return online.containsKey(player); }

    /** The equipment the player published, or null while offline. */
    public synchronized Map<String, Object> equipment(UUID player) {
        expire();
        Presence presence = online.get(player);
        return presence == null ? null : new LinkedHashMap<>(presence.cosmetics);
    }

    /** The emote id the player published last, or null. */
    public synchronized String emote(UUID player) {
        Presence presence = online.get(player);
        return presence == null || presence.emote == null ? null : (String) presence.emote.get("emote");
    }

    // ---- HTTP ----------------------------------------------------------------------------------

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        long retryAfter = -1;
        Object answer;
        try {
            if (!"POST".equals(exchange.getRequestMethod())) throw new Fail(405, "POST only");
            String path = exchange.getRequestURI().getPath().replaceFirst("^/+", "");
            Object body;
            try { body = Json.parse(new String(read(exchange.getRequestBody()), StandardCharsets.UTF_8)); }
            catch (RuntimeException malformed) { throw new Fail(400, "Malformed JSON"); }
            if (!(body instanceof Map)) throw new Fail(400, "Expected an object");
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            answer = call(path, (Map<?, ?>) body, auth);
        } catch (Fail fail) {
            status = fail.status;
            retryAfter = fail.retryAfter;
            answer = map("error", fail.getMessage());
        } catch (RuntimeException broken) {
            status = 500;
            answer = map("error", String.valueOf(broken));
        }
        byte[] bytes = Json.write(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        if (retryAfter >= 0) exchange.getResponseHeaders().set("Retry-After", Long.toString(retryAfter));
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
    }

    private synchronized Object call(String path, Map<?, ?> body, String auth) throws Fail {
        calls.merge(path, 1, Integer::sum);
        Deque<Fault> queue = faults.get(path);
        Fault fault = queue == null ? null : queue.poll();
        if (fault != null) throw new Fail(fault.status, "Injected failure", fault.retryAfter);
        expire();
        switch (path) {
            case "session/minecraft/join": return join(body);
            case "challenge": return challenge(body);
            case "auth": return auth(body);
            case "heartbeat": return heartbeat(body, auth);
            case "lookup": return lookup(body);
            case "watch": return watch(body);
            default: throw new Fail(404, "No such call");
        }
    }

    private Object join(Map<?, ?> body) throws Fail {
        String token = string(body, "accessToken"), profile = string(body, "selectedProfile"), serverId = string(body, "serverId");
        if (token.isEmpty()) throw new Fail(403, "Invalid token");
        joins.put(serverId, uuid(profile));
        return map();
    }

    private Object challenge(Map<?, ?> body) throws Fail {
        String name = string(body, "name");
        UUID uuid = uuid(string(body, "uuid"));
        byte[] bytes = new byte[20];
        random.nextBytes(bytes);
        StringBuilder serverId = new StringBuilder();
        for (byte b : bytes) serverId.append(String.format("%02x", b));
        long expires = now() / 1000 + CHALLENGE_SECONDS;
        challenges.put(serverId.toString(), new Challenge(name, uuid, expires));
        return map("serverId", serverId.toString(), "expires", expires);
    }

    private Object auth(Map<?, ?> body) throws Fail {
        String name = string(body, "name"), serverId = string(body, "serverId");
        Challenge challenge = challenges.remove(serverId);
        UUID joined = joins.remove(serverId);
        if (challenge == null || challenge.expires <= now() / 1000 || !challenge.name.equals(name))
            throw new Fail(403, "Unknown or expired challenge");
        if (!challenge.uuid.equals(joined)) throw new Fail(403, "The account did not join the challenge");
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        String token = java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        long expires = now() / 1000 + SESSION_SECONDS;
        sessions.put(token, new Session(challenge.uuid, expires * 1000));
        return map("token", token, "expires", expires, "emotePresence", emotes, "heartbeatSeconds", heartbeatSeconds);
    }

    private Object heartbeat(Map<?, ?> body, String auth) throws Fail {
        Session session = auth == null || !auth.startsWith("Bearer ") ? null : sessions.get(auth.substring(7));
        if (session == null || session.expires <= now()) throw new Fail(401, "Not signed in");
        if (!Boolean.TRUE.equals(body.get("visible"))) {
            if (online.remove(session.uuid) != null) event(session.uuid, false);
            return map();
        }
        Object cosmetics = body.get("cosmetics"), emote = body.get("emote");
        if (cosmetics != null && !(cosmetics instanceof Map)) throw new Fail(400, "cosmetics must be an object");
        if (emote != null && (!emotes || !(emote instanceof Map) || !(((Map<?, ?>) emote).get("emote") instanceof String)
                || !(((Map<?, ?>) emote).get("elapsedMillis") instanceof Number))) throw new Fail(422, "Unsupported emote");
        Presence presence = online.get(session.uuid);
        if (presence == null) {
            presence = new Presence();
            online.put(session.uuid, presence);
            event(session.uuid, true);
        }
        presence.cosmetics = new LinkedHashMap<>();
        if (cosmetics != null) for (Map.Entry<?, ?> item : ((Map<?, ?>) cosmetics).entrySet())
            if (item.getValue() instanceof String) presence.cosmetics.put(String.valueOf(item.getKey()), item.getValue());
        if (emote == null) presence.emote = null;
        else if (presence.emote == null || !String.valueOf(((Map<?, ?>) emote).get("id")).equals(String.valueOf(presence.emote.get("id")))) {
            presence.emote = new LinkedHashMap<>();
            for (Map.Entry<?, ?> item : ((Map<?, ?>) emote).entrySet()) presence.emote.put(String.valueOf(item.getKey()), item.getValue());
            presence.emoteAt = now();
        }
        presence.lastBeat = now();
        return map();
    }

    private Object lookup(Map<?, ?> body) throws Fail {
        boolean withEmotes = Boolean.TRUE.equals(body.get("includeEmotes"));
        if (withEmotes && !emotes) throw new Fail(422, "includeEmotes is not supported");
        boolean withCosmetics = Boolean.TRUE.equals(body.get("includeCosmetics"));
        Map<String, Object> players = new LinkedHashMap<>();
        for (UUID player : uuids(body.get("uuids"))) {
            Presence presence = online.get(player);
            if (presence == null) continue;
            Map<String, Object> entry = map("badge", badges.getOrDefault(player, "neutron"));
            if (withCosmetics) entry.put("cosmetics", presence.cosmetics);
            if (withEmotes && presence.emote != null) {
                Map<String, Object> emote = new LinkedHashMap<>(presence.emote);
                emote.put("elapsedMillis", ((Number) presence.emote.get("elapsedMillis")).longValue() + now() - presence.emoteAt);
                entry.put("emote", emote);
            }
            players.put(player.toString(), entry);
        }
        return map("players", players, "presenceWatch", true);
    }

    private Object watch(Map<?, ?> body) throws Fail {
        List<UUID> watched = uuids(body.get("uuids"));
        Object since = body.get("since");
        if (since == null) return map("cursor", seq);
        if (!(since instanceof Number)) throw new Fail(400, "since must be a number");
        long from = ((Number) since).longValue();
        long oldest = events.isEmpty() ? seq + 1 : events.peekFirst().seq;
        if (from > seq || from + 1 < oldest) return map("cursor", seq, "reset", true);
        // A player's last event after the cursor decides whether they joined or left.
        Map<UUID, Boolean> last = new LinkedHashMap<>();
        for (Event event : events) if (event.seq > from && watched.contains(event.uuid)) last.put(event.uuid, event.joined);
        List<String> joined = new ArrayList<>(), left = new ArrayList<>();
        last.forEach((player, in) -> (in ? joined : left).add(player.toString()));
        return map("cursor", seq, "joined", joined, "left", left);
    }

    // ---- helpers -------------------------------------------------------------------------------

    /** Drops presences without a recent heartbeat (a leave), expired challenges and sessions. */
    private void expire() {
        long now = now();
        long limit = (heartbeatSeconds * 2 + 10) * 1000;
        List<UUID> gone = new ArrayList<>();
        online.forEach((player, presence) -> { if (now - presence.lastBeat > limit) gone.add(player); });
        for (UUID player : gone) { online.remove(player); event(player, false); }
        challenges.values().removeIf(challenge -> challenge.expires * 1000 <= now);
        sessions.values().removeIf(session -> session.expires <= now);
        if (joins.size() > 10_000) joins.clear();
    }

    private void event(UUID player, boolean joined) {
        events.addLast(new Event(++seq, player, joined));
        while (events.size() > MAX_EVENTS) events.removeFirst();
    }

    private static long now() { return System.currentTimeMillis(); }

    private static String string(Map<?, ?> body, String key) throws Fail {
        Object value = body.get(key);
        if (!(value instanceof String)) throw new Fail(400, key + " must be a string");
        return (String) value;
    }

    /** A UUID with or without dashes. */
    private static UUID uuid(String text) throws Fail {
        String plain = text.replace("-", "");
        if (!plain.matches("[0-9a-fA-F]{32}")) throw new Fail(400, "Invalid uuid " + text);
        return new UUID(Long.parseUnsignedLong(plain.substring(0, 16), 16), Long.parseUnsignedLong(plain.substring(16), 16));
    }

    private static List<UUID> uuids(Object value) throws Fail {
        if (!(value instanceof List)) throw new Fail(400, "uuids must be a list");
        List<?> items = (List<?>) value;
        if (items.size() > MAX_BATCH) throw new Fail(413, "Too many uuids");
        List<UUID> result = new ArrayList<>();
        for (Object item : items) {
            if (!(item instanceof String)) throw new Fail(400, "uuids must be strings");
            result.add(uuid((String) item));
        }
        return result;
    }

    private static Map<String, Object> map(Object... pairs) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) map.put((String) pairs[i], pairs[i + 1]);
        return map;
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
            if (out.size() > 1 << 20) throw new IOException("Request too large");
        }
        return out.toByteArray();
    }
}
