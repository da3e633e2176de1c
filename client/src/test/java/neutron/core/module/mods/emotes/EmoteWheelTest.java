/*
 * Checks how a screen point maps to an emote segment on the wheel, and when a saved emote origin
 * still matches a new one.
 */
package neutron.core.module.mods.emotes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import neutron.core.portable.emotes.Emote;

import org.junit.jupiter.api.Test;

/** Picking an emote on the wheel and keeping the origin that allows it. */
class EmoteWheelTest {

    @Test
    void segmentsRunClockwiseFromTheTopAndTheMiddleCancels() {
        // 1000x800: centre (500, 400), ring from 72 to 240 pixels out.
        assertEquals(Emote.values()[0], EmoteWheel.hit(500, 250, 1000, 800));
        // A point 150 pixels right of centre lies inside the ring and gives segment 2, and the
        // same distance left gives segment 6, so a quarter turn spans two segments.
        assertEquals(Emote.values()[2], EmoteWheel.hit(650, 400, 1000, 800));
        assertEquals(Emote.values()[6], EmoteWheel.hit(350, 400, 1000, 800));
        // A point 10 pixels out falls in the 72-pixel hole, and one 300 pixels out lies past the
        // 240-pixel rim; both give null.
        assertNull(EmoteWheel.hit(510, 400, 1000, 800));
        assertNull(EmoteWheel.hit(500, 100, 1000, 800));
    }

    @Test
    void originHoldsOnlyForTheSamePlayerStandingStill() {
        Object player = new Object(), world = new Object();
        EmoteOrigin start = new EmoteOrigin(player, world, 10, 64, 10);
        // A shift of 0.01 blocks still matches but 0.2 does not; a different player or world
        // object, or null, does not match either.
        assertTrue(start.matches(new EmoteOrigin(player, world, 10.01, 64, 10)));
        assertFalse(start.matches(new EmoteOrigin(player, world, 10.2, 64, 10)));
        assertFalse(start.matches(new EmoteOrigin(new Object(), world, 10, 64, 10)));
        assertFalse(start.matches(new EmoteOrigin(player, new Object(), 10, 64, 10)));
        assertFalse(start.matches(null));
    }
}
