/*
 * Tests Stopwatch's start-stop timing from given millisecond clocks and its text format.
 */
package neutron.core.module.mods.stopwatch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

class StopwatchTest {
    @Test
    void runningSpansAddUpAndResetStopsAtZero() {
        Stopwatch watch = new Stopwatch();
        watch.toggle(1000);
        assertEquals(500, watch.elapsed(1500));
        watch.toggle(2000);
        // Stopped at 2000 after 1000 ms, so the time stands still until 10000.
        assertEquals(1000, watch.elapsed(9000));
        watch.toggle(10_000);
        // The 1000 ms already kept plus 250 since the restart.
        assertEquals(1250, watch.elapsed(10_250));
        watch.reset();
        assertFalse(watch.running());
        assertEquals(0, watch.elapsed(20_000));
    }

    @Test
    void formatsMinutesSecondsAndHundredthsAndAddsHours() {
        assertEquals("0:00.00", Stopwatch.format(-5));
        // 65309 ms is 1 min 5.309 s; the hundredths are cut, not rounded.
        assertEquals("1:05.30", Stopwatch.format(65_309));
        assertEquals("1:00:00.00", Stopwatch.format(3_600_000));
    }
}
