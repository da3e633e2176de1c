/*
 * Days are the time divided by 24 000, rounded toward negative infinity, so 50 000 gives 2 and −1
 * gives −1.
 */
package neutron.core.module.mods.daycounter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class DayCounterModuleTest {
    @Test
    void daysAre24000TicksFromDayZeroAndNegativeTimeRoundsDown() {
        assertEquals(0, DayCounterModule.day(23_999));
        assertEquals(2, DayCounterModule.day(50_000));
        assertEquals(-1, DayCounterModule.day(-1));
    }
}
