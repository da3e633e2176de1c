/*
 * Maintains a local full-text index of room message history, kept through SendenSearchStore beside
 * one shared settings record. Each room's entry in settings carries a generation id that marks the
 * room as enabled, plus a resume cursor, a high-water time and the newest indexed time, while a
 * global running flag pauses or resumes all building. Build pages history backwards from the chat,
 * buffers compacted rows and flushes them under the store lock into a tree of pages partitioned by
 * hash, and event applies live edits and deletions to the same tree. find walks every page of a
 * room, re-reads each body through the chat, matches folded query terms and returns the newest
 * hits before a cursor. Every change to settings or pages runs inside store.locked, and a changed
 * generation makes in-flight builds and searches discard their work.
 */
package neutron.core.features.senden;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.Normalizer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.UUID;
import java.util.function.BiPredicate;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import neutron.core.net.senden.SendenChat;
import neutron.core.net.senden.SendenSearchStore;

final class SendenSearch {
    /**
     * FLUSH_ROWS / 100 gives the 10-page flush limit, because fetch asks for 100 rows per page;
     * LEGACY_SHARDS is how many old shard records are migrated or removed.
     */
    static final int LIMIT = 50, FLUSH_ROWS = 1000, LEGACY_SHARDS = 32;
    /**
     * A leaf page is bounded by 512 rows and 256 << 10 = 262144 string chars; DIGITS names the
     * child page for each 4-bit hash slot.
     */
    private static final int PAGE_ROWS = 512, PAGE_CHARS = 256 << 10; private static final String DIGITS = "0123456789abcdef";
    static final long DAY = 24L * 60L * 60L * 1000L;
    /**
     * A token starts with a letter or digit and may go on with letters, digits and combining
     * marks, so punctuation and spaces split tokens.
     */
    static final Pattern WORD = Pattern.compile("[\\p{L}\\p{N}][\\p{L}\\p{N}\\p{M}]*");
    private static final Pattern MARKS = Pattern.compile("\\p{M}+");
    private final SendenSearchStore store; private final SendenChat chat;
    SendenSearch(SendenSearchStore store, SendenChat chat) { this.store = store; this.chat = chat; }
    enum Action { ENABLE, CLEAR, REINDEX, PAUSE, RESUME, RESET }
    /**
     * Snapshot of one room's settings plus the global running flag; enabled just means a non-empty
     * generation, and reindexed reads as 0 when absent.
     */
    static final class State {
        final boolean enabled, running, paged; final long reindexed; final String generation, newest, cursor, highWater;
        State(Map<?, ?> settings, String room) {
            Map<?, ?> level = SendenInbox.object(settings.get(room));
            generation = SendenInbox.string(level, "generation"); cursor = SendenInbox.string(level, "cursor");
            highWater = SendenInbox.string(level, "highWater");
            enabled = !generation.isEmpty(); running = Boolean.TRUE.equals(settings.get("running"));
            paged = Boolean.TRUE.equals(level.get("paged"));
            // A capped room reports an empty newest, so accept applies no age cutoff and pages
            // through all history.
            newest = Boolean.TRUE.equals(level.get("capped")) ? "" : SendenInbox.string(level, "newest");
            reindexed = level.get("reindexed") instanceof Number ? ((Number) level.get("reindexed")).longValue() : 0L;
        }
    }
    State state(String room, Action action) throws IOException { return state(room, "", action); }

