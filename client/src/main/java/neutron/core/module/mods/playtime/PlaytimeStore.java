/*
 * Keeps per-server play-time totals in a JSON file (server key to milliseconds) without blocking
 * the game thread. The file is read once, in the background, when the store is made: those totals
 * are the "previous" time shown next to the live count, and they stay fixed while this store
 * adds to the file. flush merges a batch of increments into the pending batch and writes it in
 * the background, adding it to whatever the file holds then; a failed write keeps the batch
 * pending, so needsFlush asks for another try. All work runs in order on one background thread.
 */
package neutron.core.module.mods.playtime;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import neutron.core.module.config.DocumentFiles;
import neutron.core.module.config.Json;

/** Background-saved per-server play-time totals. */
public final class PlaytimeStore {
    private static final ExecutorService IO = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "Neutron playtime I/O");
        thread.setDaemon(true);
        return thread;
    });

    private final Path file;
    /** Totals read at creation; null until read, and null for good if the file was unreadable. */
    private volatile Map<String, Long> previous;
    /** Increments not yet written; guarded by itself. */
    private final Map<String, Long> pending = new HashMap<>();
    private volatile Future<?> running;

    public PlaytimeStore(Path file) {
        this.file = file;
        running = IO.submit(() -> {
            try {
                previous = read();
            } catch (IOException error) {
                report("read", error);
            }
        });
    }

    /** True when no read or write is under way. */
    public boolean idle() {
        Future<?> task = running;
        return task == null || task.isDone();
    }

    /** True while increments wait to be written, such as after a failed write. */
    public boolean needsFlush() {
        synchronized (pending) {
            return !pending.isEmpty();
        }
    }

    /** Adds the batch to the pending increments and writes them in the background. */
    public void flush(Map<String, Long> deltas) {
        synchronized (pending) {
            deltas.forEach((server, millis) -> pending.merge(server, millis, Long::sum));
        }
        running = IO.submit(this::write);
    }

    /**
     * The total saved for server before this store was made: 0 when the file has none, null
     * while it is still being read or when it could not be read.
     */
    public Long previousMillis(String server) {
        Map<String, Long> saved = previous;
        return saved == null ? null : saved.getOrDefault(server, 0L);
    }

    private void write() {
        Map<String, Long> batch;
        synchronized (pending) {
            if (pending.isEmpty()) return;
            batch = new HashMap<>(pending);
            pending.clear();
        }
        try {
            Map<String, Long> totals = read();
            batch.forEach((server, millis) -> totals.merge(server, millis, Long::sum));
            DocumentFiles.writeAtomically(file,
                    (Json.toJson(totals) + "\n").getBytes(StandardCharsets.UTF_8));
        } catch (IOException | RuntimeException error) {
            // The batch goes back to the front of the queue for the next flush.
            synchronized (pending) {
                batch.forEach((server, millis) -> pending.merge(server, millis, Long::sum));
            }
            report("save", error);
        }
    }

    /** The file's totals; an absent file is empty, entries that are not numbers are skipped. */
    private Map<String, Long> read() throws IOException {
        Map<String, Long> totals = new LinkedHashMap<>();
        byte[] bytes = DocumentFiles.read(file);
        if (bytes == null) return totals;
        Object root;
        try {
            root = Json.parse(new String(bytes, StandardCharsets.UTF_8));
        } catch (Json.ParseException error) {
            throw new IOException("Unreadable playtime file " + file + ": " + error.getMessage(), error);
        }
        if (root instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) root).entrySet()) {
                if (entry.getValue() instanceof Number) {
                    totals.put(String.valueOf(entry.getKey()), ((Number) entry.getValue()).longValue());
                }
            }
        }
        return totals;
    }

    private static void report(String action, Exception error) {
        System.err.println("[Neutron] Playtime could not " + action + " totals: " + error);
    }
}
