/*
 * Stand-in for the Senden chat service (not the real service): voice and video calls in DMs,
 * groups and voice channels. A call is created, joined, left and declined over /v1/calls; each
 * member gets a token for the media relay (MediaRelay, started with the first call), and the call's
 * life is pushed through the gateway: call:incoming to the other members, call:join and call:leave
 * on call:state, call:end when the last member leaves, a 1:1 call loses one side, a DM call is
 * declined or nobody answers within 30 seconds; voice channels also announce channel:voice:join,
 * :leave and :clear on server:events.
 */
package standin.senden;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import standin.senden.Http.Fail;
import standin.senden.SendenStandin.Room;
import standin.senden.SendenStandin.User;

final class Calls {
    /** How long a new DM or group call rings before it ends as missed. */
    static final long RING_SECONDS = 30;

    static final class State {
        final String id; final Room room; final String initiator, createdAt;
        String status = "RINGING";
        long activeSince;
        final Set<String> inCall = new LinkedHashSet<>();
        final Map<String, Map<String, Object>> participants = new LinkedHashMap<>();
        ScheduledFuture<?> ring;
        State(String id, Room room, String initiator, String createdAt) { this.id = id; this.room = room; this.initiator = initiator; this.createdAt = createdAt; }
        boolean live() { return status.equals("RINGING") || status.equals("ACTIVE"); }
    }

