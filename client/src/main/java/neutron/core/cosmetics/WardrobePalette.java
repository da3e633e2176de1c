/*
 * The wardrobe's tint strip: left to right the hues at full colour (the first 85 percent), then
 * greys from white to near black. draw paints it from thin slices and pick turns a position on
 * it back into the colour shown there, so a click sets exactly the colour under the pointer.
 */
package neutron.core.cosmetics;

/** The tint palette strip. */
public final class WardrobePalette {
    private WardrobePalette() {}

    /** Fills one rectangle, e.g. Renderer::rect. */
    public interface Rect {
        void rect(float x, float y, float w, float h, int argb);
    }

    /** Fraction of the strip given to hues; the rest holds greys. */
    static final float HUES = 0.85f;
    private static final int SLICES = 96;

    public static void draw(Rect rect, float x, float y, float w, float h) {
        float slice = w / SLICES;
        for (int i = 0; i < SLICES; i++) {
            rect.rect(x + i * slice, y, slice + 0.5f, h, pick((i + 0.5f) / SLICES));
        }
    }

    /** The opaque colour at a position 0..1 along the strip; positions outside are clamped. */
    public static int pick(float f) {
        float at = Float.isNaN(f) ? 0 : Math.max(0f, Math.min(1f, f));
        if (at < HUES) return 0xFF000000 | java.awt.Color.HSBtoRGB(at / HUES, 1f, 1f) & 0xFFFFFF;
        // Greys run from white at the start of the section to 0x1A1A1A at its end.
        float t = (at - HUES) / (1f - HUES);
        int grey = Math.round(255 - t * (255 - 26));
        return 0xFF000000 | grey << 16 | grey << 8 | grey;
    }
}
