/*
 * One frame of a portable menu page: the Canvas it draws on and the bounds of the drawable area.
 * Adds the text helpers the pages share (styled text, centring, ellipsis at cluster boundaries)
 * and the standard tile.
 */
package neutron.core.portable.ui;

import java.util.function.Consumer;

import neutron.core.text.TextClusters;
import neutron.spi.Canvas;

/** A canvas with its bounds and text helpers. */
public final class UiFrame {
    private static final String ELLIPSIS = "\u2026";

    public final Canvas canvas;
    /** The drawable area, from (0, 0). */
    public final PixelRect bounds;

    public UiFrame(Canvas canvas, int width, int height) {
        this(canvas, (float) width, (float) height);
    }

    private UiFrame(Canvas canvas, float width, float height) {
        this.canvas = canvas;
        this.bounds = new PixelRect(0f, 0f, width, height);
    }

    /**
     * Runs draw in a frame scaled by scale around the origin: its bounds are width and height
     * divided by scale, so a page laid out in those units fills the area.
     */
    public static void scaled(Canvas canvas, int width, int height, float scale,
                              Consumer<UiFrame> draw) {
        float factor = scale > 0f ? scale : 1f;
        canvas.pushTransform(0f, 0f, factor, factor, 0f);
        try {
            draw.accept(new UiFrame(canvas, width / factor, height / factor));
        } finally {
            canvas.popTransform();
        }
    }

    /** Runs draw clipped to the rectangle. */
    public void clipped(PixelRect clip, Runnable draw) {
        canvas.pushClip(clip.x, clip.y, clip.width, clip.height);
        try {
            draw.run();
        } finally {
            canvas.popClip();
        }
    }

    /** Text with its line box's top-left at (x, y). */
    public void text(UiFont font, String text, float x, float y, int argb) {
        canvas.text(font.face, font.size, text, x, y, argb, argb);
    }

    /** Text optically centred on centerY. */
    public void textCenteredY(UiFont font, String text, float x, float centerY, int argb) {
        canvas.centeredTextY(font.face, font.size, text, x, centerY, argb);
    }

    /** Text centred in the rectangle on both axes. */
    public void centeredText(UiFont font, String text, PixelRect area, int argb) {
        float width = canvas.textWidth(font.face, font.size, text);
        canvas.centeredTextY(font.face, font.size, text, area.x + (area.width - width) / 2f,
                area.y + area.height / 2f, argb);
    }

    public String ellipsis(UiFont font, String text, float width) {
        return ellipsis(canvas, font.face, font.size, text, width);
    }

    /**
     * The text itself when it fits width, else its longest prefix of whole clusters (trailing
     * spaces dropped) followed by an ellipsis that fits, or "" when not even the ellipsis fits.
     */
    public static String ellipsis(Canvas canvas, String face, float size, String text, float width) {
        if (text == null || text.isEmpty()) return "";
        if (canvas.textWidth(face, size, text) <= width) return text;
        if (canvas.textWidth(face, size, ELLIPSIS) > width) return "";
        int[] stops = TextClusters.boundaries(text);
        int end = TextClusters.fittingEnd(stops, 0, stop ->
                canvas.textWidth(face, size, text.substring(0, stop).stripTrailing() + ELLIPSIS) <= width);
        return text.substring(0, end).stripTrailing() + ELLIPSIS;
    }

    /** The standard tile: the theme's tile fill with a one-unit border. */
    public void tile(PixelRect area, UiTheme theme) {
        canvas.rounded(area.x, area.y, area.width, area.height, theme.tileRadius, theme.tile);
        canvas.ring(area.x, area.y, area.width, area.height, theme.tileRadius, 1f, theme.border);
    }
}
