/*
 * Exercises DocumentWriter, which takes documents by request and writes them to a file after a
 * delay or on flush. It also exercises ConfigDocument's loading and merging helpers. The tests
 * cover debouncing, skipping unchanged content, keeping a document after a failed write, backing
 * up a malformed file once, and filling in missing keys.
 */
package neutron.core.module.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import neutron.test.TempHome;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;

/** Debounced atomic writes, and documents that are unreadable or incomplete. */
class DocumentWriterTest {
    @RegisterExtension final TempHome home = new TempHome();
    @TempDir Path dir;

    /**
     * Wraps a value in a one-key map, so two documents are equal exactly when their values are.
     */
    private static Map<String, Object> document(Object value) {
        Map<String, Object> document = new LinkedHashMap<>();
        document.put("value", value);
        return document;
    }

    @Test
    void aBurstOfRequestsWritesOnceAfterTheQuietPeriod() throws Exception {
        Path file = dir.resolve("config.json");
        // The delay here is 100, against 60_000 in the tests that flush by hand, so this write is
        // expected to come from the timer.
        DocumentWriter writer = new DocumentWriter(file, null, 100);
        Map<String, Object> live = document(1L);
        writer.request(live, false);
        live.put("value", 2L);
        // The second request replaces the first one, so only the value 2 is due to be written.
        writer.request(live, false);
        live.put("value", 3L); // changed after the request: not part of the write
        // Right after the requests nothing is on disk yet, because the write waits.
        assertFalse(Files.exists(file));
        // Polls for up to five seconds, so a slow machine does not fail the test.
        long deadline = System.nanoTime() + 5_000_000_000L;
        while (!Files.exists(file) && System.nanoTime() < deadline) Thread.sleep(20);
        // The file holds 2, not 3: the request captured the map's content when it was made.
        assertEquals(document(2L), Json.parse(Files.readString(file)));
        // The write leaves no .tmp file behind in the directory.
        assertEquals(List.of(), leftovers());
    }

    @Test
    void unchangedDocumentsAreSkippedUnlessForced() throws Exception {
        Path file = dir.resolve("config.json");
        // The long delay keeps the timer from firing, so each flush alone decides what gets
        // written.
        DocumentWriter writer = new DocumentWriter(file, null, 60_000);
        writer.request(document(1L), false);
        writer.flush();
        // Setting the time to the epoch makes any rewrite visible as a later modification time.
        FileTime first = FileTime.fromMillis(0);
        Files.setLastModifiedTime(file, first);
        writer.request(document(1L), false);
        writer.flush();
        // An equal document with force false is skipped, and the time stays at the epoch.
        assertEquals(first, Files.getLastModifiedTime(file), "nothing to write");
        writer.request(document(1L), true);
        writer.flush();
        // With force true, the same document is written anyway.
        assertTrue(Files.getLastModifiedTime(file).compareTo(first) > 0);

        // After a profile change rewrote the file, the same document must be written again.
        Files.writeString(file, "{\"value\": 9}");
        // After this call, the next equal request is no longer treated as unchanged, so
        // document(1) replaces the value 9 on disk.
        writer.flushBeforeProfileChange();
        writer.request(document(1L), false);
        writer.flush();
        assertEquals(document(1L), Json.parse(Files.readString(file)));
    }

    @Test
    void aFailedFlushKeepsTheDocumentPending() throws Exception {
        // A regular file where the parent folder should be makes the write fail with an
        // IOException.
        Path blocker = dir.resolve("blocked");
        Files.writeString(blocker, "a file where the folder should be");
        DocumentWriter writer = new DocumentWriter(blocker.resolve("config.json"), null, 60_000);
        writer.request(document(1L), false);
        assertThrows(IOException.class, writer::flush);
        Files.delete(blocker);
        // The document stayed pending after the failure. Once the blocker is gone, flush creates
        // the folder and writes it.
        writer.flush();
        assertEquals(document(1L), Json.parse(Files.readString(blocker.resolve("config.json"))));
    }

    @Test
    void aMalformedFileIsKeptAsABackupOnceAndRefused() throws Exception {
        Path file = dir.resolve("config.json");
        Files.writeString(file, "{\"modules\": {\"Ping\": ");
        assertThrows(IOException.class, () -> ConfigDocument.loadPreferences(file));
        // Loading the same broken file twice still produces only one .bak backup.
        assertThrows(IOException.class, () -> ConfigDocument.loadPreferences(file));
        List<Path> backups;
        try (var files = Files.list(dir)) {
            backups = files.filter(p -> p.getFileName().toString().endsWith(".bak")).toList();
        }
        assertEquals(1, backups.size());
        // The backup holds the malformed bytes unchanged.
        assertEquals("{\"modules\": {\"Ping\": ", Files.readString(backups.get(0)));

        Files.writeString(file, "[1, 2]");
        // Valid JSON is still refused when the top level is not an object.
        assertThrows(IOException.class, () -> ConfigDocument.loadPreferences(file), "not an object");
        Files.writeString(file, " \n");
        // A file of only whitespace, and a file that does not exist, both load as an empty map
        // without error.
        assertTrue(ConfigDocument.loadPreferences(file).isEmpty(), "blank reads as empty");
        assertTrue(ConfigDocument.loadPreferences(dir.resolve("missing.json")).isEmpty());
    }

    @Test
    @SuppressWarnings("unchecked")
    void fillMissingAddsOnlyAbsentKeysAtEveryDepth() throws Exception {
        Map<String, Object> target = (Map<String, Object>) Json.parse(
                "{\"modules\": {\"Ping\": {\"enabled\": true}}, \"gui\": 5}");
        Map<String, Object> defaults = (Map<String, Object>) Json.parse(
                "{\"modules\": {\"Ping\": {\"enabled\": false, \"keybind\": 0}, \"FPS\": {}}, \"gui\": {\"x\": 1}}");
        // Trace: Ping keeps enabled true and gains keybind 0, FPS is added, and gui stays 5 even
        // though the default there is an object.
        ConfigDocument.fillMissing(target, defaults);
        assertEquals(Json.parse("{\"modules\": {\"Ping\": {\"enabled\": true, \"keybind\": 0}, \"FPS\": {}}, \"gui\": 5}"),
                target);
    }

    /**
     * Lists the .tmp files left in the directory; the caller expects none.
     */
    private List<Path> leftovers() throws IOException {
        try (var files = Files.list(dir)) {
            return files.filter(p -> p.getFileName().toString().endsWith(".tmp")).toList();
        }
    }
}