    /**
     * A null action only reads, and RESET wipes the store first; the caller's server is written
     * only for an enabled room whose stored server differs. Every other action rewrites the room
     * entry inside one locked settings update.
     */
    State state(String room, String server, Action action) throws IOException {
        return store.locked(files -> {
            if (action == Action.RESET) files.reset();
            Map<String, Object> settings = files.record("settings", null);
            if (action == null || action == Action.RESET) {
                State current = new State(settings, room);
                if (current.enabled && !server.isEmpty() && !server.equals(SendenInbox.string(SendenInbox.object(settings.get(room)), "server"))) {
                    files.record("settings", prefs -> { Map<Object, Object> level = new LinkedHashMap<>(SendenInbox.object(prefs.get(room))); level.put("server", server); prefs.put(room, level); });
                }
                return current;
            }
            settings = files.record("settings", prefs -> {
                State old = new State(prefs, room); Map<Object, Object> level = new LinkedHashMap<>(SendenInbox.object(prefs.get(room)));
                if (!server.isEmpty()) level.put("server", server);
                if (action == Action.PAUSE || action == Action.RESUME) { prefs.put("running", action == Action.RESUME); return; }
                // With reindexed at 0 the first re-index is always allowed; after that DAY is
                // 86,400,000 ms, and the exception leaves state through store.locked.
                if (action == Action.REINDEX && (!old.enabled || System.currentTimeMillis() - old.reindexed < DAY)) throw new IOException("Re-index available once per day");
                // Enabling an already enabled room keeps its index and cursor and only turns the
                // global flag back on.
                if (action == Action.ENABLE && old.enabled) { prefs.put("running", true); return; }
                if (action == Action.REINDEX) level.put("reindexed", System.currentTimeMillis());
                // CLEAR, REINDEX and a first ENABLE restart from scratch: paging starts from the
                // newest message again, and the new tree holds no legacy records, so paged is set.
                level.remove("cursor"); level.remove("highWater"); level.put("paged", true); level.remove("newest"); level.remove("capped");
                // A fresh random generation makes any Build or find started under the old one drop
                // its results.
                if (action == Action.CLEAR) level.remove("generation"); else { level.put("generation", UUID.randomUUID().toString()); prefs.put("running", true); }
                // A first enable deletes leftover records for the room inside the same update,
                // before its new entry is stored.
                if (action == Action.ENABLE && !old.enabled) removeRoom(files, room); prefs.put(room, level);
            });
            // CLEAR and REINDEX delete the room's records after the settings write, still under
            // the same lock.
            if (action == Action.CLEAR || action == Action.REINDEX) removeRoom(files, room);
            return new State(settings, room);
        });
    }

    /**
     * lost receives each room path and its stored server; only keys starting with "/v1/" are
     * rooms, so the "running" flag is never tested. An unreadable settings record resets the whole
     * store when revoked is true and is rethrown otherwise.
     */
    void forgetRooms(BiPredicate<String, String> lost, boolean revoked) throws IOException {
        store.locked(files -> {
            Map<String, Object> settings;
            try { settings = files.record("settings", null); } catch (SendenSearchStore.InvalidRecord error) {
                if (!revoked) throw error; files.reset(); return null;
            }
            List<String> removed = new ArrayList<>();
            for (String path : settings.keySet()) {
                if (path.startsWith("/v1/") && lost.test(path, SendenInbox.string(SendenInbox.object(settings.get(path)), "server"))) {
                    removeRoom(files, path); removed.add(path);
                }
            }
            // Removed keys are dropped in a second update, after the loop over settings has
            // finished.
            if (!removed.isEmpty()) files.record("settings", prefs -> prefs.keySet().removeAll(removed));
            return null;
        });
    }

    /**
     * Reads settings once; with the global running flag off, every room fails the check and the
     * list is empty.
     */
    List<Build> configuredRooms(List<SendenInbox.Target> rooms) throws IOException {
        Map<String, Object> settings = store.locked(files -> files.record("settings", null));
        List<Build> active = new ArrayList<>();
        for (SendenInbox.Target room : rooms) {
            String path = room.scope.path(room.id); State state = new State(settings, path);
            if (state.enabled && state.running) active.add(new Build(room, state));
        }
        return active;
    }

