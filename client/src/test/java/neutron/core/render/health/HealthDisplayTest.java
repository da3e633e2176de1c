/*
 * Checks how health is turned into a label: HealthLabel.format builds a heart row and fraction,
 * HealthDisplay.format picks text by style and bar number, tints the colour from the fraction when
 * asked, and returns null when health cannot be shown. The last test covers which scoreboard
 * objectives count as health.
 */
package neutron.core.render.health;

import static neutron.spi.port.HealthIndicatorAccess.Heart.ABSORPTION;
import static neutron.spi.port.HealthIndicatorAccess.Heart.ABSORPTION_HALF;
import static neutron.spi.port.HealthIndicatorAccess.Heart.CONTAINER;
import static neutron.spi.port.HealthIndicatorAccess.Heart.FULL;
import static neutron.spi.port.HealthIndicatorAccess.Heart.HALF;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import neutron.core.features.healthindicator.HealthLabel;
import neutron.spi.port.HealthIndicatorAccess;
import neutron.spi.port.HealthIndicatorAccess.Heart;
import org.junit.jupiter.api.Test;

/** Health labels: hearts, text readings, bar numbers, tint, and unknown health hidden. */
class HealthDisplayTest {
    @Test
    void formatsEachStyleAndBarNumber() {
        // Trace: health 15 is 7 full hearts plus a half, max 20 gives 10 slots so 2 stay empty,
        // and absorption 3 adds one full and one half absorption heart; fraction is 15 / 20 =
        // 0.75.
        HealthIndicatorAccess.Label hearts = HealthLabel.format("Game Hearts", 15f, 20f, 3f, true, 1f);
        assertArrayEquals(new Heart[]{FULL, FULL, FULL, FULL, FULL, FULL, FULL, HALF, CONTAINER,
                CONTAINER, ABSORPTION, ABSORPTION_HALF}, hearts.hearts);
        assertEquals("", hearts.text, "the old label has no bar number");
        assertEquals(0.75f, hearts.fraction);

        // 15.46 is shown with one decimal as 15.5, and the absorption 4 follows as "+4".
        assertEquals("15.5 +4", HealthDisplay.format("Number", "None", 15.46f, 20f, 4f, false, 1f).text);
        // 15.5 / 20 is 77.5%, shown rounded as 78%.
        assertEquals("78%", HealthDisplay.format("Percent", "Health", 15.5f, 20f, 0f, false, 1f).text);
        assertEquals("15.5/20", HealthDisplay.format("Bar", "Health and Max", 15.5f, 20f, 0f, false, 1f).text);
        // The "Health" bar number shows health alone, without the maximum.
        assertEquals("10", HealthDisplay.format("Game Hearts", "Health", 10f, 40f, 0f, false, 1f).text);
        assertEquals(10, HealthDisplay.format("Game Hearts", "None", 10f, 40f, 0f, false, 1f).hearts.length,
                "a 40 maximum is scaled into ten hearts");

        // With tinting on, full health is green and zero health red; with it off the colour is
        // white.
        assertEquals(0xFF55FF55, HealthDisplay.format("Bar", "None", 20f, 20f, 0f, true, 1f).color);
        assertEquals(0xFFFF5555, HealthDisplay.format("Bar", "None", 0f, 20f, 0f, true, 1f).color);
        assertEquals(0xFFFFFFFF, HealthDisplay.format("Bar", "None", 5f, 20f, 0f, false, 1f).color);
        assertNull(HealthDisplay.format("Bar", "None", Float.NaN, 20f, 0f, true, 1f), "unknown health");
        // A zero maximum, like NaN health, gives no label at all.
        assertNull(HealthDisplay.format("Bar", "None", 5f, 0f, 0f, true, 1f));
    }

    @Test
    void scoreObjectivesCountWhenTheyHoldHealth() {
        // The first flag makes any objective count; otherwise the name "Health" or a display name
        // made of a formatting code and a symbol does, and "kills" does not.
        assertTrue(HealthIndicatorAccess.healthObjective(true, "kills", "Kills"));
        assertTrue(HealthIndicatorAccess.healthObjective(false, "Health", "Anything"));
        assertTrue(HealthIndicatorAccess.healthObjective(false, "h", "\u00A7c\u2764"));
        assertFalse(HealthIndicatorAccess.healthObjective(false, "kills", "Kills"));
    }
}
