/*
 * Checks the layout arithmetic of the click GUI window: scale, stored size and position, pointer
 * mapping, dragging with edge snapping, and resizing from a grabbed edge or corner. Each helper is
 * static and takes the screen sizes as arguments, so no window is needed.
 */
package neutron.core.portable.menu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import neutron.core.portable.ui.PixelRect;

class ClickGuiShellTest {
    @Test
    void scaleFitsTheScreenOrFollowsTheManualValueTimesTheInterfaceFactor() {
        // With the fourth flag on, the scale fits the 1080 high screen: 1080 / 680, about 1.588.
        assertEquals(1080f / 680f, ClickGuiShell.scale(1920, 1080, false, true, 1f), 1e-4f);
        assertEquals(1.5f * 1.25f, ClickGuiShell.scale(1920, 1080, false, false, 1.5f, 1.25f), 1e-4f);
        // A manual 0.1 comes back as 0.25, so a lower limit applies in this case.
        assertEquals(0.25f, ClickGuiShell.scale(100, 100, false, false, 0.1f, 1f), 1e-4f);
    }

    @Test
    void storedSizeWinsWithinTheScreenAndPositionCentresWhenNothingIsStored() {
        // The arguments are the stored value, the default 780, the screen size and the minimum
        // 360; 500 lies inside both bounds, so it is kept.
        assertEquals(500f, ClickGuiShell.dimension(500f, 780f, 1000f, 360f), 0f);
        assertEquals(360f, ClickGuiShell.dimension(100f, 780f, 1000f, 360f), 0f);
        // Nothing stored (-1) takes the default 780, cut down to the 300 wide screen, and the
        // screen beats the 360 minimum.
        assertEquals(300f, ClickGuiShell.dimension(-1f, 780f, 300f, 360f), 0f);
        // With no stored position the window is centred: (1000 - 780) / 2 = 110. A stored 100
        // gives 100 / 2 = 50.
        assertEquals(110f, ClickGuiShell.initialPosition(-1f, 780f, 1000f, 2f), 0f);
        assertEquals(50f, ClickGuiShell.initialPosition(100f, 780f, 1000f, 2f), 0f);
        assertEquals(70f, ClickGuiShell.pointer(120f, 2f, 50f, 0.5f), 1e-4f);
    }

    @Test
    void dragSnapsToEdgesAndStaysOnScreen() {
        // A position within 6 of an edge snaps to it. x 5 goes to 0, and 597 + 400 = 997 goes to
        // 1000 - 400 = 600.
        assertEquals(0f, ClickGuiShell.dragPosition(5f, 400f, 1000f, 6f), 0f);
        assertEquals(600f, ClickGuiShell.dragPosition(597f, 400f, 1000f, 6f), 0f);
        // 900 would hang off the screen, so it is pulled back to 600. A 1200 wide window on a 1000
        // wide screen sits at 0.
        assertEquals(600f, ClickGuiShell.dragPosition(900f, 400f, 1000f, 6f), 0f);
        assertEquals(300f, ClickGuiShell.dragPosition(300f, 400f, 1000f, 6f), 0f);
        assertEquals(0f, ClickGuiShell.dragPosition(300f, 1200f, 1000f, 6f), 0f);
    }

    @Test
    void resizeFromEdgesWithMinimumCentreAndAspectModifiers() {
        // The right edge is at 700 and the bottom at 500; a press inside the window, away from the
        // edges, starts no resize.
        PixelRect window = new PixelRect(100f, 100f, 600f, 400f);
        assertNull(ClickGuiShell.beginResize(window, 300f, 300f));
        ClickGuiShell.Resize corner = ClickGuiShell.beginResize(window, 699f, 499f);
        assertNotNull(corner);
        // The pointer moved 50 right and 30 down from the grab, so 600 x 400 grows to 650 x 430.
        // Dragging far past the top left stops at the 360 x 228 minimum.
        PixelRect grown = corner.at(749f, 529f, 1000f, 800f, false, false);
        assertEquals(650f, grown.width, 0f);
        assertEquals(430f, grown.height, 0f);
        PixelRect floor = corner.at(0f, 0f, 1000f, 800f, false, false);
        assertEquals(360f, floor.width, 0f);
        assertEquals(228f, floor.height, 0f);

        ClickGuiShell.Resize left = ClickGuiShell.beginResize(window, 101f, 300f);
        // With the centre flag, moving the left edge 50 outward grows both sides: the window
        // becomes 700 wide at x 50.
        PixelRect centred = left.at(51f, 300f, 1000f, 800f, false, true);
        assertEquals(700f, centred.width, 0f);
        assertEquals(50f, centred.x, 0f);
        // The aspect flag keeps the 600:400 ratio, so a 700 width needs a height of 466.7, and the
        // left edge lands on x 0.
        PixelRect aspect = left.at(1f, 300f, 1000f, 800f, true, false);
        assertEquals(700f, aspect.width, 0f);
        assertEquals(700f / 1.5f, aspect.height, 1e-3f);
        assertEquals(0f, aspect.x, 0f);
    }
}
