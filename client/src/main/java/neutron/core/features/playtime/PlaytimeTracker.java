/*
 * Accumulates play time from timestamps that a caller samples repeatedly. Each sample credits the
 * nanoseconds since the previous one to the session, and to the current server when a server key
 * is set. Whole milliseconds of server time also feed a live per-server total and a pending delta
 * batch, which callers drain with takeDeltas. A change of connection object, compared by identity,
 * restarts the server timer.
 */
package neutron.core.features.playtime;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Loader-independent play-time accounting: turns samples taken once per client
 * tick into cumulative session, server and (delta) persisted totals, and owns
 * the formatting and server-key conventions shared by the HUD surfaces.
 */
public final class PlaytimeTracker {
    /**
     * Live per-server totals since this tracker was created; merges happen only under a non-null
     * key, so a lookup with a null server yields 0.
     */
    private final Map<String, Long> played = new HashMap<>();
    // Per-server increments earned since the last persist tick.
    private Map<String, Long> deltas = new HashMap<>();
    private long lastSample;
    /**
     * True when the previous sample was in a world; the first sample after entering only records
     * lastSample and credits nothing.
     */
    private boolean inWorld;
    private Object connection;
    private String server;
    private long sessionNanos;
    private long serverNanos;

    public void sample(long now, boolean playing, Object nextConnection, String nextServer) {
        if (inWorld) {
            // The interval belongs to the previous sample's state, so it is credited to the old
            // server before any connection switch below.
            long elapsed = now - lastSample;
            sessionNanos += elapsed;
            if (server != null) {
                long oldMillis = serverMillis();
                serverNanos += elapsed;
                // Example: serverNanos 1,999,000 (1 ms) plus 1,500,000 gives 3,499,000 (3 ms), so
                // added is 2 and the 0.499 ms carries over to the next sample.
                long added = serverMillis() - oldMillis;
                if (added > 0) {
                    played.merge(server, added, Long::sum); // displayed total follows live
                    deltas.merge(server, added, Long::sum); // only whole millis are recorded, the remainder stays in serverNanos
                }
            }
        }
        if (connection != nextConnection) {
            // New connection object = a fresh world entry (fresh or rejoined): the server timer restarts.
            serverNanos = 0;
            connection = nextConnection;
            server = nextServer;
        }
        lastSample = now;
        inWorld = playing;
    }

    /** Connection object identity. */
    public Object connection() {
        return connection;
    }

    /** The current server key, or null in singleplayer / outside a world. */
    public String server() {
        return server;
    }

    public long sessionMillis() {
        return java.util.concurrent.TimeUnit.NANOSECONDS.toMillis(sessionNanos);
    }

    public long serverMillis() {
        return java.util.concurrent.TimeUnit.NANOSECONDS.toMillis(serverNanos);
    }

    /** Live per-server total accumulated by this tracker for the current server. */
    public long playedMillis() {
        return played.getOrDefault(server, 0L);
    }

    public boolean hasDeltas() {
        return !deltas.isEmpty();
    }

    /** Hands out this interval's frozen increments, resetting the accumulator. */
    public Map<String, Long> takeDeltas() {
        // The map is swapped rather than cleared, so the returned batch belongs to the caller and
        // later merges land in the new map.
        Map<String, Long> batch = deltas;
        deltas = new HashMap<>();
        return batch;
    }

    /** Canonical play-time key: the lowercased address, port appended when the address omits it. */
    public static String serverKey(String address) {
        if (address == null || address.trim().isEmpty()) return null;
        String host = address.trim().toLowerCase(Locale.ROOT);
        // Examples: "Example.com" becomes "example.com:25565", "[::1]" becomes "[::1]:25565",
        // "::1" becomes "[::1]:25565", and "host:25566" is returned unchanged.
        int colon = host.indexOf(':');
        if (colon < 0 || host.endsWith("]"))
            return host + ":25565"; // bare host, or IPv6 literal without a port
        if (host.charAt(0) != '[' && colon != host.lastIndexOf(':'))
            return "[" + host + "]:25565"; // unbracketed IPv6 literal
        return host;
    }

    /** Whole-seconds duration: a clock or a compact "1h 5m 3s" form. */
    public static String format(long millis, boolean compact) {
        // Sub-second millis are truncated. For example, 3,903,000 ms is 3903 s, which gives "1h 5m
        // 3s" compact or "01:05:03" as a clock. 45,000 ms gives "45s", since minutes appear only
        // from 60 s.
        long seconds = java.util.concurrent.TimeUnit.MILLISECONDS.toSeconds(millis);
        long hours = seconds / 3600;
        long minutes = seconds / 60 % 60;
        long remainder = seconds % 60;
        if (compact)
            return (hours > 0 ? hours + "h " : "") + (seconds >= 60 ? minutes + "m " : "") + remainder + "s";
        return (hours < 10 ? "0" : "") + hours + ":" + (minutes < 10 ? "0" : "") + minutes
                + ":" + (remainder < 10 ? "0" : "") + remainder;
    }
}
