package neutron.core.net.senden;

import java.io.Closeable;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import neutron.core.net.HttpTransport;

/**
 * The push gateway of a session, as long polling: POST /v1/gateway opens a gateway session,
 * GET /v1/gateway/{id}/events?after=N waits for events, and subscribe, unsubscribe and activity
 * are POSTs under the same id. Each event is {seq, type, data, subscription}. A failed poll tells
 * the listener it is disconnected, and it reconnects with backoff, sends every subscription again
 * and reports connected(true). Calls from the game thread never block: they are sent in order by
 * a sender thread.
 */
public final class SendenGateway implements Closeable {
    /** Receives connection changes and events on the gateway's thread. */
    public interface Listener {
        void connected(boolean reconnect);
        void disconnected();
        void event(String type, Map<?, ?> frame);
    }

    /** Longest wait of one poll on the service side, in seconds. */
    static final int POLL_SECONDS = 20;
    private static final long MAX_BACKOFF_MILLIS = 30_000L;

    private final SendenSession session;
    private final Listener listener;
    private final HttpTransport polls = new HttpTransport((POLL_SECONDS + 15) * 1000);
    private final Set<List<String>> subscriptions = new LinkedHashSet<>();
    private final ExecutorService sender = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "Neutron Senden gateway ops"); thread.setDaemon(true); return thread;
    });
    private final Thread poller;
    private volatile boolean closed;
    /** Set when an operation on the current gateway session failed, so the poller reconnects. */
    private volatile boolean stale;
    /** The service's id of the current gateway session; empty while disconnected. */
    volatile String id = "";
    private long after;
    private boolean active = true, away;

    private SendenGateway(SendenSession session, Listener listener) {
        this.session = session; this.listener = listener;
        poller = new Thread(this::run, "Neutron Senden gateway");
        poller.setDaemon(true);
    }

    /** Connects once (failing here if the service is unreachable), then keeps the connection in the background. */
    static SendenGateway open(SendenSession session, Listener listener) throws IOException {
        SendenGateway gateway = new SendenGateway(session, listener);
        gateway.connect();
        listener.connected(false);
        gateway.poller.start();
        return gateway;
    }

    public void subscribe(String type, String key, String id) {
        List<String> subscription = Arrays.asList(type, key, id);
        synchronized (this) { if (closed || !subscriptions.add(subscription)) return; }
        send("subscribe", subscription(subscription));
    }

    public void unsubscribe(String type, String key, String id) {
        List<String> subscription = Arrays.asList(type, key, id);
        synchronized (this) { if (closed || !subscriptions.remove(subscription)) return; }
        send("unsubscribe", subscription(subscription));
    }

    /** Tells the service whether the user is active and whether they are away. */
    public void setActivity(boolean active, boolean away) {
        synchronized (this) { if (closed || this.active == active && this.away == away) return; this.active = active; this.away = away; }
        send("activity", activity(active, away));
    }

    private static Map<String, Object> subscription(List<String> subscription) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("type", subscription.get(0)); body.put("key", subscription.get(1)); body.put("id", subscription.get(2));
        return body;
    }
    private static Map<String, Object> activity(boolean active, boolean away) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("active", active); body.put("away", away);
        return body;
    }

    /** Queues one operation; one that fails is sent again with the others after the next reconnect. */
    private void send(String op, Map<String, Object> body) {
        try {
            sender.execute(() -> {
                String current = id;
                if (closed || current.isEmpty()) return;
                try { session.request("POST", "/v1/gateway/" + SendenChat.segment(current) + "/" + op, body); }
                catch (IOException lost) {
                    // Unless the service refused it (a replay would be refused too), the poller
                    // reconnects and replays the subscriptions.
                    if (!(lost instanceof SendenSession.StatusException) && id.equals(current)) stale = true;
                }
            });
        } catch (java.util.concurrent.RejectedExecutionException shutDown) { /* closed */ }
    }

    private void connect() throws IOException {
        Map<?, ?> opened = SendenSession.object(session.request("POST", "/v1/gateway", null));
        String next = SendenSession.string(opened, "sessionId");
        if (next.isEmpty()) throw new IOException("Gateway refused");
        after = opened.get("seq") instanceof Number ? ((Number) opened.get("seq")).longValue() : 0L;
        // Set before the snapshot, so a subscription made meanwhile is sent by the sender thread.
        stale = false;
        id = next;
        List<List<String>> replay; boolean nowActive, nowAway;
        synchronized (this) { replay = new ArrayList<>(subscriptions); nowActive = active; nowAway = away; }
        for (List<String> subscription : replay)
            session.request("POST", "/v1/gateway/" + SendenChat.segment(next) + "/subscribe", subscription(subscription));
        if (!nowActive || nowAway) session.request("POST", "/v1/gateway/" + SendenChat.segment(next) + "/activity", activity(nowActive, nowAway));
    }

    private void run() {
        long backoff = 1_000L;
        boolean online = true;
        while (!closed) {
            try {
                if (!online) {
                    connect();
                    online = true; backoff = 1_000L;
                    listener.connected(true);
                }
                if (stale) throw new IOException("Gateway operation failed");
                poll();
            } catch (IOException | RuntimeException failure) {
                if (closed) return;
                if (online) { online = false; id = ""; listener.disconnected(); }
                try { Thread.sleep(backoff); } catch (InterruptedException stop) { return; }
                backoff = Math.min(MAX_BACKOFF_MILLIS, backoff * 2);
            }
        }
    }

    private void poll() throws IOException {
        java.net.URI uri = session.base().resolve("/v1/gateway/" + SendenChat.segment(id) + "/events?after=" + after);
        HttpTransport.Response reply = polls.send("GET", uri,
                Collections.singletonMap("Authorization", "Bearer " + session.token()), null, SendenSession.MAX_JSON);
        if (reply.status / 100 != 2) throw new SendenSession.StatusException(reply.status, reply.header("Retry-After"), "Gateway poll failed");
        Map<?, ?> page = SendenSession.object(SendenSession.parse(new String(reply.body, StandardCharsets.UTF_8)));
        if (page.get("next") instanceof Number) after = ((Number) page.get("next")).longValue();
        if (!(page.get("events") instanceof List)) return;
        for (Object item : (List<?>) page.get("events")) {
            if (closed) return;
            Map<?, ?> frame = SendenSession.object(item);
            String type = SendenSession.string(frame, "type");
            if (!type.isEmpty()) listener.event(type, frame);
        }
    }

    @Override public void close() {
        String current;
        synchronized (this) { if (closed) return; closed = true; current = id; subscriptions.clear(); }
        polls.close(); poller.interrupt(); sender.shutdownNow();
        if (!current.isEmpty() && !session.closed()) {
            try { session.request("DELETE", "/v1/gateway/" + SendenChat.segment(current), null); }
            catch (IOException gone) { /* expires on the service */ }
        }
    }

}
