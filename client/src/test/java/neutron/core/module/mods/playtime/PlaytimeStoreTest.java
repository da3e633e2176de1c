/*
 * Runs PlaytimeStore on a temporary file fed by PlaytimeTracker deltas. A store reads its totals
 * in the background and writes them in the background, so await polls idle between steps. The test
 * checks that flushed time reaches the next store's previousMillis, and that a failed write keeps
 * its batch for a retry.
 */
package neutron.core.module.mods.playtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import neutron.core.features.playtime.PlaytimeTracker;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Played time reaches the file in batches and is the previous total for the next session. */
class PlaytimeStoreTest {
    /**
     * Nanoseconds per millisecond, so the tracker is sampled in nanoseconds; 1500 * MS is 1.5
     * seconds.
     */
    private static final long MS = 1_000_000L;
    @TempDir Path dir;

    private static void await(PlaytimeStore store) throws InterruptedException {
        // Polls up to 500 times every 10 ms, so a store gets about 5 seconds to finish reading or
        // writing.
        for (int i = 0; i < 500 && !store.idle(); i++) Thread.sleep(10);
        assertTrue(store.idle());
    }

    @Test
    void addsFlushedTimeToTheSavedTotals() throws Exception {
        Path file = dir.resolve("neutron").resolve("playtime.json");
        PlaytimeStore store = new PlaytimeStore(file);
        await(store);
        assertEquals(0L, store.previousMillis("host:25565"), "nothing saved yet");

        PlaytimeTracker tracker = new PlaytimeTracker();
        Object connection = new Object();
        tracker.sample(0, true, connection, "host:25565");
        tracker.sample(1500 * MS, true, connection, "host:25565");
        store.flush(tracker.takeDeltas());
        tracker.sample(2000 * MS, true, connection, "host:25565");
        // The two flushes carry 1500 ms and then 500 ms, so the saved total becomes 2000.
        store.flush(tracker.takeDeltas());
        await(store);
        assertFalse(store.needsFlush());
        assertEquals(0L, store.previousMillis("host:25565"), "previous stays what was read at start");

        PlaytimeStore next = new PlaytimeStore(file);
        await(next);
        assertEquals(2000L, next.previousMillis("host:25565"));

        Files.delete(file);
        // A directory now stands where the file was, so the next write fails.
        Files.createDirectory(file);
        next.flush(Map.of("host:25565", 500L));
        await(next);
        assertTrue(next.needsFlush(), "a failed write keeps its batch");
        Files.delete(file);
        // With the directory gone, an empty flush retries the kept batch and the write succeeds.
        next.flush(Map.of());
        await(next);
        assertFalse(next.needsFlush());
        PlaytimeStore third = new PlaytimeStore(file);
        await(third);
        // The old file was deleted, so the retried 500 ms is the whole total the third store
        // reads.
        assertEquals(500L, third.previousMillis("host:25565"));
        // No await here, so null covers both a read still running and a path that is a directory.
        assertNull(new PlaytimeStore(dir).previousMillis("x"), "still reading, or unreadable");
    }
}
