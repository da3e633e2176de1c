/*
 * Scrollable Tooltips: lets an item tooltip that does not fit on the screen be moved with the
 * mouse wheel (vertically, or sideways while Shift is held) so every line can be read. The
 * tooltip draw hook reports each tooltip; the module remembers which stack it belongs to and how
 * far the tooltip runs past the screen edges, and draws it shifted by the current offset. The
 * screen's mouse-input hook turns wheel notches over that same stack into offset changes; the
 * creative screen's wheel read then gets 0 so its item list stays put. Hovering another stack, or
 * the same stack changing size, starts again from no offset.
 */
package neutron.core.module.mods.scrollabletooltips;

import java.util.List;

import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;
import org.lwjgl.opengl.GL11;

import neutron.core.game.GameAccess;
import neutron.core.game.RenderAccess;
import neutron.core.module.Category;
import neutron.core.module.Module;

public final class ScrollableTooltipsModule extends Module {
    /** Pixels moved per wheel notch: one tooltip line. */
    static final int STEP = 10;
    /** Space kept between a scrolled tooltip edge and the screen edge. */
    static final int MARGIN = 4;

    private final RenderAccess.ScrollableTooltips access;
    private Object stack;
    private int count;
    private int offsetX, offsetY;
    /** How far the last tooltip may move: [minX, maxX, minY, maxY]. */
    private final int[] range = new int[4];
    /** Set when the current mouse event's wheel scrolled the tooltip. */
    private boolean wheelUsed;

    public ScrollableTooltipsModule(GameAccess game, RenderAccess.ScrollableTooltips access) {
        super(game, "Scrollable Tooltips", "Scroll item tooltips that do not fit on the screen", Category.RENDER);
        this.access = access;
    }

    /** Draws the tooltip shifted by the scroll offset; false leaves an unshifted one to the game. */
    public boolean draw(Object screen, List<String> lines, int x, int y, Object font, Object stack) {
        if (lines == null || lines.isEmpty() || !(access.activeContainer(screen) || access.creativeContainer(screen))) {
            return false;
        }
        int size = stack == null ? 0 : access.count(stack);
        if (stack != this.stack || size != count) {
            this.stack = stack;
            count = size;
            offsetX = 0;
            offsetY = 0;
        }
        int textWidth = access.textWidth(screen, font, lines);
        int width = access.width(screen);
        int height = access.height(screen);
        // Where the game puts the tooltip box: right of the cursor, flipped left when it would
        // run off the right edge, and pushed up when it would run off the bottom.
        int left = x + 12;
        if (left + textWidth > width) left -= 28 + textWidth;
        int tall = tooltipHeight(lines.size());
        int top = y - 12;
        if (top + tall + 6 > height) top = height - tall - 6;
        range[0] = -overflowEnd(left, textWidth, width);
        range[1] = overflowStart(left);
        range[2] = -overflowEnd(top, tall, height);
        range[3] = overflowStart(top);
        offsetX = clamp(offsetX, range[0], range[1]);
        offsetY = clamp(offsetY, range[2], range[3]);
        // A tooltip the font-aware draw would wrap is only moved up and down, since a sideways
        // shift changes where it wraps.
        if (access.wouldWrapText(width, x, textWidth)) offsetX = 0;
        if (offsetX == 0 && offsetY == 0) return false;
        GL11.glPushMatrix();
        try {
            GL11.glTranslatef(offsetX, offsetY, 0F);
            access.draw(screen, font, lines, x, y);
        } finally {
            GL11.glPopMatrix();
        }
        return true;
    }

    /** Reads the current mouse event's wheel and scrolls the tooltip of the stack under it. */
    public void mouseInput(Object screen) {
        wheelUsed = false;
        int wheel = Mouse.getEventDWheel();
        if (wheel == 0 || stack == null) return;
        if (access.stack(access.eventSlot(screen, Mouse.getEventX(), Mouse.getEventY())) != stack) return;
        if (Keyboard.isKeyDown(Keyboard.KEY_LSHIFT) || Keyboard.isKeyDown(Keyboard.KEY_RSHIFT)) {
            int next = clamp(scroll(offsetX, wheel), range[0], range[1]);
            wheelUsed = next != offsetX || range[0] != range[1];
            offsetX = next;
        } else {
            int next = clamp(scroll(offsetY, wheel), range[2], range[3]);
            wheelUsed = next != offsetY || range[2] != range[3];
            offsetY = next;
        }
    }

    /** The creative list's wheel amount: 0 when the wheel scrolled a tooltip instead. */
    public int creativeWheel(int delta, Object screen) {
        return wheelUsed && access.creativeContainer(screen) ? 0 : delta;
    }

    @Override
    protected void onDisable() {
        stack = null;
        offsetX = 0;
        offsetY = 0;
        wheelUsed = false;
    }

    /** One wheel event: a notch up (positive) moves the tooltip down by STEP, showing its top. */
    static int scroll(int offset, int wheel) {
        return offset + Integer.signum(wheel) * STEP;
    }

    /** The tooltip box height the game uses: 8 for one line, 10 more per further line plus 2. */
    static int tooltipHeight(int lines) {
        return lines > 1 ? 8 + 2 + (lines - 1) * 10 : 8;
    }

    /** How far a box starting at start hangs over the low screen edge (margin included), or 0. */
    static int overflowStart(int start) {
        return Math.max(0, MARGIN - start);
    }

    /** How far a box hangs over the high screen edge (margin included), or 0. */
    static int overflowEnd(int start, int size, int screen) {
        return Math.max(0, start + size + MARGIN - screen);
    }

    static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
