/*
 * The geometry every HUD placement shares: nine anchors on a 3x3 grid of the screen, a plain
 * rectangle type, and resolve, which turns an anchor plus an offset into a screen rectangle. An
 * anchor's x and y are 0, 0.5 or 1, the fraction of the free screen space (screen size minus
 * element size) that lies before the element, so a TOP_LEFT element with offset 0 touches the top
 * left corner and a BOTTOM_RIGHT one the bottom right corner. Offsets are added afterwards, so
 * inward offsets are positive from the left or top edge and negative from the right or bottom.
 */
package neutron.core.ui.hud;

import java.util.Locale;

/** Anchors, rectangles and the anchored-position rule of the HUD. */
public final class HudLayout {
    private HudLayout() {}

    /** The nine screen anchors, in reading order. */
    public enum Anchor {
        TOP_LEFT(0f, 0f, "Top Left"),
        TOP(0.5f, 0f, "Top"),
        TOP_RIGHT(1f, 0f, "Top Right"),
        LEFT(0f, 0.5f, "Left"),
        CENTER(0.5f, 0.5f, "Center"),
        RIGHT(1f, 0.5f, "Right"),
        BOTTOM_LEFT(0f, 1f, "Bottom Left"),
        BOTTOM(0.5f, 1f, "Bottom"),
        BOTTOM_RIGHT(1f, 1f, "Bottom Right");

        /** Horizontal and vertical position on the grid: 0, 0.5 or 1. */
        public final float x, y;
        private final String label;

        Anchor(float x, float y, String label) {
            this.x = x;
            this.y = y;
            this.label = label;
        }

        /** The name a user sees and the config stores, e.g. "Bottom Right". */
        public String label() {
            return label;
        }

        /**
         * Reads a label such as "Bottom Right" or a constant name such as "BOTTOM_RIGHT", ignoring
         * case, spaces, dashes and underscores; "Centre" and "Middle" also give CENTER. Anything
         * else, null included, gives the fallback.
         */
        public static Anchor fromLabel(String label, Anchor fallback) {
            if (label == null) return fallback;
            String key = label.trim().toLowerCase(Locale.ROOT).replaceAll("[\\s_-]+", "");
            if (key.equals("centre") || key.equals("middle")) return CENTER;
            for (Anchor anchor : values()) {
                if (anchor.label.replace(" ", "").toLowerCase(Locale.ROOT).equals(key)) return anchor;
            }
            return fallback;
        }

        /**
         * The anchor of the screen third that holds the rectangle's centre on each axis. A centre
         * in the left third gives x 0, the middle third 0.5, the right third 1; the same for y.
         */
        public static Anchor nearest(Bounds bounds, int screenWidth, int screenHeight) {
            float column = third(bounds.x + bounds.width / 2f, screenWidth);
            float row = third(bounds.y + bounds.height / 2f, screenHeight);
            for (Anchor anchor : values()) {
                if (anchor.x == column && anchor.y == row) return anchor;
            }
            return CENTER;
        }

        private static float third(float centre, int size) {
            if (centre < size / 3f) return 0f;
            return centre < size * 2f / 3f ? 0.5f : 1f;
        }
    }

    /** A rectangle with its top-left corner at (x, y); the fields may be changed in place. */
    public static final class Bounds {
        public float x, y, width, height;

        public Bounds(float x, float y, float width, float height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }

        /** Inside, counting the left and top edges but not the right and bottom ones. */
        public boolean contains(float px, float py) {
            return px >= x && py >= y && px < x + width && py < y + height;
        }

        /** The same size with its top-left corner moved to (nx, ny). */
        public Bounds at(float nx, float ny) {
            return new Bounds(nx, ny, width, height);
        }

        /**
         * Moved the least distance that puts it inside a screen of the given size. A rectangle
         * larger than the screen keeps its top-left corner on the screen's top-left edge.
         */
        public Bounds onScreen(int screenWidth, int screenHeight) {
            float nx = Math.max(0f, Math.min(x, screenWidth - width));
            float ny = Math.max(0f, Math.min(y, screenHeight - height));
            return at(nx, ny);
        }

        @Override
        public String toString() {
            return "Bounds[" + x + ", " + y + ", " + width + "x" + height + "]";
        }
    }

    /**
     * The rectangle of a width x height element anchored on a screen: the anchor's share of the
     * free space, plus the offset. Example: BOTTOM_RIGHT with offset (-10, -10), a 100 x 20 element
     * on an 800 x 600 screen gives x 800 - 100 - 10 = 690 and y 600 - 20 - 10 = 570.
     */
    public static Bounds resolve(Anchor anchor, float offsetX, float offsetY, int screenWidth, int screenHeight,
            float width, float height) {
        return new Bounds(anchor.x * (screenWidth - width) + offsetX,
                anchor.y * (screenHeight - height) + offsetY, width, height);
    }

    /**
     * The offsets that make resolve give back the rectangle's position under the anchor, so an
     * element can change anchor without moving. Returned as {offsetX, offsetY}.
     */
    public static float[] offsets(Anchor anchor, Bounds bounds, int screenWidth, int screenHeight) {
        return new float[] {
            bounds.x - anchor.x * (screenWidth - bounds.width),
            bounds.y - anchor.y * (screenHeight - bounds.height) };
    }
}
