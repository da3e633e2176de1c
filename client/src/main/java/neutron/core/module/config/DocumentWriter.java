/*
 * Writes one preferences document to its file without blocking the game. request serializes the
 * document at once, on the caller's thread, so later edits to the live map cannot tear the
 * write; the bytes are then written by a shared background thread after a short quiet period,
 * so a burst of changes (a dragged slider) costs one write. flush writes whatever is pending on
 * the caller's thread. Writes are atomic (DocumentFiles.writeAtomically), and a document whose
 * bytes equal the last ones written is skipped unless the request is forced.
 */
package neutron.core.module.config;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/** Debounced, atomic writer of one JSON document. */
public final class DocumentWriter {
    /** Quiet period between the last request and the background write. */
    static final long DEBOUNCE_MILLIS = 400;

    private static final ScheduledExecutorService SCHEDULER = Executors.newSingleThreadScheduledExecutor(task -> {
        Thread thread = new Thread(task, "Neutron config writer");
        thread.setDaemon(true);
        return thread;
    });

    private final Path file;
    private final long debounceMillis;
    /** Bytes last written to, or read from, the file; null when unknown. */
    private byte[] written;
    /** Bytes waiting to be written; null when nothing is pending. */
    private byte[] pending;
    private ScheduledFuture<?> scheduled;

    /** baseline is what the file is known to hold (null when unknown, which makes the first request write). */
    DocumentWriter(Path file, byte[] baseline, long debounceMillis) {
        this.file = file;
        this.written = baseline;
        this.debounceMillis = debounceMillis;
    }

    /**
     * Serializes the document now and schedules the write. Unless forced, a document equal to the
     * last one written cancels what is pending instead.
     */
    public synchronized void request(Map<String, Object> document, boolean force) {
        byte[] bytes = serialize(document);
        if (!force && Arrays.equals(bytes, written)) {
            pending = null;
            cancel();
            return;
        }
        pending = bytes;
        cancel();
        scheduled = SCHEDULER.schedule(this::writeInBackground, debounceMillis, TimeUnit.MILLISECONDS);
    }

    /** Writes the pending document now; a failure leaves it pending and is thrown. */
    public synchronized void flush() throws IOException {
        cancel();
        if (pending == null) return;
        DocumentFiles.writeAtomically(file, pending);
        written = pending;
        pending = null;
    }

    /**
     * Flushes, then forgets what the file holds: a profile change rewrites the file itself, so the
     * next request must write even if it equals the last bytes this writer wrote.
     */
    public synchronized void flushBeforeProfileChange() throws IOException {
        flush();
        written = null;
    }

    private synchronized void writeInBackground() {
        scheduled = null;
        try {
            if (pending == null) return;
            DocumentFiles.writeAtomically(file, pending);
            written = pending;
            pending = null;
        } catch (IOException | RuntimeException failure) {
            // The bytes stay pending, so the next flush tries again and reports the error.
            ConfigDiagnostics.failure("write settings to", file, failure);
        }
    }

    private void cancel() {
        if (scheduled != null) {
            scheduled.cancel(false);
            scheduled = null;
        }
    }

    static byte[] serialize(Map<String, Object> document) {
        return (Json.toJson(document) + "\n").getBytes(StandardCharsets.UTF_8);
    }

    /**
     * A deep copy of a document: maps and lists are copied recursively (maps keep their order),
     * other values are shared, being immutable.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> copyMap(Map<String, Object> source) {
        return (Map<String, Object>) copy(source);
    }

    private static Object copy(Object value) {
        if (value instanceof Map<?, ?>) {
            Map<String, Object> out = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                out.put(String.valueOf(entry.getKey()), copy(entry.getValue()));
            }
            return out;
        }
        if (value instanceof Collection<?>) {
            List<Object> out = new ArrayList<>();
            for (Object item : (Collection<?>) value) out.add(copy(item));
            return out;
        }
        return value;
    }
}