    private final SendenStandin service;
    private final Map<String, State> calls = new LinkedHashMap<>();
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> { Thread t = new Thread(r, "senden-call-timer"); t.setDaemon(true); return t; });
    private MediaRelay relay;

    Calls(SendenStandin service) { this.service = service; }

    void close() { timer.shutdownNow(); if (relay != null) relay.close(); }

    void routes(Http http) {
        http.on("GET", "/v1/calls/dm/{}/active", c -> active(service.room("DM", c.p(0), c.user)));
        http.on("GET", "/v1/calls/group/{}/active", c -> active(service.room("GROUP", c.p(0), c.user)));
        http.on("POST", "/v1/calls/dm", c -> create(service.room("DM", c.str("conversationId"), c.user), c.user));
        http.on("POST", "/v1/calls/group", c -> create(service.room("GROUP", c.str("groupId"), c.user), c.user));
        http.on("POST", "/v1/calls/channel", c -> {
            Room channel = service.room("CHANNEL", c.str("channelId"), c.user);
            if (!"VOICE".equals(channel.type)) throw new Fail(400, "Not a voice channel");
            service.require(channel, c.user, SendenStandin.CONNECT);
            return create(channel, c.user);
        });
        http.on("GET", "/v1/calls/{}", c -> row(call(c.p(0), c.user)));
        http.on("POST", "/v1/calls/{}/join", c -> {
            State call = call(c.p(0), c.user);
            if (!call.live()) throw new Fail(410, "This call has ended");
            if (call.room.kind.equals("CHANNEL")) service.require(call.room, c.user, SendenStandin.CONNECT);
            return join(call, c.user);
        });
        http.on("POST", "/v1/calls/{}/leave", c -> { leave(call(c.p(0), c.user), c.user); return null; });
        http.on("POST", "/v1/calls/{}/decline", c -> {
            State call = call(c.p(0), c.user);
            if (!call.live() || call.inCall.contains(c.user)) return null;
            Map<String, Object> data = SendenStandin.map("callId", call.id, "userId", c.user);
            data.put(SendenStandin.field(call.room), call.room.id);
            service.notifyUser(c.user, "call:declined", data);
            service.gateway.publish("call:state", "callId", call.id, "call:declined", data);
            if (call.room.kind.equals("DM") && call.status.equals("RINGING")) end(call, "declined");
            return null;
        });
    }

    /** The calls running in a server's voice channels, as the server row's voice list. */
    List<Object> voice(String serverId) {
        List<Object> out = new ArrayList<>();
        for (State call : calls.values()) if (call.live() && serverId.equals(call.room.serverId)) {
            List<Object> people = new ArrayList<>();
            for (String user : call.inCall) people.add(service.profile(service.user(user)));
            out.add(SendenStandin.map("channelId", call.room.id, "callId", call.id, "participants", people));
        }
        return out;
    }

    private State call(String id, String user) {
        State call = calls.get(id);
        if (call == null || !service.canView(call.room, user)) throw new Fail(404, "Unknown call");
        return call;
    }

    private State running(Room room) {
        for (State call : calls.values()) if (call.room == room && call.live()) return call;
        return null;
    }

    private Map<String, Object> active(Room room) {
        State call = running(room);
        return call == null ? SendenStandin.map("active", false) : SendenStandin.map("active", true, "call", row(call));
    }

    private Map<String, Object> row(State call) {
        Map<String, Object> row = SendenStandin.map("id", call.id, "status", call.status, "createdAt", call.createdAt,
                "initiator", service.profile(service.user(call.initiator)), "participants", new ArrayList<>(call.participants.values()));
        row.put(SendenStandin.field(call.room), call.room.id);
        return row;
    }

    private Map<String, Object> create(Room room, String user) throws IOException {
        State existing = running(room);
        if (existing != null) return join(existing, user);
        State call = new State(service.id(), room, user, service.now());
        calls.put(call.id, call);
        if (room.kind.equals("CHANNEL")) call.status = "ACTIVE";
        Map<String, Object> grant = join(call, user);
        if (!room.kind.equals("CHANNEL")) {
            List<Object> people = List.of(service.profile(service.user(user)));
            Map<String, Object> data = SendenStandin.map("callId", call.id, "initiator", service.profile(service.user(user)),
                    "participants", people, "createdAt", call.createdAt);
            data.put(SendenStandin.field(room), room.id);
            for (String member : service.participants(room)) if (!member.equals(user)) service.notifyUser(member, "call:incoming", data);
            call.ring = timer.schedule(() -> { synchronized (service) { if (call.status.equals("RINGING")) end(call, "missed"); } },
                    RING_SECONDS, TimeUnit.SECONDS);
        }
        return grant;
    }

    private Map<String, Object> join(State call, String user) throws IOException {
        User u = service.user(user);
        if (call.inCall.add(user)) {
            call.participants.put(user, SendenStandin.map("user", service.profile(u), "joinedAt", service.now(), "leftAt", null));
            Map<String, Object> data = service.profile(u);
            data.put("callId", call.id); data.put("userId", user);
            service.gateway.publish("call:state", "callId", call.id, "call:join", data);
            if (call.room.kind.equals("CHANNEL")) channelEvent(call, "channel:voice:join", SendenStandin.map("user", service.profile(u)));
        }
        if (call.status.equals("RINGING") && call.inCall.size() > 1) {
            call.status = "ACTIVE";
            if (call.ring != null) call.ring.cancel(false);
        }
        if (call.status.equals("ACTIVE") && call.activeSince == 0) call.activeSince = System.currentTimeMillis();
        if (relay == null) relay = MediaRelay.start(0);
        String profile = Json.write(SendenStandin.map("displayName", u.displayName, "avatarHash", u.avatarHash));
        return SendenStandin.map("callId", call.id, "livekitUrl", relay.uri().toString(), "token", relay.grant(call.id, user, u.displayName, profile));
    }

    private void leave(State call, String user) {
        if (!call.inCall.remove(user)) return;
        Map<String, Object> row = call.participants.get(user);
        if (row != null) row.put("leftAt", service.now());
        relay.kick(call.id, user);
        service.gateway.publish("call:state", "callId", call.id, "call:leave", SendenStandin.map("callId", call.id, "userId", user));
        if (call.room.kind.equals("CHANNEL")) channelEvent(call, "channel:voice:leave", SendenStandin.map("userId", user));
        if (call.inCall.isEmpty()) end(call, call.status.equals("RINGING") ? "missed" : "ended");
        else if (call.room.kind.equals("DM") && call.status.equals("ACTIVE")) end(call, "ended");
    }

    private void end(State call, String reason) {
        if (!call.live()) return;
        if (call.ring != null) call.ring.cancel(false);
        call.status = reason.equals("missed") ? "MISSED" : reason.equals("declined") ? "DECLINED" : "ENDED";
        long duration = call.activeSince == 0 ? 0 : (System.currentTimeMillis() - call.activeSince) / 1000;
        Map<String, Object> data = SendenStandin.map("callId", call.id, "reason", reason, "status", call.status, "duration", duration);
        data.put(SendenStandin.field(call.room), call.room.id);
        String now = service.now();
        for (Map<String, Object> row : call.participants.values()) if (row.get("leftAt") == null) row.put("leftAt", now);
        call.inCall.clear();
        if (call.room.kind.equals("CHANNEL")) {
            service.gateway.publish("call:state", "callId", call.id, "call:end", data);
            channelEvent(call, "channel:voice:clear", new LinkedHashMap<>());
        } else for (String member : service.participants(call.room)) service.notifyUser(member, "call:end", data);
        if (relay != null) relay.end(call.id);
    }

    private void channelEvent(State call, String type, Map<String, Object> data) {
        data.put("serverId", call.room.serverId); data.put("channelId", call.room.id); data.put("callId", call.id);
        service.gateway.publish("server:events", "serverId", call.room.serverId, type, data);
    }
}
