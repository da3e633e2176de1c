/*
 * Stand-in for the Senden chat service (not the real service): the push gateway, as long polling.
 * A gateway session belongs to one signed-in user and holds its subscriptions (type, key, id) and
 * a numbered event queue; publish appends an event to every session subscribed to its target and
 * wakes their waiting polls.
 */
package standin.senden;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

final class Gateway {
    /** Events a session keeps for a slow poller. */
    static final int QUEUE = 1000;
    /** A session with no poll for this long is dropped. */
    static final long IDLE_MILLIS = 120_000L;

    static final class Session {
        final String id, userId;
        final Set<List<String>> subscriptions = new LinkedHashSet<>();
        final List<Map<String, Object>> events = new ArrayList<>();
        long seq;
        long lastSeen = System.currentTimeMillis();
        boolean active = true, away;
        Session(String id, String userId) { this.id = id; this.userId = userId; }
    }

    private final Map<String, Session> sessions = new ConcurrentHashMap<>();

    Session open(String id, String userId) { Session session = new Session(id, userId); sessions.put(id, session); return session; }

    Session get(String id, String userId) {
        Session session = sessions.get(id);
        if (session == null || !session.userId.equals(userId)) return null;
        synchronized (session) { session.lastSeen = System.currentTimeMillis(); }
        return session;
    }

    void close(String id) { Session session = sessions.remove(id); if (session != null) synchronized (session) { session.notifyAll(); } }

    /** Drops every session of a user (sign-out, deletion). */
    void closeUser(String userId) { for (Session session : new ArrayList<>(sessions.values())) if (session.userId.equals(userId)) close(session.id); }

    boolean online(String userId) {
        long now = System.currentTimeMillis();
        for (Session session : sessions.values()) if (session.userId.equals(userId) && now - session.lastSeen < IDLE_MILLIS) return true;
        return false;
    }

    /** Sends an event to every session subscribed to (subscription, key, id). */
    void publish(String subscription, String key, String id, String type, Object data) {
        long now = System.currentTimeMillis();
        List<String> target = List.of(subscription, key, id);
        for (Session session : sessions.values()) {
            if (now - session.lastSeen > IDLE_MILLIS) { sessions.remove(session.id); continue; }
            synchronized (session) {
                if (!session.subscriptions.contains(target)) continue;
                Map<String, Object> frame = new LinkedHashMap<>();
                frame.put("seq", ++session.seq);
                frame.put("type", type);
                frame.put("data", data);
                Map<String, Object> sub = new LinkedHashMap<>();
                sub.put("type", subscription); sub.put(key, id);
                frame.put("subscription", sub);
                session.events.add(frame);
                if (session.events.size() > QUEUE) session.events.remove(0);
                session.notifyAll();
            }
        }
    }

    /** Events after seq, waiting up to waitMillis for the first one. */
    Map<String, Object> poll(Session session, long after, long waitMillis) throws InterruptedException {
        long deadline = System.currentTimeMillis() + waitMillis;
        synchronized (session) {
            while (session.seq <= after && sessions.get(session.id) == session) {
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) break;
                session.wait(left);
            }
            session.lastSeen = System.currentTimeMillis();
            List<Map<String, Object>> out = new ArrayList<>();
            for (Map<String, Object> event : session.events) if (((Number) event.get("seq")).longValue() > after) out.add(event);
            Map<String, Object> page = new LinkedHashMap<>();
            page.put("events", out);
            page.put("next", session.seq);
            return page;
        }
    }
}
