/*
 * LocatorProjection places a target's bearing, given as x and z offsets plus the player's yaw,
 * along a bar from 0 to 1 with straight ahead at 0.5. A target behind the player or at zero
 * distance gives NaN, meaning no dot. opacity fades from 1 at close range down to 0.35 far away,
 * and direction names the heading or the axis.
 */
package neutron.core.module.locator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Bearings map onto the bar around the facing direction; dots fade with distance. */
class LocatorProjectionTest {
    @Test
    void placesBearingsFadesAndNamesHeadings() {
        // Yaw 0 faces +z, so a target at z 10 sits at the centre.
        assertEquals(0.5f, LocatorProjection.offset(0, 10, 0f), 1e-6, "straight ahead (south)");
        // 60 degrees right reaches the bar's end at 1.0, and 30 degrees left gives 0.25. Each 60
        // degrees moves half the bar.
        assertEquals(1.0f, LocatorProjection.offset(-10 * Math.sqrt(3), 10, 0f), 1e-5, "60 degrees right (west)");
        assertEquals(0.25f, LocatorProjection.offset(10, 10 * Math.sqrt(3), 0f), 1e-5, "30 degrees left (east)");
        assertEquals(0.5f, LocatorProjection.offset(10, 0, 270f), 1e-6, "facing east, target east");
        // -90 and 270 are the same heading once wrapped.
        assertEquals(0.5f, LocatorProjection.offset(10, 0, -90f), 1e-6, "negative yaw wraps");
        assertTrue(Float.isNaN(LocatorProjection.offset(0, -10, 0f)), "behind");
        assertTrue(Float.isNaN(LocatorProjection.offset(0, 0, 0f)), "no bearing");

        assertEquals(1f, LocatorProjection.opacity(64));
        // 0.675 lies halfway between the full 1 and the floor of 0.35.
        assertEquals(0.675f, LocatorProjection.opacity(288), 1e-6);
        assertEquals(0.35f, LocatorProjection.opacity(5000));

        assertEquals("S", LocatorProjection.direction(10f, false));
        assertEquals("NE", LocatorProjection.direction(-130f, false));
        // With the axis flag set, yaw 270 is named "+X" instead of a compass point.
        assertEquals("+X", LocatorProjection.direction(270f, true));
    }
}
