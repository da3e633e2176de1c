/*
 * Drives MenuBlurFade.opacity with a screen, a time in nanoseconds and a fade length in
 * milliseconds. The start time is kept across calls, a null screen ends the run, and reset starts
 * it over.
 */
package neutron.core.render;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** Menu Blur's fade-in. */
class MenuBlurFadeTest {

    @Test
    void fadesInPerScreenRunAndDropsOnClose() {
        MenuBlurFade fade = new MenuBlurFade();
        Object inventory = new Object();
        Object chest = new Object();
        long ms = 1_000_000L;
        assertEquals(0F, fade.opacity(inventory, 1000 * ms, 200));
        // 100 ms into a 200 ms fade gives 0.5.
        assertEquals(0.5F, fade.opacity(inventory, 1100 * ms, 200), 1e-6);
        // Switching straight to another eligible screen keeps going.
        assertEquals(1F, fade.opacity(chest, 1300 * ms, 200), 1e-6);
        assertEquals(0F, fade.opacity(null, 1400 * ms, 200));
        // After a null screen the same chest starts a fresh run at 0.
        assertEquals(0F, fade.opacity(chest, 1500 * ms, 200));
        fade.reset();
        assertEquals(0F, fade.opacity(chest, 1600 * ms, 200));
        // A zero fade length gives full opacity at once.
        assertEquals(1F, fade.opacity(chest, 1600 * ms, 0));
    }
}
