/*
 * Drives the combo counter with hit, hurt and count calls at nanosecond times. Hits on one target
 * add up; a rising hurt value resets the chain while a falling one does not; a new target starts
 * again at one; and count gives 0 once the last hit is older than its second argument.
 */
package neutron.core.module.mods.combo;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** Landed hits count in a row until the player is hurt, switches target or waits too long. */
class ComboModuleTest {
    private static final long SECOND = 1_000_000_000L;

    @Test
    void countsLandedHitsAndBreaksOnHurtSwitchOrTimeout() {
        ComboModule.Counter combo = new ComboModule.Counter();
        Object a = new Object(), b = new Object();
        combo.hit(a, 0, 0);
        // A nonzero second argument marks a hit made during the red flash, so only the first and
        // third hits count.
        combo.hit(a, 7, SECOND / 4);
        combo.hit(a, 0, SECOND / 2);
        assertEquals(2, combo.count(SECOND, 3 * SECOND), "a hit during the red flash does not count");

        combo.hurt(3);
        assertEquals(0, combo.count(SECOND, 3 * SECOND), "being hurt breaks the combo");
        combo.hurt(2);
        combo.hit(a, 0, 2 * SECOND);
        combo.hurt(1);
        assertEquals(1, combo.count(2 * SECOND, 3 * SECOND), "a falling hurt time is no new hurt");

        combo.hit(b, 0, 3 * SECOND);
        assertEquals(1, combo.count(3 * SECOND, 3 * SECOND), "another target starts over");
        assertEquals(0, combo.count(6 * SECOND, 3 * SECOND), "no hit within the reset delay");
    }
}
