/*
 * Fetches Hypixel player records for Hypixel Stats: GET <base>/v2/player?uuid=<uuid> with the
 * user's key in the "API-Key" header. The answer's player record gives the Bed Wars level
 * (achievements.bedwars_level) and final kills and deaths (stats.Bedwars); a null player has no
 * stats. Lookups run on one background thread and become visible at the next publish. Answers are
 * kept ten minutes; a failed lookup is retried after a minute, a refused key stops all lookups
 * until the next configure, and a rate limit pauses them for the time the service asks.
 */
package neutron.core.module.mods.hypixelstats;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import neutron.core.module.mods.tiertagger.TierLookup;

/** Bed Wars stats per player from the Hypixel API, cached. */
final class StatsLookup {
    private static final long KEEP_MILLIS = 10 * 60_000L;
    private static final long RETRY_MILLIS = 60_000L;
    private static final int MAX_BODY = 1 << 20;

    /** The stats shown for one player. */
    static final class Stats {
        final long bedwarsLevel;
        final long finalKills;
        final long finalDeaths;

        Stats(long bedwarsLevel, long finalKills, long finalDeaths) {
            this.bedwarsLevel = bedwarsLevel;
            this.finalKills = finalKills;
            this.finalDeaths = finalDeaths;
        }

        /** Final kills per final death; with no deaths, the kills themselves. */
        double fkdr() {
            return finalDeaths == 0 ? finalKills : (double) finalKills / finalDeaths;
        }
    }

    private enum Outcome { ANSWERED, FAILED, REFUSED, LIMITED }

    private static final class Entry {
        final Stats stats;
        final long expires;

        Entry(Stats stats, long expires) {
            this.stats = stats;
            this.expires = expires;
        }
    }

    private static final class Result {
        final int generation;
        final UUID id;
        final Outcome outcome;
        final Stats stats;
        final long waitMillis;

        Result(int generation, UUID id, Outcome outcome, Stats stats, long waitMillis) {
            this.generation = generation;
            this.id = id;
            this.outcome = outcome;
            this.stats = stats;
            this.waitMillis = waitMillis;
        }
    }

    private final Map<UUID, Entry> table = new HashMap<>();
    private final Set<UUID> requested = new HashSet<>();
    private final Queue<Result> finished = new ConcurrentLinkedQueue<>();
    private ExecutorService worker;
    private URI endpoint;
    private String key = "";
    private int generation;
    private boolean refused;
    private long pausedUntil;

    /** Points lookups at a base URL with a key; an empty or invalid URL, or no key, turns them off. */
    synchronized void configure(String baseUrl, String apiKey) {
        generation++;
        endpoint = TierLookup.parseEndpoint(baseUrl);
        key = apiKey == null ? "" : apiKey.trim();
        table.clear();
        requested.clear();
        finished.clear();
        refused = false;
        pausedUntil = 0;
    }

    synchronized boolean configured() {
        return endpoint != null && !key.isEmpty() && !refused;
    }

    /** Makes lookups finished since the last call visible to stats(). */
    synchronized void publish() {
        long now = System.currentTimeMillis();
        Result result;
        while ((result = finished.poll()) != null) {
            if (result.generation != generation) continue;
            requested.remove(result.id);
            switch (result.outcome) {
                case ANSWERED:
                    table.put(result.id, new Entry(result.stats, now + KEEP_MILLIS));
                    break;
                case REFUSED:
                    refused = true;
                    break;
                case LIMITED:
                    pausedUntil = Math.max(pausedUntil, now + result.waitMillis);
                    break;
                default:
                    Entry known = table.get(result.id);
                    table.put(result.id, new Entry(known == null ? null : known.stats, now + RETRY_MILLIS));
                    break;
            }
        }
    }

    /** Asks for the player's stats unless a fresh answer or a lookup is already there. */
    synchronized void request(UUID id) {
        if (id == null || !configured()) return;
        long now = System.currentTimeMillis();
        if (now < pausedUntil) return;
        Entry entry = table.get(id);
        if (entry != null && entry.expires > now) return;
        if (!requested.add(id)) return;
        if (worker == null) {
            worker = Executors.newSingleThreadExecutor(task -> {
                Thread thread = new Thread(task, "Neutron Hypixel stats");
                thread.setDaemon(true);
                return thread;
            });
        }
        URI base = endpoint;
        String apiKey = key;
        int started = generation;
        worker.execute(() -> finished.add(fetch(base, apiKey, started, id)));
    }

    /** The published stats, or null when unknown, not looked up yet or without a record. */
    synchronized Stats stats(UUID id) {
        if (id == null || !configured()) return null;
        Entry entry = table.get(id);
        return entry == null ? null : entry.stats;
    }

    private static Result fetch(URI base, String apiKey, int generation, UUID id) {
        HttpURLConnection connection = null;
        try {
            connection = TierLookup.open(URI.create(base + "/v2/player?uuid=" + id));
            connection.setRequestProperty("API-Key", apiKey);
            int status = connection.getResponseCode();
            if (status == 403) return new Result(generation, id, Outcome.REFUSED, null, 0);
            if (status == 429) {
                return new Result(generation, id, Outcome.LIMITED, null, waitMillis(connection));
            }
            if (status != 200) return new Result(generation, id, Outcome.FAILED, null, 0);
            try (InputStream in = connection.getInputStream()) {
                String body = TierLookup.read(in, MAX_BODY, "Player answer");
                return new Result(generation, id, Outcome.ANSWERED, parse(body), 0);
            }
        } catch (IOException | RuntimeException failed) {
            return new Result(generation, id, Outcome.FAILED, null, 0);
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /** Seconds from Retry-After or RateLimit-Reset, else a minute. */
    private static long waitMillis(HttpURLConnection connection) {
        for (String header : new String[] {"Retry-After", "RateLimit-Reset"}) {
            String value = connection.getHeaderField(header);
            if (value == null) continue;
            try {
                return Math.max(1, Long.parseLong(value.trim())) * 1000L;
            } catch (NumberFormatException notSeconds) {
                // try the next header
            }
        }
        return RETRY_MILLIS;
    }

    /**
     * The stats in an answer; null for a null player. A missing field counts as zero, an answer
     * without "success": true or without a "player" field is a failed lookup.
     */
    static Stats parse(String json) throws IOException {
        Object answer = TierLookup.json(json);
        if (!(answer instanceof Map) || !Boolean.TRUE.equals(((Map<?, ?>) answer).get("success"))
                || !((Map<?, ?>) answer).containsKey("player")) {
            throw new IOException("Unexpected player answer");
        }
        Object player = ((Map<?, ?>) answer).get("player");
        if (!(player instanceof Map)) return null;
        Object bedwars = field(field(player, "stats"), "Bedwars");
        return new Stats(number(field(field(player, "achievements"), "bedwars_level")),
                number(field(bedwars, "final_kills_bedwars")),
                number(field(bedwars, "final_deaths_bedwars")));
    }

    private static Object field(Object object, String name) {
        return object instanceof Map ? ((Map<?, ?>) object).get(name) : null;
    }

    private static long number(Object value) {
        return value instanceof Number ? Math.max(0, ((Number) value).longValue()) : 0;
    }
}