    /**
     * One resumable indexing pass over a room; cursor and newest advance page by page, and
     * replacedBy is set when settings show another generation, a pause or a finished resumed pass.
     */
    final class Build {
        final SendenInbox.Target room; final State start;
        final Map<String, Object> fetched = new LinkedHashMap<>(); private String cycleAnchor;
        private long cycleLength, cycleWindow = 1L; private int pendingPages; private long pendingChars;
        String cursor, newest; State replacedBy; volatile boolean cancelled;
        /**
         * newest starts at the larger string of highWater and newest, so a resumed pass never
         * lowers the stored high-water mark.
         */
        Build(SendenInbox.Target room, State start) { this.room = room; this.start = start; cursor = start.cursor.isEmpty() ? null : start.cursor; cycleAnchor = cursor; newest = start.highWater.compareTo(start.newest) > 0 ? start.highWater : start.newest; }
        /**
         * Cancellation is checked before the network fetch, so a cancelled build makes no request.
         */
        boolean page(BooleanSupplier cancelled) throws IOException { if (cancelled.getAsBoolean()) return false; Map<?, ?> page = fetch(); return accept(page, cancelled); }
        Map<?, ?> fetch() throws IOException { return chat.history(room.scope, room.id, cursor, false, 100); }
        boolean accept(Map<?, ?> page, BooleanSupplier cancelled) throws IOException {
            if (cancelled.getAsBoolean()) return false;
            boolean old = false;
            for (Map<?, ?> row : SendenInbox.rows(page.get("messages"))) {
                String time = SendenInbox.string(row, "createdAt");
                // Rows with an empty or over-64-char createdAt are skipped entirely and never
                // affect newest.
                if (time.isEmpty() || time.length() > 64) continue;
                // A row older than the newest time of the last completed pass is already indexed;
                // seeing one sets old, which stops paging after this page.
                if (!start.newest.isEmpty() && time.compareTo(start.newest) < 0) { old = true; continue; }
                if (time.compareTo(newest) > 0) newest = time;
                String id = SendenInbox.string(row, "id");
                // fetched is keyed by id, so a row repeated across pages is overwritten, not
                // counted twice in size; CALL rows and rows without an id are not indexed.
                if (!id.isEmpty() && !"CALL".equals(row.get("messageType"))) { Map<String, Object> saved = compact(row); fetched.put(id, saved); pendingChars += chars(saved); }
            }
            boolean more = !old && Boolean.TRUE.equals(page.get("hasMore"));
            if (more) {
                String next = SendenInbox.string(page, "nextCursor");
                // The next cursor must be non-empty, at most 2048 chars, and differ from both the
                // current cursor and the loop anchor.
                if (next.isEmpty() || next.length() > 2048 || next.equals(cursor) || next.equals(cycleAnchor)) throw new IOException("History cursor did not advance");
                // Move the anchor at doubling intervals so a cursor loop of any length is eventually detected.
                if (++cycleLength == cycleWindow) { cycleAnchor = next; cycleWindow *= 2; cycleLength = 0; }
                cursor = next; pendingPages++;
                // Keeps paging without taking the lock until 10 pages, 1000 rows or 1 MiB of
                // string chars are buffered.
                if (pendingPages < FLUSH_ROWS / 100 && fetched.size() < FLUSH_ROWS && pendingChars < 1024L * 1024L) return true;
            }
            boolean complete = !more; String path = room.scope.path(room.id);
            return store.locked(files -> {
                State current = new State(files.record("settings", null), path); if (cancelled.getAsBoolean()) return false;
                // A pause or a changed generation stops the pass without writing, keeping the
                // buffered rows, and records the state that replaced it.
                if (!current.running || !current.generation.equals(start.generation)) { replacedBy = current; return false; }
                // Legacy records are migrated before the merge so older rows enter the tree first;
                // buffers are cleared only after the merge returns.
                migrate(files, path, current); merge(files, path, fetched, current.generation, false); pendingPages = 0; pendingChars = 0L; fetched.clear();
                // The stored cursor and highWater let a later Build resume; on completion both are
                // cleared, newest advances, and the generation is rotated, so tombstones stamped
                // with the old generation are dropped when their page is next rewritten.
                Map<String, Object> saved = files.record("settings", prefs -> { Map<Object, Object> level = new LinkedHashMap<>(SendenInbox.object(prefs.get(path))); level.put("cursor", complete ? "" : cursor); level.put("highWater", complete ? "" : newest); if (complete) { level.remove("capped"); level.put("generation", UUID.randomUUID().toString()); if (newest.compareTo(SendenInbox.string(level, "newest")) > 0) level.put("newest", newest); } prefs.put(path, level); });
                // A finished pass that began from a stored cursor hands back the saved settings,
                // including the rotated generation.
                if (complete && !start.cursor.isEmpty()) replacedBy = new State(saved, path);
                // True means more history remains and page should be called again.
                return !complete;
            });
        }
    }

    /**
     * Deletes the paged tree, the flat and change records, the sizes record and all 32 legacy
     * shards for the room.
     */
    private static void removeRoom(SendenSearchStore.Records files, String path) throws IOException { files.removePages(path); files.remove(path); files.remove(path + "/changes"); files.remove(path + "/sizes"); for (int i = 0; i < LEGACY_SHARDS; i++) files.remove(path + "/rows/" + i); }

