/*
 * Tracks which users sit in which voice channel of one server. Calls must run as begin(server),
 * then snapshot, then finish. Between begin and finish, live events wait in pending. After finish
 * they apply at once. Rooms are keyed by channel id and remember their call id. Users are keyed by
 * user id, in join order.
 */
package neutron.core.features.senden;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

// Channel voice occupancy: one snapshot sync plus the live channel events
// that surround it. Readers only see a complete world, so server events
// replay after the snapshot in arrival order.
final class ChannelVoice {
    private String server;
    private final Map<String, Room> rooms = new HashMap<>();
    /**
     * Non-null only between begin and finish; null means events apply directly.
     */
    private List<Runnable> pending;

    private static final class Room {
        final String call;
        final Map<String, Map<?, ?>> users = new LinkedHashMap<>();
        Room(String call) { this.call = call; }
    }

    void begin(String server) {
        this.server = server;
        // Clearing here keeps a previous server's rooms from showing while the new snapshot loads.
        rooms.clear();
        pending = new ArrayList<>();
    }

    void snapshot(Object body) {
        rooms.clear();
        for (Map<?, ?> room : SendenInbox.rows(body)) {
            Room live = new Room(SendenInbox.string(room, "callId"));
            rooms.put(SendenInbox.string(room, "channelId"), live);
            // Participants without an id are skipped by add.
            for (Map<?, ?> user : SendenInbox.rows(room.get("participants"))) add(live, user);
        }
    }

    void finish() {
        for (Runnable event : pending) event.run();
        pending = null;
    }

    Collection<Map<?, ?>> occupants(String channel) {
        Room room = rooms.get(channel);
        return room == null ? Collections.emptyList() : room.users.values();
    }

    // Applies a live voice event for the current server, queued while a snapshot is loading.
    // A join without a known server is ignored.
    void event(String type, Map<?, ?> data, String subscriptionServer) {
        String source = SendenInbox.string(data, "serverId");
        if (source.isEmpty()) source = subscriptionServer;
        String channel = SendenInbox.string(data, "channelId");
        // Events before the first begin, or with no channel id, are dropped.
        if (server == null || channel.isEmpty()) return;
        // An event naming a server must name the current one. One with no server at all still
        // passes unless it is a join, since a leave or clear only touches rooms that already
        // exist.
        if (source.isEmpty() ? "channel:voice:join".equals(type) : !source.equals(server)) return;
        if (pending == null) apply(type, data);
        else pending.add((Runnable) () -> apply(type, data));
    }

    private static void add(Room room, Map<?, ?> user) {
        String id = SendenInbox.string(user, "id");
        // Re-adding a known id replaces that user's data but keeps their position, as
        // LinkedHashMap does.
        if (!id.isEmpty()) room.users.put(id, user);
    }

    private void apply(String type, Map<?, ?> data) {
        String channel = SendenInbox.string(data, "channelId");
        String call = SendenInbox.string(data, "callId");
        Room room = rooms.get(channel);
        if ("channel:voice:join".equals(type)) {
            // A join that carries a different call id replaces the room, dropping everyone from
            // the earlier call.
            if (room == null || !room.call.equals(call)) rooms.put(channel, room = new Room(call));
            add(room, SendenInbox.object(data.get("user")));
            return;
        }
        // A leave or clear with an empty callId applies to whatever call the room holds. One
        // naming another call is stale and ignored.
        if (room == null || (!call.isEmpty() && !room.call.equals(call))) return;
        if ("channel:voice:clear".equals(type)) rooms.remove(channel);
        // Other event types pass through with no effect.
        if ("channel:voice:leave".equals(type)) room.users.remove(SendenInbox.string(data, "userId"));
    }
}
