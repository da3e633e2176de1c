/*
 * Exercises ModuleLifecycle, which takes synchronize(requested, allowed) calls and runs the enable
 * or disable callback only when its active state changes. A callback that throws leaves both flags
 * untouched.
 */
package neutron.core.features;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Requested versus active state and the enable and disable callbacks. */
class ModuleLifecycleTest {

    @Test
    void callbacksRunOnlyWhenTheActiveStateFlips() {
        List<String> calls = new ArrayList<>();
        // Both flags start false, and the two lambdas record each callback in order.
        ModuleLifecycle lifecycle = new ModuleLifecycle(false, false, () -> calls.add("on"), () -> calls.add("off"));
        lifecycle.synchronize(true, false);
        assertTrue(lifecycle.requested());
        assertFalse(lifecycle.active(), "requested but not allowed");
        // Trace: (true, true) turns active on and records "on", the repeat records nothing, (true,
        // false) turns it off and records "off", and (false, false) changes only requested.
        lifecycle.synchronize(true, true);
        lifecycle.synchronize(true, true);
        lifecycle.synchronize(true, false);
        lifecycle.synchronize(false, false);
        assertEquals(List.of("on", "off"), calls);
        assertFalse(lifecycle.requested());
    }

    @Test
    void aFailingCallbackChangesNothing() {
        ModuleLifecycle lifecycle = new ModuleLifecycle(false, false,
                () -> { throw new IllegalStateException("no GL context"); }, () -> { });
        // The exception from the enable callback reaches the caller, and requested also stays
        // false, so the request is not kept when enabling fails.
        assertThrows(IllegalStateException.class, () -> lifecycle.synchronize(true, true));
        assertFalse(lifecycle.requested());
        assertFalse(lifecycle.active());
    }
}
