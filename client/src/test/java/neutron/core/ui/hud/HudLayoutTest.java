/*
 * Checks HudLayout's placement math. resolve turns an anchor, an offset pair, the screen size and
 * the element size into Bounds, and offsets goes the other way. Anchor.nearest picks an anchor
 * from the screen third that holds a rectangle's centre, fromLabel reads anchor names, and
 * Bounds.onScreen pulls a rectangle inside the screen.
 */
package neutron.core.ui.hud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

import neutron.core.ui.hud.HudLayout.Anchor;
import neutron.core.ui.hud.HudLayout.Bounds;

class HudLayoutTest {
    @Test
    void resolvesAnAnchoredElementWithInwardOffsets() {
        // The FPS plate's default: bottom right, 10 in from both edges.
        Bounds b = HudLayout.resolve(Anchor.BOTTOM_RIGHT, -10, -10, 800, 600, 100, 20);
        // Negative offsets point inward from the right and bottom: 800 - 100 - 10 = 690 and 600 -
        // 20 - 10 = 570.
        assertEquals(690, b.x);
        assertEquals(570, b.y);
        Bounds centred = HudLayout.resolve(Anchor.TOP, 0, 8, 800, 600, 100, 20);
        // TOP centres horizontally, (800 - 100) / 2 = 350, and takes y straight from the offset.
        assertEquals(350, centred.x);
        assertEquals(8, centred.y);
    }

    @Test
    void offsetsKeepARectangleInPlaceUnderEveryAnchor() {
        Bounds at = new Bounds(123, 45, 80, 30);
        // Converting to offsets and back must land on the same corner, within a float tolerance.
        for (Anchor anchor : Anchor.values()) {
            float[] offsets = HudLayout.offsets(anchor, at, 1024, 768);
            Bounds back = HudLayout.resolve(anchor, offsets[0], offsets[1], 1024, 768, 80, 30);
            assertEquals(123, back.x, 1e-4, anchor.name());
            assertEquals(45, back.y, 1e-4, anchor.name());
        }
    }

    @Test
    void nearestAnchorIsTheScreenThirdOfTheCentre() {
        assertSame(Anchor.TOP_LEFT, Anchor.nearest(new Bounds(0, 0, 100, 20), 900, 600));
        // Centre (450, 300) lies between 300 and 600 across and between 200 and 400 down, the
        // middle third on both axes.
        assertSame(Anchor.CENTER, Anchor.nearest(new Bounds(400, 290, 100, 20), 900, 600));
        // Centre x 650 is past two thirds of 900 (600); centre y 595 in the bottom third.
        assertSame(Anchor.BOTTOM_RIGHT, Anchor.nearest(new Bounds(600, 585, 100, 20), 900, 600));
        // Exactly on the one-third line counts as the middle third.
        assertSame(Anchor.TOP, Anchor.nearest(new Bounds(250, 0, 100, 20), 900, 600));
    }

    @Test
    void labelsReadInAnyCaseAndUnknownOnesFallBack() {
        // Spaces, underscores, any case and the spelling centre are all accepted; an unknown or
        // null label returns the given fallback.
        assertSame(Anchor.BOTTOM_RIGHT, Anchor.fromLabel("Bottom Right", null));
        assertSame(Anchor.TOP_LEFT, Anchor.fromLabel("TOP_LEFT", null));
        assertSame(Anchor.CENTER, Anchor.fromLabel("centre", null));
        assertNull(Anchor.fromLabel("Upper Left", null));
        assertSame(Anchor.TOP, Anchor.fromLabel(null, Anchor.TOP));
    }

    @Test
    void onScreenMovesTheLeastAndPinsOversizedRectanglesTopLeft() {
        // Only the overflow moves: x goes from 780 to 800 - 40 = 760 and y from -5 to 0.
        Bounds moved = new Bounds(780, -5, 40, 10).onScreen(800, 600);
        assertEquals(760, moved.x);
        assertEquals(0, moved.y);
        // A rectangle bigger than the screen cannot fit, so it is pinned at the top-left.
        Bounds huge = new Bounds(50, 50, 900, 700).onScreen(800, 600);
        assertEquals(0, huge.x);
        assertEquals(0, huge.y);
    }
}
