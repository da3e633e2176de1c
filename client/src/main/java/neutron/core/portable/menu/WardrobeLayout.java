/*
 * Layout arithmetic and the plain shapes of the wardrobe page: how many tab and card columns fit,
 * how wide the card grid is next to the preview, and the preview panel, item cards, the equipped
 * badge and the rotation hint.
 */
package neutron.core.portable.menu;

import neutron.core.portable.ui.UiFont;
import neutron.core.ui.theme.Theme;
import neutron.spi.Canvas;

/** Wardrobe grid sizes and shapes. */
public final class WardrobeLayout {
    /** Gap between columns, as the wardrobe page uses it. */
    static final float GAP = 8f;
    /** From this page width on, the preview sits beside the grid. */
    static final float BESIDE = 530f;
    static final float MIN_PREVIEW = 200f;

    private WardrobeLayout() {}

    /** Columns of at least minCell units (with 8-unit gaps) that fit width, from 1 up to count. */
    public static int columns(float width, int minCell, int count) {
        int fit = (int) ((width + GAP) / (minCell + GAP));
        return Math.max(1, Math.min(Math.max(1, count), fit));
    }

    /**
     * Width of the card grid: the whole width when the preview stacks above it, otherwise what the
     * preview (38% of the width, at least 200) and a 16-unit gap leave.
     */
    public static float gridWidth(float width) {
        if (width < BESIDE) return width;
        return (float) Math.floor(width - Math.max(MIN_PREVIEW, width * 0.38f) - 16f);
    }

    /** Rows needed for count items in the given columns. */
    public static int rows(int count, int columns) {
        if (count <= 0) return 0;
        int perRow = Math.max(1, columns);
        return (count + perRow - 1) / perRow;
    }

    /** The preview's panel: tile fill and a one-unit border. */
    public static void previewPanel(Canvas canvas, float x, float y, float w, float h, float radius, int tile,
                                    int border, float alpha) {
        canvas.rounded(x, y, w, h, radius, Theme.fade(tile, alpha));
        canvas.ring(x, y, w, h, radius, 1f, Theme.fade(border, alpha));
    }

    /** "Drag to rotate" centred along the panel's bottom. */
    public static void rotationHint(Canvas canvas, float x, float y, float w, float h, float alpha) {
        UiFont font = UiFont.CAPTION;
        String hint = "Drag to rotate";
        float width = canvas.textWidth(font.face, font.size, hint);
        if (width > w - 16f) return;
        canvas.centeredTextY(font.face, font.size, hint, x + (w - width) / 2f, y + h - 14f,
                Theme.fade(MenuControls.DIM, alpha));
    }

    /** An item card: fill, an optional hover overlay (0 for none) and a border borderWidth wide. */
    public static void card(Canvas canvas, float left, float top, float w, float h, float radius, int fill, int hover,
                            int border, float borderWidth, float alpha) {
        canvas.rounded(left, top, w, h, radius, Theme.fade(fill, alpha));
        if (hover != 0) canvas.rounded(left, top, w, h, radius, Theme.fade(hover, alpha));
        canvas.ring(left, top, w, h, radius, borderWidth, Theme.fade(border, alpha));
    }

    /** The equipped badge: an accent dot with a light centre, centred on (x, y). */
    public static void equipped(Canvas canvas, float x, float y, int accent, float alpha) {
        canvas.rounded(x - 5f, y - 5f, 10f, 10f, 999f, Theme.fade(accent | 0xff000000, alpha));
        canvas.rounded(x - 2f, y - 2f, 4f, 4f, 999f, Theme.fade(0xffffffff, alpha));
    }
}