    // Moves rows from the legacy flat and sharded records into the paged tree.
    private static void migrate(SendenSearchStore.Records files, String path, State s) throws IOException {
        if (s.paged) return;
        // Index -1 stands for the flat record stored at the room path itself; 0 to 31 are its
        // shards.
        for (int i = -1; i < LEGACY_SHARDS; i++) {
            String bucket = i < 0 ? path : path + "/rows/" + i;
            Map<String, Object> bucketRows = files.record(bucket, null);
            if (bucketRows.isEmpty()) continue;
            Map<String, Object> pending = new LinkedHashMap<>(); long size = 0;
            for (Map.Entry<String, Object> entry : bucketRows.entrySet()) {
                pending.put(entry.getKey(), entry.getValue()); size += chars(SendenInbox.object(entry.getValue()));
                // Large buckets are merged in chunks with the same row and char limits as a Build
                // flush.
                if (pending.size() >= FLUSH_ROWS || size >= 1024L * 1024L) { merge(files, path, pending, s.generation, false); pending.clear(); size = 0; }
            }
            // A bucket is deleted only after all its rows have been merged.
            merge(files, path, pending, s.generation, false); files.remove(bucket);
        }
        // Legacy change records are merged last as events, so live edits and deletions win over
        // the history rows merged above.
        merge(files, path, files.record(path + "/changes", null), s.generation, true); files.remove(path + "/changes"); files.remove(path + "/sizes");
        files.record("settings", prefs -> { Map<Object, Object> level = new LinkedHashMap<>(SendenInbox.object(prefs.get(path))); level.put("paged", true); prefs.put(path, level); });
    }

    private static void merge(SendenSearchStore.Records files, String path, Map<String, Object> rows, String generation, boolean event) throws IOException {
        // Every merge enters the tree at the root bucket "".
        if (!rows.isEmpty()) updatePage(files, path, "", files.page(path, ""), rows, generation, event ? Write.EVENT : Write.HISTORY);
    }

    /**
     * SPLIT moves rows that are already merged down into child pages without merging them again.
     */
    private enum Write { HISTORY, EVENT, SPLIT }

    // A page holds either rows or a bitmask of hex-digit children; oversized leaves are split one hash digit deeper.
    private static void updatePage(SendenSearchStore.Records files, String path, String bucket, Map<String, Object> page, Map<String, Object> rows, String generation, Write write) throws IOException {
        // Bit i of children marks child bucket + DIGITS[i]; 0 means this page is a leaf.
        int children = page.get("children") instanceof Number ? ((Number) page.get("children")).intValue() : 0;
        if (children == 0) {
            Map<String, Object> existing = new LinkedHashMap<>();
            // Tombstones survive only when stamped with the current generation; older ones are
            // dropped here.
            SendenInbox.object(page.get("rows")).forEach((key, value) -> { if (!Boolean.TRUE.equals(SendenInbox.object(value).get("deleted")) || generation.equals(SendenInbox.object(value).get("event"))) existing.put((String) key, value); });
            for (Map.Entry<String, Object> entry : rows.entrySet()) {
                String id = entry.getKey();
                Object next = write == Write.SPLIT ? entry.getValue() : mergeRow(SendenInbox.object(existing.get(id)), entry.getValue(), generation, write);
                existing.put(id, next);
            }
            // A bucket 64 hex digits long has used the whole SHA-256 hash, so it is saved even
            // when oversized.
            if (fitsPage(existing) || bucket.length() == 64) { files.savePage(path, bucket, Collections.singletonMap("rows", existing)); return; }
            // An overfull leaf becomes an interior page: all merged rows go down one level, and
            // the rows are replaced by a children mask below.
            rows = existing; write = Write.SPLIT;
        }
        int mask = children;
        for (Map.Entry<Integer, Map<String, Object>> item : partition(rows, bucket.length()).entrySet()) {
            int slot = item.getKey(); String child = bucket + DIGITS.charAt(slot);
            // A child is read only when its bit is set; a new child starts from an empty page.
            Map<String, Object> existing = (mask & (1 << slot)) == 0 ? Collections.<String, Object>emptyMap() : files.page(path, child);
            updatePage(files, path, child, existing, item.getValue(), generation, write); mask |= 1 << slot;
        }
        // The mask is rewritten only when a new child was added, which includes every split leaf.
        if (mask != children) files.savePage(path, bucket, Collections.singletonMap("children", mask));
    }

    // Live events win over history rows written in the same generation.
    private static Map<Object, Object> mergeRow(Map<?, ?> current, Object update, String generation, Write write) {
        Map<Object, Object> saved = new LinkedHashMap<>();
        // A history row never revives a live tombstone, and live fields from the current
        // generation overlay it; e.g. current {event: g, content: "b"} plus update {content: "a",
        // authorName: "N"} gives content "b" with authorName "N".
        if (write != Write.EVENT) { if (generation.equals(current.get("event")) && Boolean.TRUE.equals(current.get("deleted"))) return new LinkedHashMap<>(current); saved.putAll(SendenInbox.object(update)); if (generation.equals(current.get("event"))) saved.putAll(current); return saved; }
        // A null update becomes a bare tombstone without content; any other event merges onto the
        // current row and clears deleted.
        if (update == null) { saved.put("deleted", true); } else { saved.putAll(current); saved.remove("deleted"); saved.putAll(SendenInbox.object(update)); }
        saved.put("event", generation); return saved;
    }

