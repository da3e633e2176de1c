/*
 * Looks up each player's PvP tier from the tier service at the configured API base URL:
 * GET <base>/tier/<uuid> answers {"tier":"HT3"} for a ranked player and 404 for an unranked one.
 * Lookups run on one background thread; their results wait until the next publish (called every
 * tick) before tier() sees them, so the render hooks read a table that only the game thread
 * changes. Answers are kept for ten minutes, failed lookups are retried after a minute, and a new
 * configuration forgets everything.
 */
package neutron.core.module.mods.tiertagger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import neutron.core.module.config.Json;

/** Player tiers from the configured tier service, cached per player. */
public final class TierLookup {
    /** High and low tier of each rank, best first. */
    public enum Tier { HT1, LT1, HT2, LT2, HT3, LT3, HT4, LT4, HT5, LT5 }

    private static final long KEEP_MILLIS = 10 * 60_000L;
    private static final long RETRY_MILLIS = 60_000L;
    private static final int TIMEOUT_MILLIS = 5_000;
    private static final int MAX_BODY = 64 * 1024;

    /** One answer for one player: its tier (null when unranked) and until when it holds. */
    private static final class Entry {
        final Tier tier;
        final long expires;

        Entry(Tier tier, long expires) {
            this.tier = tier;
            this.expires = expires;
        }
    }

    /** A finished lookup, waiting for publish. */
    private static final class Result {
        final int generation;
        final UUID id;
        final boolean answered;
        final Tier tier;

        Result(int generation, UUID id, boolean answered, Tier tier) {
            this.generation = generation;
            this.id = id;
            this.answered = answered;
            this.tier = tier;
        }
    }

    private final Map<UUID, Entry> table = new HashMap<>();
    private final Set<UUID> requested = new HashSet<>();
    private final Queue<Result> finished = new ConcurrentLinkedQueue<>();
    private ExecutorService worker;
    private URI endpoint;
    /** Raised by every configure, so lookups started under an older endpoint are dropped. */
    private int generation;

    /**
     * The endpoint an API base URL names, or null when it is not one: an absolute http or https
     * URL with a host and no user info, query or fragment. Trailing slashes are dropped, so
     * "https://example.org/api/" and "https://example.org/api" are the same endpoint.
     */
    public static URI parseEndpoint(String text) {
        if (text == null || text.trim().isEmpty()) return null;
        try {
            URI uri = new URI(text.trim());
            String scheme = uri.getScheme();
            if (scheme == null || !(scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"))
                    || uri.getHost() == null || uri.getRawUserInfo() != null
                    || uri.getRawQuery() != null || uri.getRawFragment() != null) {
                return null;
            }
            String path = uri.getRawPath() == null ? "" : uri.getRawPath();
            while (path.endsWith("/")) path = path.substring(0, path.length() - 1);
            return new URI(scheme.toLowerCase(java.util.Locale.ROOT) + "://" + uri.getRawAuthority() + path);
        } catch (URISyntaxException malformed) {
            return null;
        }
    }

    /** Points lookups at a new API base URL; empty (or not an endpoint) turns them off. */
    public synchronized void configure(String baseUrl) {
        URI next = parseEndpoint(baseUrl);
        generation++;
        endpoint = next;
        table.clear();
        requested.clear();
        finished.clear();
    }

    public synchronized boolean configured() {
        return endpoint != null;
    }

    /** Makes the lookups finished since the last call visible to tier(). */
    public synchronized void publish() {
        long now = System.currentTimeMillis();
        Result result;
        while ((result = finished.poll()) != null) {
            if (result.generation != generation) continue;
            requested.remove(result.id);
            if (result.answered) {
                table.put(result.id, new Entry(result.tier, now + KEEP_MILLIS));
            } else {
                // A failed lookup keeps what was known and is tried again after a minute.
                Entry known = table.get(result.id);
                table.put(result.id, new Entry(known == null ? null : known.tier, now + RETRY_MILLIS));
            }
        }
    }

    /**
     * The player's tier as last published, or null when unranked or not known yet. A player not
     * known yet, or whose answer has expired, is looked up in the background; meanwhile the old
     * answer stays.
     */
    public synchronized Tier tier(UUID id) {
        if (id == null || endpoint == null) return null;
        Entry entry = table.get(id);
        if ((entry == null || entry.expires <= System.currentTimeMillis()) && requested.add(id)) {
            URI base = endpoint;
            int started = generation;
            if (worker == null) {
                worker = Executors.newSingleThreadExecutor(task -> {
                    Thread thread = new Thread(task, "Neutron tier lookup");
                    thread.setDaemon(true);
                    return thread;
                });
            }
            worker.execute(() -> finished.add(fetch(base, started, id)));
        }
        return entry == null ? null : entry.tier;
    }

    private static Result fetch(URI base, int generation, UUID id) {
        HttpURLConnection connection = null;
        try {
            connection = open(URI.create(base + "/tier/" + id));
            int status = connection.getResponseCode();
            if (status == 404) return new Result(generation, id, true, null);
            if (status != 200) return new Result(generation, id, false, null);
            try (InputStream in = connection.getInputStream()) {
                return new Result(generation, id, true, parse(read(in, MAX_BODY, "Tier answer")));
            }
        } catch (IOException | RuntimeException failed) {
            return new Result(generation, id, false, null);
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * The tier named in an answer's top-level "tier" field; null when the field is missing, not a
     * string, or not one of HT1 to LT5 (case ignored), so an unknown rank shows as no tier.
     * Malformed JSON counts as a failed lookup.
     */
    static Tier parse(String json) throws IOException {
        Object answer = json(json);
        Object tier = answer instanceof Map ? ((Map<?, ?>) answer).get("tier") : null;
        if (!(tier instanceof String)) return null;
        try {
            return Tier.valueOf(((String) tier).trim().toUpperCase(java.util.Locale.ROOT));
        } catch (IllegalArgumentException unknown) {
            return null;
        }
    }

    /**
     * A GET connection to a lookup URL that asks for JSON and gives up after the lookups' timeout
     * (also used by Hypixel Stats' lookups).
     */
    public static HttpURLConnection open(URI url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.toURL().openConnection();
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        connection.setRequestProperty("Accept", "application/json");
        return connection;
    }

    /** A UTF-8 answer body of at most max bytes; a larger one throws "<what> too large". */
    public static String read(InputStream in, int max, String what) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) >= 0) {
            if (out.size() + n > max) throw new IOException(what + " too large");
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /** The parsed JSON value of an answer; malformed JSON throws IOException, a failed lookup. */
    public static Object json(String text) throws IOException {
        try {
            return Json.parse(text);
        } catch (Json.ParseException malformed) {
            throw new IOException(malformed);
        }
    }
}
