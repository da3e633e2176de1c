/*
 * Keeps one extra button in the top-right corner of the game's server list screen. The game
 * rebuilds a screen's buttons whenever it is opened or resized, so update puts the button back
 * when it is missing, moves it when the width changed, and places it left of any button already
 * sitting there. The subclass knows the game's button type: it reads a button's bounds, makes the
 * button and takes it away.
 */
package neutron.core.portable.menu;

import java.util.List;

import neutron.core.portable.ui.PixelRect;

/** The server list's extra button. */
public abstract class ServerListButton {
    /** Size of the button and its distance from the screen's top and right edges. */
    static final int WIDTH = 54;
    static final int HEIGHT = 20;
    static final int MARGIN = 4;

    private Object screen;
    private Object button;
    private int placedWidth;

    /** A button's rectangle in screen units. */
    protected abstract PixelRect bounds(Object button);

    /** Makes the button at x (y MARGIN), adds it to the screen and returns it. */
    protected abstract Object add(Object screen, int x);

    /** Takes the button off the screen. */
    protected abstract void remove(Object screen, Object button);

    /**
     * Makes sure the screen shows the button: a new screen gets a fresh one (the old screen's is
     * removed), a width change moves it, and a button the screen dropped is added again. When no
     * free place is left at the top, no button is shown.
     */
    public void update(Object screen, int width, int height, List<Object> widgets) {
        if (screen != this.screen) clear();
        boolean present = false;
        if (button != null) {
            for (Object widget : widgets) present |= widget == button;
        }
        if (present && width == placedWidth) return;
        if (present) remove(screen, button);
        button = null;
        this.screen = screen;
        int x = freeX(width, widgets);
        if (x < 0) return;
        button = add(screen, x);
        placedWidth = width;
    }

    /** Whether the widget is the button this keeps on the screen. */
    public boolean isButton(Object widget) {
        return widget != null && widget == button;
    }

    /** Removes the button from the screen it was put on, if any. */
    public void clear() {
        if (button != null && screen != null) remove(screen, button);
        button = null;
        screen = null;
        placedWidth = 0;
    }

    /**
     * The rightmost x for the button in the top band that no other widget overlaps, or -1 when
     * none is left.
     */
    int freeX(int width, List<Object> widgets) {
        int x = width - WIDTH - MARGIN;
        boolean moved = true;
        while (moved && x >= 0) {
            moved = false;
            for (Object widget : widgets) {
                if (widget == button) continue;
                PixelRect other = bounds(widget);
                boolean overlaps = other.x < x + WIDTH && other.x + other.width > x
                        && other.y < MARGIN + HEIGHT && other.y + other.height > MARGIN;
                if (overlaps) {
                    x = (int) Math.floor(other.x) - WIDTH - MARGIN;
                    moved = true;
                }
            }
        }
        return x;
    }
}
