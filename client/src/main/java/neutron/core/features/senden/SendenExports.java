/*
 * Keeps the client-side list of data exports. It loads them from the server, merges later
 * per-export updates by id, and derives three things: the newest-first list, the id of the export
 * still in progress, and the time the next export may be requested. Every network call goes
 * through inbox.job and is gated by busy, which only the final callback clears, so at most one
 * export call is in flight. Progress pushes, polls, request results and remove results all flow
 * into merge and then rebuild.
 */
package neutron.core.features.senden;

import java.time.DateTimeException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import neutron.core.net.senden.SendenSession;

final class SendenExports {
    final List<Map<?, ?>> entries = new ArrayList<>();
    boolean loaded;
    boolean busy;
    private final SendenInbox inbox;
    private final SendenSession session;
    private final Map<String, Map<?, ?>> byId = new LinkedHashMap<>();
    /**
     * Counts progress pushes so that list can tell whether one arrived while its load was running.
     */
    private long revision;
    /**
     * A System.nanoTime deadline; poll does nothing before it.
     */
    private long pollAfter;
    /**
     * Epoch milliseconds, compared with System.currentTimeMillis through cooldown.
     */
    private long nextRequestAt;
    String activeId = "";

    SendenExports(SendenInbox inbox, SendenSession session) {
        this.inbox = inbox; this.session = session;
    }

    void list() {
        if (busy) return;
        busy = true;
        long before = revision;
        inbox.job("Load exports", () -> SendenInbox.rows(SendenInbox.object(
                session.request("GET", "/v1/export", null)).get("exports")), list -> {
            // Keep progress updates that arrived while the list was loading
            if (before == revision) byId.clear();
            for (Map<?, ?> row : list) merge(row);
            rebuild();
            loaded = true;
        }, () -> busy = false);
    }

    private void merge(Map<?, ?> item) {
        String id = SendenInbox.string(item, "id");
        // Rows whose id fails SendenMedia.ID are ignored, and a cancelled export that is not
        // already known is never added.
        if (!SendenMedia.ID.matcher(id).matches()) return;
        Map<?, ?> old = byId.get(id);
        if (old == null && "CANCELLED".equals(item.get("status"))) return;
        // A row replaces the stored one when its updatedAt is equal or later, compared as strings.
        // This keeps a stale list response from undoing a newer progress update.
        if (old == null || SendenInbox.string(old, "updatedAt")
                .compareTo(SendenInbox.string(item, "updatedAt")) <= 0) byId.put(id, item);
    }

    private void rebuild() {
        entries.clear();
        entries.addAll(byId.values());
        // Sorts newest createdAt first, so activeId becomes the most recent pending or running
        // export.
        entries.sort(Comparator.comparing((Map<?, ?> row) -> SendenInbox.string(row, "createdAt")).reversed());
        nextRequestAt = 0;
        activeId = "";
        for (Map<?, ?> row : entries) {
            if (activeId.isEmpty() && active(row)) activeId = SendenInbox.string(row, "id");
            // A new export becomes available one day after the newest one was created
            try {
                // A row with an unparsable createdAt does not extend the cooldown.
                long time = Instant.parse(SendenInbox.string(row, "createdAt"))
                        .plusMillis(86_400_000L).toEpochMilli();
                nextRequestAt = Math.max(nextRequestAt, time);
            } catch (DateTimeException | ArithmeticException ignored) {}
        }
    }

    private void upsert(Map<?, ?> item) {
        merge(item); rebuild();
    }

    void progress(Map<?, ?> row) {
        revision++;
        // Pushes the next poll six seconds out, since a fresh update just arrived.
        pollAfter = System.nanoTime() + 6_000_000_000L;
        upsert(row);
    }

    static boolean active(Map<?, ?> row) {
        return "PENDING".equals(row.get("status")) || "RUNNING".equals(row.get("status"));
    }

    long cooldown(long now) {
        return Math.max(0, nextRequestAt - now);
    }

    void poll() {
        // Polls only the single export in activeId, at most every five seconds, and stops once
        // nothing is pending or running.
        if (busy || activeId.isEmpty() || System.nanoTime() < pollAfter) return;
        pollAfter = System.nanoTime() + 5_000_000_000L;
        String id = activeId;
        busy = true;
        inbox.job("Refresh export", () -> SendenInbox.object(
                session.request("GET", "/v1/export/" + id, null)), SendenExports.this::upsert,
                () -> busy = false);
    }

    void request() {
        // Refuses until the list has loaded, while any export is pending or running, and until a
        // day has passed since the newest export was created.
        if (busy || !loaded || !activeId.isEmpty() || cooldown(System.currentTimeMillis()) > 0) return;
        busy = true;
        inbox.job("Request export", () -> SendenInbox.object(
                session.request("POST", "/v1/export", null)), SendenExports.this::upsert,
                () -> busy = false);
    }

    void remove(String id) {
        if (busy) return;
        busy = true;
        // The local row is dropped only after the DELETE succeeds.
        inbox.job("Remove export", () -> session.request("DELETE", "/v1/export/" + id, null),
                ignored -> { byId.remove(id); rebuild(); }, () -> busy = false);
    }

    void download(String id, Consumer<String> open) {
        if (busy) return;
        busy = true;
        // The session produces the URL in the background, and the URL is handed to open.
        inbox.job("Download export", () -> session.exportUrl(id), open, () -> busy = false);
    }
}