    private static boolean fitsPage(Map<String, Object> rows) {
        if (rows.size() > PAGE_ROWS) return false;
        // A single row always fits, so one oversized row never forces a split.
        if (rows.size() <= 1) return true;
        // Summing stops as soon as the total passes PAGE_CHARS.
        long size = 0; for (Object value : rows.values()) { size += chars(SendenInbox.object(value)); if (size > PAGE_CHARS) return false; } return true;
    }

    /**
     * Counts UTF-16 chars of string values only; numbers and flags add nothing.
     */
    private static long chars(Map<?, ?> row) { long size = 0; for (Object value : row.values()) if (value instanceof String) size += ((String) value).length(); return size; }

    // Groups rows by the hex digit of the SHA-256 of their id at the given depth.
    private static Map<Integer, Map<String, Object>> partition(Map<String, Object> rows, int depth) {
        // A new digest per call; digest() resets it, so reusing it across rows is fine.
        MessageDigest md; try { md = MessageDigest.getInstance("SHA-256"); } catch (NoSuchAlgorithmException error) { throw new AssertionError(error); }
        Map<Integer, Map<String, Object>> parts = new LinkedHashMap<>();
        // depth counts hex digits: an even depth takes the high nibble of byte depth / 2, an odd
        // one the low nibble, so depth 3 reads the low nibble of byte 1.
        rows.forEach((id, row) -> { byte[] hash = md.digest(id.getBytes(StandardCharsets.UTF_8)); int slot = hash[depth / 2] >>> (depth % 2 == 0 ? 4 : 0) & 15; parts.computeIfAbsent(slot, ignored -> new LinkedHashMap<>()).put(id, row); });
        return parts;
    }

    /**
     * Only string id, createdAt, authorId and content are kept, plus authorName when the author
     * label is non-empty.
     */
    private static Map<String, Object> compact(Map<?, ?> row) { Map<String, Object> out = new LinkedHashMap<>(); for (String key : Arrays.asList("id", "createdAt", "authorId", "content")) if (row.get(key) instanceof String) out.put(key, row.get(key)); String name = SendenInbox.label(SendenInbox.object(row.get("author"))); if (!name.isEmpty()) out.put("authorName", name); return out; }

    /**
     * Ignored for disabled rooms; a deletion is merged as a null row, which mergeRow turns into a
     * tombstone for the current generation.
     */
    void event(String path, Map<?, ?> row, boolean deleted) throws IOException { String id = SendenInbox.string(row, "id"); if (id.isEmpty() || "CALL".equals(row.get("messageType"))) return; store.locked(files -> { State s = new State(files.record("settings", null), path); if (!s.enabled) return null; migrate(files, path, s); merge(files, path, Collections.singletonMap(id, deleted ? null : compact(row)), s.generation, true); return null; }); }

    /**
     * Lowercases, decomposes to NFD and strips combining marks, so "Éa" folds to "ea".
     */
    static String fold(String token) { return MARKS.matcher(Normalizer.normalize(token.toLowerCase(Locale.ROOT), Normalizer.Form.NFD)).replaceAll(""); }

    static List<String> words(String text) { List<String> out = new ArrayList<>(); Matcher m = WORD.matcher(text); while (m.find()) out.add(fold(m.group())); return out; }

    /**
     * Splits on Unicode whitespace and tokenizes each part, so "foo-bar baz" gives [[foo, bar],
     * [baz]] and each part must match as an adjacent run.
     */
    static List<List<String>> terms(String query) { List<List<String>> out = new ArrayList<>(); for (String part : query.split("(?U)\\s+")) { List<String> words = words(part); if (!words.isEmpty()) out.add(words); } return out; }

    // Whole-word match for all but the last term word, which may be a prefix.
    private static boolean at(List<String> words, List<String> term, int start) {
        if (start + term.size() > words.size()) return false;
        int last = term.size() - 1;
        for (int i = 0; i < last; i++) if (!words.get(start + i).equals(term.get(i))) return false;
        // E.g. term [new, yo] matches words [new, york] but not [newer, york].
        return words.get(start + last).startsWith(term.get(last));
    }

