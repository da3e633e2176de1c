/*
 * The click GUI window's geometry and frame: the menu scale for a framebuffer, default and stored
 * window sizes, where the window opens, dragging with edge snapping, resizing from edges and
 * corners, turning framebuffer pointer positions into canvas units, and the window's backdrop.
 * The Senden panel uses the same scale and frame so both windows match.
 */
package neutron.core.portable.menu;

import neutron.core.portable.ui.PixelRect;
import neutron.core.portable.ui.UiTheme;
import neutron.core.ui.theme.MenuStyle;
import neutron.core.ui.theme.Theme;
import neutron.spi.Canvas;

/** Window scale, size, position and frame. */
public final class ClickGuiShell {
    /** Default window size of the modern layout, in canvas units. */
    static final float MODERN_WIDTH = 780f;
    static final float CLASSIC_WIDTH = 860f;
    static final float DEFAULT_HEIGHT = 560f;
    /** Smallest window a resize leaves. */
    static final float MIN_WIDTH = 360f;
    static final float MIN_HEIGHT = 228f;
    /** Width of the band along each edge that starts a resize. */
    static final float GRIP = 6f;

    private ClickGuiShell() {}

    /** The scale without an interface factor (100%). */
    public static float scale(int width, int height, boolean classic, boolean auto, float manual) {
        return scale(width, height, classic, auto, manual, 1f);
    }

    /**
     * Framebuffer pixels per canvas unit. Automatic scale fits the default window into the
     * framebuffer with room around it (a 1920x1080 framebuffer gives about 1.59 modern and 1.5
     * classic); otherwise the manual scale is used. Either is multiplied by the interface factor
     * and kept between 0.25 and 4.
     */
    public static float scale(int width, int height, boolean classic, boolean auto, float manual,
                              float interfaceFactor) {
        float base;
        if (auto) {
            base = classic ? Math.min(width / 1100f, height / 720f) : Math.min(width / 1000f, height / 680f);
            base = Math.max(0.5f, base);
        } else {
            base = manual > 0f && Float.isFinite(manual) ? manual : 1f;
        }
        float factor = interfaceFactor > 0f && Float.isFinite(interfaceFactor) ? interfaceFactor : 1f;
        return Math.max(0.25f, Math.min(4f, base * factor));
    }

    /**
     * A window side: the stored size when there is one (stored above 0), else the default, no
     * smaller than min and no larger than the screen (the screen wins when it is under min).
     */
    public static float dimension(float stored, float defaultSize, float screen, float min) {
        float size = stored > 0f && Float.isFinite(stored) ? stored : defaultSize;
        return Math.min(screen, Math.max(min, size));
    }

    /** Default window width: the layout's width, at most 94% of the screen. */
    public static float width(float screenWidth, boolean classic) {
        return Math.min(classic ? CLASSIC_WIDTH : MODERN_WIDTH, screenWidth * 0.94f);
    }

    /** Default window height: 560, at most 90% of the screen. */
    public static float height(float screenHeight) {
        return Math.min(DEFAULT_HEIGHT, screenHeight * 0.9f);
    }

    /**
     * Where a window side starts: the stored framebuffer position turned into canvas units, or
     * centred on the screen when nothing is stored (negative).
     */
    public static float initialPosition(float stored, float size, float screen, float scale) {
        if (!(stored >= 0f) || !Float.isFinite(stored)) return (screen - size) / 2f;
        return stored / (scale > 0f ? scale : 1f);
    }

    /**
     * A dragged window side kept on screen; within margin of a screen edge it snaps to that edge.
     * A window larger than the screen stays at 0.
     */
    public static float dragPosition(float position, float size, float screen, float margin) {
        float max = Math.max(0f, screen - size);
        if (position < margin) return 0f;
        if (position > max - margin) return max;
        return position;
    }

    /**
     * A framebuffer coordinate in canvas units: divided by the menu scale, then the zoom about
     * center (the open animation) undone.
     */
    public static float pointer(float coordinate, float uiScale, float center, float animationScale) {
        float canvas = coordinate / (uiScale > 0f ? uiScale : 1f);
        return (canvas - center) / (animationScale > 0f ? animationScale : 1f) + center;
    }

