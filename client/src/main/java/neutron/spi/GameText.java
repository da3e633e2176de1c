/*
 * The game's own text renderer as the UI sees it: measure and draw one line at the origin of the
 * current GL matrix. RenderAccess implements it over the game's font renderer; FontRenderer uses
 * it when the selected family is the game font.
 */
package neutron.spi;

/** Native game text: the game font is 9 units per line at scale 1. */
public interface GameText {
    /** Advance width of the text at scale 1, in game units. */
    float width(String text);

    /** Draws the text with its top-left at the current origin; the first argument is unused. */
    void draw(Object target, String text, int argb, boolean shadow);

    /**
     * The factor that makes the 9-unit game line as tall as a font of the given pixel size, so
     * a 18 px tier draws the game font at 2x.
     */
    static float scale(float pixels) {
        return pixels / 9f;
    }
}
