/*
 * Tests where the server list button is placed. update adds it to the left of any button in the
 * screen's top-right corner, adds it again after the screen drops it, moves it on resize, and
 * leaves it out when there is no room. clear takes it off. The subclass makes each widget its own
 * PixelRect inside a plain list.
 */
package neutron.core.portable.menu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import neutron.core.portable.ui.PixelRect;

class ServerListButtonTest {
    /** Widgets are their own rectangles. */
    private static final class Button extends ServerListButton {
        @Override
        protected PixelRect bounds(Object button) {
            return (PixelRect) button;
        }

        @Override
        protected Object add(Object screen, int x) {
            // MARGIN, WIDTH and HEIGHT come from ServerListButton; update chooses x.
            PixelRect made = new PixelRect(x, MARGIN, WIDTH, HEIGHT);
            ((List<Object>) screen).add(made);
            return made;
        }

        @Override
        protected void remove(Object screen, Object button) {
            ((List<Object>) screen).remove(button);
        }
    }

    @Test
    void sitsTopRightLeftOfOtherButtonsAndComesBackAfterARebuild() {
        List<Object> widgets = new ArrayList<>();
        widgets.add(new PixelRect(380, 2, 20, 20));
        Button button = new Button();
        button.update(widgets, 400, 300, widgets);
        assertEquals(2, widgets.size());
        // The button ends 4 to the left of the other button at 380: 380 - 54 - 4 = 322.
        assertEquals(380 - 54 - 4, ((PixelRect) widgets.get(1)).x, 0f);

        // The game rebuilt the screen's buttons without ours.
        widgets.remove(1);
        button.update(widgets, 400, 300, widgets);
        assertEquals(2, widgets.size());

        // A resize moves it, leaving a single copy.
        widgets.remove(0);
        // On a 500 wide screen with no other buttons it moves to 500 - 54 - 4 = 442, and no second
        // copy is left behind.
        button.update(widgets, 500, 300, widgets);
        assertEquals(1, widgets.size());
        assertEquals(500 - 54 - 4, ((PixelRect) widgets.get(0)).x, 0f);

        button.clear();
        assertTrue(widgets.isEmpty());
        List<Object> full = new ArrayList<>();
        full.add(new PixelRect(0, 0, 100, 30));
        // A 100 wide widget across the top of a 100 wide screen leaves no room, so nothing is
        // added.
        button.update(full, 100, 300, full);
        assertFalse(full.size() > 1);
    }
}
