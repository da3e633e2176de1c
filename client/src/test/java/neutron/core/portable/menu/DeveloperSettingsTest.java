/*
 * Drives the developer page by key codes. Tab (15) focuses its save button only once a saver is
 * attached, Enter (28) runs that saver, and the status follows the returned future.
 */
package neutron.core.portable.menu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

import neutron.core.module.config.SaveResult;

class DeveloperSettingsTest {
    @Test
    void tabFocusesSaveNowAndEnterReportsTheResult() {
        DeveloperSettings developer = new DeveloperSettings();
        assertFalse(developer.key(15, false));
        AtomicInteger saves = new AtomicInteger();
        CompletableFuture<SaveResult> pending = new CompletableFuture<>();
        // The test completes this future by hand further down, so the save stays running between
        // the key presses.
        developer.resultSaver(() -> {
            saves.incrementAndGet();
            return pending;
        });
        // Enter is not consumed while nothing has focus.
        assertFalse(developer.key(28, false));
        assertTrue(developer.key(15, false));
        assertEquals(0, developer.focus());
        assertTrue(developer.key(28, false));
        assertEquals("Saving\u2026", developer.status());
        // A second press while the save runs starts nothing.
        developer.key(57, false);
        // The press made while the save was pending did not call the saver again.
        assertEquals(1, saves.get());
        // Once the future completes, the status takes the failure's message.
        pending.complete(SaveResult.failure(new IOException("disk full")));
        assertEquals("Not saved: disk full", developer.status());
        // Escape (1) drops the focus.
        assertTrue(developer.key(1, false));
        assertEquals(-1, developer.focus());
    }
}
