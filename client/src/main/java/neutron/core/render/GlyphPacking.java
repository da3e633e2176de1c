/*
 * Packs glyph rectangles into a fixed atlas in shelves: rectangles fill a row left to right, and
 * a new row starts under the tallest rectangle of the current one when the next does not fit.
 */
package neutron.core.render;

import java.awt.Point;

/** Shelf packer for a width by height atlas. */
public final class GlyphPacking {
    private final int width, height;
    private int x, y, shelf;

    public GlyphPacking(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** Top-left corner for a w by h rectangle, or null when the atlas has no room left. */
    public Point place(int w, int h) {
        if (w > width || h > height || w < 0 || h < 0) return null;
        if (x + w > width) {
            y += shelf;
            x = 0;
            shelf = 0;
        }
        if (y + h > height) return null;
        Point slot = new Point(x, y);
        x += w;
        shelf = Math.max(shelf, h);
        return slot;
    }
}
