/*
 * Follows who of the players seen lately comes online with a badge or goes away, so cached
 * answers need not wait out their time to live. Once a lookup answer says the service offers it
 * (capability), maintain polls "watch" every POLL_MILLIS with the watched players and the cursor
 * of the last poll; the answer's "joined" players lose a cached miss and "left" ones become
 * misses. A first poll, or one whose cursor the service no longer knows ("reset"), only takes
 * the new cursor and drops all watched misses. Failures back off; a service cooldown
 * (defer, or a Retry-After the watch itself got) is shared with the worker through serviceReady.
 */
package neutron.core.portable.badges;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.LongSupplier;

import neutron.core.module.config.Json;
import neutron.core.net.HttpTransport;

/** The badge service's presence watch. */
public final class PresenceWatch {
    static final long POLL_MILLIS = 2_000L;
    /** A player not seen for this long is no longer watched. */
    static final long UNSEEN_NANOS = 60_000_000_000L;
    static final int MAX_WATCHED = 512;
    static final long MAX_BACKOFF_MILLIS = 60_000L;

    private final URI base;
    private final HttpTransport transport;
    private final BadgeLookup lookup;
    private final LongSupplier nanoTime;
    /** Watched players and when each was last seen, oldest first. */
    private final Map<UUID, Long> watched = new LinkedHashMap<>();
    private boolean capable;
    private boolean closed;
    private Long cursor;
    private long nextPoll;
    private long backoff = POLL_MILLIS;
    /** End of the service cooldown on the nanoTime clock; meaningful while deferred is set. */
    private long cooldownUntil;
    private boolean deferred;

    public PresenceWatch(URI base, HttpTransport transport, BadgeLookup lookup, LongSupplier nanoTime) {
        this.base = base;
        this.transport = transport;
        this.lookup = lookup;
        this.nanoTime = nanoTime;
        nextPoll = nanoTime.getAsLong();
    }

    /** Watches the player (again), as the most recently seen. */
    public synchronized void seen(UUID player) {
        if (player == null || closed) return;
        watched.remove(player);
        watched.put(player, nanoTime.getAsLong());
        if (watched.size() > MAX_WATCHED) {
            Iterator<UUID> oldest = watched.keySet().iterator();
            oldest.next();
            oldest.remove();
        }
    }

    /** Whether the service offers the watch, as its last lookup answer said. */
    public synchronized void capability(boolean offered) {
        if (offered && !capable) cursor = null;
        capable = offered;
    }

    /** Pushes the service cooldown at least seconds ahead. */
    public synchronized void defer(long seconds) {
        if (seconds <= 0) return;
        long until = nanoTime.getAsLong() + TimeUnit.SECONDS.toNanos(seconds);
        if (!deferred || until - cooldownUntil > 0) cooldownUntil = until;
        deferred = true;
    }

    /** The end of the cooldown in milliseconds after origin (a nanoTime reading); 0 without one. */
    public synchronized long serviceReady(long origin) {
        return deferred ? TimeUnit.NANOSECONDS.toMillis(cooldownUntil - origin) : 0L;
    }

    /** Polls the watch when it is offered, due and out of cooldown. */
    public void maintain() {
        Map<String, Object> request = new HashMap<>();
        synchronized (this) {
            long now = nanoTime.getAsLong();
            if (closed || !capable || now - nextPoll < 0 || deferred && now - cooldownUntil < 0) return;
            watched.values().removeIf(seen -> now - seen > UNSEEN_NANOS);
            List<String> uuids = new ArrayList<>();
            for (UUID player : watched.keySet()) uuids.add(player.toString());
            request.put("uuids", uuids);
            if (cursor != null) request.put("since", cursor);
            nextPoll = now + TimeUnit.MILLISECONDS.toNanos(POLL_MILLIS);
        }
        try {
            HttpTransport.Response response = transport.send("POST", base.resolve("watch"),
                Collections.singletonMap("Content-Type", "application/json"),
                Json.toJson(request).getBytes(StandardCharsets.UTF_8), 1 << 20);
            if (response.status / 100 != 2) { failed(response); return; }
            Object parsed = Json.parse(new String(response.body, StandardCharsets.UTF_8));
            if (!(parsed instanceof Map)) throw new IOException("Watch answer is not an object");
            apply((Map<?, ?>) parsed);
        } catch (IOException | Json.ParseException | RuntimeException failure) {
            failed(null);
        }
    }

    private synchronized void apply(Map<?, ?> answer) throws IOException {
        Object next = answer.get("cursor");
        if (!(next instanceof Number)) throw new IOException("Watch answer without cursor");
        boolean fresh = cursor == null || Boolean.TRUE.equals(answer.get("reset"));
        // Without a known cursor anything may have happened, so every watched miss is asked again.
        if (fresh) for (UUID player : watched.keySet()) lookup.invalidateMiss(player);
        else {
            for (UUID player : uuids(answer.get("joined"))) lookup.invalidateMiss(player);
            for (UUID player : uuids(answer.get("left"))) lookup.left(player);
        }
        cursor = ((Number) next).longValue();
        backoff = POLL_MILLIS;
    }

    /** Backs off, doubling up to a minute, and takes a cooldown the answer asked for. */
    private synchronized void failed(HttpTransport.Response response) {
        String retryAfter = response == null ? null : response.header("Retry-After");
        if (retryAfter != null) {
            try { defer(Long.parseLong(retryAfter.trim())); } catch (NumberFormatException ignored) { /* no cooldown */ }
        }
        nextPoll = nanoTime.getAsLong() + TimeUnit.MILLISECONDS.toNanos(backoff);
        backoff = Math.min(MAX_BACKOFF_MILLIS, backoff * 2);
    }

    private static List<UUID> uuids(Object value) {
        List<UUID> players = new ArrayList<>();
        if (!(value instanceof List)) return players;
        for (Object item : (List<?>) value) {
            try { if (item instanceof String) players.add(UUID.fromString((String) item)); }
            catch (IllegalArgumentException malformed) { /* skipped */ }
        }
        return players;
    }

    /** Stops polling and aborts a poll in flight. */
    public synchronized void close() {
        closed = true;
        watched.clear();
        transport.close();
    }
}