    /**
     * The resize that a press at (x, y) starts, or null when the press is not within GRIP units of
     * an edge or corner (inside or just outside the window).
     */
    public static Resize beginResize(PixelRect window, float x, float y) {
        if (x < window.x - GRIP || x >= window.x + window.width + GRIP
                || y < window.y - GRIP || y >= window.y + window.height + GRIP) return null;
        boolean left = x < window.x + GRIP;
        boolean right = !left && x >= window.x + window.width - GRIP;
        boolean top = y < window.y + GRIP / 2f;
        boolean bottom = !top && y >= window.y + window.height - GRIP;
        if (!left && !right && !top && !bottom) return null;
        return new Resize(window, x, y, left, right, top, bottom);
    }

    /** The window frame: shadow, fill and border of the style, faded by opacity. */
    public static void window(PanelCanvas canvas, MenuStyle style, float x, float y, float w, float h,
                              float opacity) {
        UiTheme theme = style.theme(0);
        canvas.shadow(x, y, w, h, theme.windowRadius, 0.5f * opacity);
        canvas.rounded(x, y, w, h, theme.windowRadius, Theme.fade(theme.window, opacity));
        canvas.ring(x, y, w, h, theme.windowRadius, 1f, Theme.fade(theme.border, opacity));
    }

    /** The same frame on a Canvas, fully opaque. */
    public static void window(Canvas canvas, MenuStyle style, float x, float y, float w, float h) {
        UiTheme theme = style.theme(0);
        canvas.shadow(x, y, w, h, theme.windowRadius, 0.5f);
        canvas.rounded(x, y, w, h, theme.windowRadius, theme.window);
        canvas.ring(x, y, w, h, theme.windowRadius, 1f, theme.border);
    }

    /** A resize in progress: the grabbed edges and the window as the press found it. */
    public static final class Resize {
        private final PixelRect start;
        private final float pressX;
        private final float pressY;
        private final boolean left;
        private final boolean right;
        private final boolean top;
        private final boolean bottom;

        Resize(PixelRect start, float pressX, float pressY, boolean left, boolean right, boolean top,
               boolean bottom) {
            this.start = start;
            this.pressX = pressX;
            this.pressY = pressY;
            this.left = left;
            this.right = right;
            this.top = top;
            this.bottom = bottom;
        }

        /**
         * The window for the pointer at (x, y). The grabbed edges follow the pointer; with ctrl the
         * opposite edges move the other way so the centre stays, and with shift the start's aspect
         * ratio is kept. The result is at least MIN_WIDTH x MIN_HEIGHT (or the screen) and stays on
         * the screen.
         */
        public PixelRect at(float x, float y, float screenWidth, float screenHeight, boolean shift, boolean ctrl) {
            float dx = x - pressX;
            float dy = y - pressY;
            float grow = ctrl ? 2f : 1f;
            float width = start.width + (right ? dx : left ? -dx : 0f) * grow;
            float height = start.height + (bottom ? dy : top ? -dy : 0f) * grow;
            float minWidth = Math.min(MIN_WIDTH, screenWidth);
            float minHeight = Math.min(MIN_HEIGHT, screenHeight);
            if (shift && start.height > 0f) {
                float aspect = start.width / start.height;
                boolean horizontal = left || right;
                boolean vertical = top || bottom;
                if (horizontal && (!vertical || Math.abs(width / start.width - 1f) >= Math.abs(height / start.height - 1f))) {
                    height = width / aspect;
                } else {
                    width = height * aspect;
                }
            }
            width = Math.max(minWidth, Math.min(width, screenWidth));
            height = Math.max(minHeight, Math.min(height, screenHeight));
            float nx;
            float ny;
            if (ctrl) {
                nx = start.x + (start.width - width) / 2f;
                ny = start.y + (start.height - height) / 2f;
            } else {
                nx = left ? start.x + start.width - width : start.x;
                ny = top ? start.y + start.height - height : start.y;
                // Shift changes the other dimension too; it grows away from the grabbed side's
                // neighbour so the window keeps its centre on that axis.
                if (shift && !(left || right)) nx = start.x + (start.width - width) / 2f;
                if (shift && !(top || bottom)) ny = start.y + (start.height - height) / 2f;
            }
            nx = Math.max(0f, Math.min(nx, screenWidth - width));
            ny = Math.max(0f, Math.min(ny, screenHeight - height));
            return new PixelRect(nx, ny, width, height);
        }
    }
}
