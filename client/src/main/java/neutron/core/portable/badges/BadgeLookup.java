/*
 * What the badge service said about other players: badge, equipment and emote per player, kept
 * for a while and asked for again in batches. request queues a player unless a fresh answer or a
 * request for them is already there; nextBatch hands out up to BATCH queued players, and
 * completeWire or retry settles them. A player the service did not list is a miss, cached too,
 * until the presence watch reports them joining (invalidateMiss) or the miss gets old.
 * All methods are synchronized: the render thread reads while the worker writes.
 */
package neutron.core.portable.badges;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.LongSupplier;

import neutron.core.portable.emotes.EmotePlayback;

/** Cached badge lookups and the queue of players to ask for. */
public final class BadgeLookup {
    /** Players per lookup request. */
    public static final int BATCH = 64;
    /** Age after which a listed player is asked for again. */
    static final long HIT_TTL_NANOS = 60_000_000_000L;
    /** Age after which an unlisted player is asked for again. */
    static final long MISS_TTL_NANOS = 300_000_000_000L;
    /** Cached players kept at most; the oldest answers go first. */
    static final int MAX_ENTRIES = 2_048;

    private final LongSupplier nanoTime;
    private final Map<UUID, Entry> entries = new LinkedHashMap<>();
    private final Set<UUID> pending = new LinkedHashSet<>();
    private final Set<UUID> inFlight = new HashSet<>();
    /** When each player's miss was last invalidated, so an answer begun earlier cannot restore it. */
    private final Map<UUID, Long> invalidated = new HashMap<>();

    /** One answer: badge (null when none), equipment and the emote playing when it came. */
    private static final class Entry {
        final String badge;
        final Map<String, String> cosmetics;
        final EmotePlayback emote;
        final long fetched;

        Entry(String badge, Map<String, String> cosmetics, EmotePlayback emote, long fetched) {
            this.badge = badge;
            this.cosmetics = cosmetics;
            this.emote = emote;
            this.fetched = fetched;
        }

        boolean miss() { return badge == null && cosmetics.isEmpty() && emote == null; }
    }

    public BadgeLookup(LongSupplier nanoTime) {
        this.nanoTime = nanoTime;
    }

    /** Queues the player unless an answer younger than its time to live or a request is there. */
    public synchronized void request(UUID player) {
        if (player == null || inFlight.contains(player)) return;
        Entry entry = entries.get(player);
        if (entry != null && nanoTime.getAsLong() - entry.fetched < (entry.miss() ? MISS_TTL_NANOS : HIT_TTL_NANOS)) return;
        pending.add(player);
    }

    /** Requests the player and returns the emote they are playing now, when emotes are wanted. */
    public synchronized EmotePlayback rendered(UUID player, boolean emotes) {
        request(player);
        Entry entry = entries.get(player);
        if (!emotes || entry == null || entry.emote == null) return null;
        return entry.emote.active(nanoTime.getAsLong()) ? entry.emote : null;
    }

    /** The player's equipment; the same map instance until a new answer arrives. */
    public synchronized Map<String, String> cosmetics(UUID player) {
        Entry entry = entries.get(player);
        return entry == null ? Collections.emptyMap() : entry.cosmetics;
    }

    public synchronized String badge(UUID player) {
        Entry entry = entries.get(player);
        return entry == null ? null : entry.badge;
    }

    /** Drops a cached miss, so the next request asks the service again. */
    public synchronized void invalidateMiss(UUID player) {
        if (player == null) return;
        invalidated.put(player, nanoTime.getAsLong());
        Entry entry = entries.get(player);
        if (entry != null && entry.miss()) entries.remove(player);
    }

    /** Records a player who went offline as a miss, without asking the service. */
    public synchronized void left(UUID player) {
        if (player == null) return;
        entries.remove(player);
        entries.put(player, new Entry(null, Collections.emptyMap(), null, nanoTime.getAsLong()));
        trim();
    }

    /** Up to BATCH queued players, now in flight. */
    public synchronized List<UUID> nextBatch() {
        List<UUID> batch = new ArrayList<>();
        for (Iterator<UUID> it = pending.iterator(); it.hasNext() && batch.size() < BATCH; ) {
            UUID player = it.next();
            it.remove();
            inFlight.add(player);
            batch.add(player);
        }
        return batch;
    }

    /**
     * Stores the answer to a batch: response "players" maps uuid strings to objects with "badge",
     * "cosmetics" and, when emotes were asked for, "emote". A batch player not listed is a miss,
     * except one whose miss was invalidated after started, who is queued again instead.
     */
    public synchronized void completeWire(List<UUID> batch, Map<?, ?> response, boolean emotes, long started) {
        Object listed = response == null ? null : response.get("players");
        Map<?, ?> players = listed instanceof Map ? (Map<?, ?>) listed : Collections.emptyMap();
        for (UUID player : batch) {
            inFlight.remove(player);
            Object value = players.get(player.toString());
            Map<?, ?> wire = value instanceof Map ? (Map<?, ?>) value : null;
            Entry entry = wire == null ? new Entry(null, Collections.emptyMap(), null, started)
                : new Entry(badge(wire.get("badge")), equipment(wire.get("cosmetics")),
                    emotes ? PresenceEmote.fromWire(wire.get("emote"), started) : null, started);
            Long since = invalidated.get(player);
            if (entry.miss() && since != null && since - started >= 0) {
                pending.add(player);
                continue;
            }
            entries.remove(player);
            entries.put(player, entry);
        }
        trim();
    }

    /** Puts a failed batch back at the head of the queue. */
    public synchronized void retry(List<UUID> batch) {
        Set<UUID> again = new LinkedHashSet<>(batch);
        again.addAll(pending);
        pending.clear();
        pending.addAll(again);
        inFlight.removeAll(batch);
    }

    public synchronized void clear() {
        entries.clear();
        pending.clear();
        inFlight.clear();
        invalidated.clear();
    }

    private void trim() {
        for (Iterator<UUID> it = entries.keySet().iterator(); entries.size() > MAX_ENTRIES && it.hasNext(); ) {
            invalidated.remove(it.next());
            it.remove();
        }
    }

    private static String badge(Object value) {
        return value instanceof String && ((String) value).matches("[a-z0-9_-]{1,32}") ? (String) value : null;
    }

    private static Map<String, String> equipment(Object value) {
        if (!(value instanceof Map)) return Collections.emptyMap();
        Map<String, String> equipment = new LinkedHashMap<>();
        for (Map.Entry<?, ?> item : ((Map<?, ?>) value).entrySet()) {
            if (item.getKey() instanceof String && item.getValue() instanceof String)
                equipment.put((String) item.getKey(), (String) item.getValue());
        }
        return BadgeEquipment.catalogEquipment(equipment);
    }
}