    static boolean matches(List<String> words, List<List<String>> terms) {
        // Every term must occur somewhere (AND); an empty term list never matches.
        for (List<String> term : terms) { boolean found = false; for (int i = 0; !found && i < words.size(); i++) found = at(words, term, i); if (!found) return false; }
        return !terms.isEmpty();
    }

    static BitSet highlights(List<String> words, List<List<String>> terms) {
        BitSet out = new BitSet();
        // Marks each word index covered by any occurrence of any term, overlaps included.
        for (List<String> term : terms) for (int i = 0; i < words.size(); i++) if (at(words, term, i)) out.set(i, i + term.size());
        return out;
    }

    /**
     * hits are ordered newest first; more is set when older hits were evicted from the window.
     */
    static final class Page { final List<Map<?, ?>> hits = new ArrayList<>(); boolean more; }

    Page find(SendenInbox.Target room, String query, Map<?, ?> cursor, BooleanSupplier cancelled) throws IOException {
        // An empty query returns at once without touching the store.
        Page page = new Page(); String path = room.scope.path(room.id); List<List<String>> terms = terms(query); if (terms.isEmpty() || cancelled.getAsBoolean()) return page;
        // Legacy records are migrated under the lock before the scan, since pages are read
        // afterwards without it.
        State state = store.locked(files -> { State loaded = new State(files.record("settings", null), path); if (loaded.enabled && loaded.running) migrate(files, path, loaded); return loaded; });
        if (!state.enabled || !state.running) return page;
        // Min-heap by time then id, so the head is the oldest hit and remove() evicts it.
        PriorityQueue<Map<?, ?>> window = new PriorityQueue<>(LIMIT + 1, SendenSearch::compare);
        ArrayDeque<String> stack = new ArrayDeque<>(); stack.push("");
        while (!stack.isEmpty()) {
            // Cancellation returns an empty page, never partial results.
            if (cancelled.getAsBoolean()) return new Page(); String bucket = stack.pop(); Map<String, Object> saved = store.readPage(path, bucket);
            if (saved.get("children") instanceof Number) { int mask = ((Number) saved.get("children")).intValue(); for (int i = 0; i < DIGITS.length(); i++) if ((mask & (1 << i)) != 0) stack.push(bucket + DIGITS.charAt(i)); continue; }
            // Each row is copied so that replacing its content cannot change the stored page map;
            // tombstones are skipped.
            for (Map.Entry<?, ?> entry : SendenInbox.object(saved.get("rows")).entrySet()) { if (cancelled.getAsBoolean()) return new Page(); Map<Object, Object> row = new LinkedHashMap<>(SendenInbox.object(entry.getValue())); if (!Boolean.TRUE.equals(row.get("deleted"))) match(room, row, terms, cursor, window, page); }
        }
        // Discard results if the index was rebuilt or paused while scanning.
        State current = store.locked(files -> new State(files.record("settings", null), path));
        if (!current.running || !state.generation.equals(current.generation) || cancelled.getAsBoolean()) return new Page();
        // The heap is unordered, so hits are sorted newest first here.
        page.hits.addAll(window); page.hits.sort((left, right) -> compare(right, left)); return page;
    }

    // Keeps the newest LIMIT hits older than the cursor; the oldest is evicted when the window overflows.
    private void match(SendenInbox.Target room, Map<Object, Object> row, List<List<String>> terms, Map<?, ?> cursor, PriorityQueue<Map<?, ?>> window, Page page) {
        // cursor is the last hit of the previous page: only rows strictly older by time, then id,
        // are considered, and rows without createdAt are skipped.
        if (SendenInbox.string(row, "createdAt").isEmpty() || !(cursor == null || compare(row, cursor) < 0)) return;
        try {
            // The stored content is passed to chat.readContent, and matching runs on the text it
            // returns.
            String body = chat.readContent(room.scope, room.id, SendenInbox.string(row, "content")); if (!matches(words(body), terms)) return;
            row.put("content", body); window.add(row); if (window.size() > LIMIT) { window.remove(); page.more = true; }
        } catch (IOException ignored) {}
    }

    /**
     * Orders by createdAt string, then by id string when times are equal, so hits with the same
     * time still have a fixed order.
     */
    private static int compare(Map<?, ?> left, Map<?, ?> right) { int time = SendenInbox.string(left, "createdAt").compareTo(SendenInbox.string(right, "createdAt")); return time == 0 ? SendenInbox.string(left, "id").compareTo(SendenInbox.string(right, "id")) : time; }
}
