/*
 * A list of textured quads against one texture: each quad places a u/v rectangle of the texture
 * at an integer position with one colour. Text drawing fills a batch and hands it to the backend
 * in one call. A batch may carry an origin and a scale: quad units are then divided by the scale
 * and added to the origin, which lets a texture rasterised at 2x draw at its 1x size.
 */
package neutron.core.render;

import java.util.Arrays;

/** Quads for one glyph texture. */
public final class GlyphBatch {
    private final float originX, originY, scale;
    /** Nine ints per quad: x, y, w, h, u, v, uw, vh, argb. */
    private int[] quads = new int[9 * 16];
    private int size;

    public GlyphBatch() {
        this(0f, 0f, 1f);
    }

    public GlyphBatch(float originX, float originY, float scale) {
        this.originX = originX;
        this.originY = originY;
        this.scale = scale;
    }

    public void add(int x, int y, int w, int h, int u, int v, int uw, int vh, int argb) {
        if (size * 9 + 9 > quads.length) quads = Arrays.copyOf(quads, quads.length * 2);
        int at = size++ * 9;
        quads[at] = x;
        quads[at + 1] = y;
        quads[at + 2] = w;
        quads[at + 3] = h;
        quads[at + 4] = u;
        quads[at + 5] = v;
        quads[at + 6] = uw;
        quads[at + 7] = vh;
        quads[at + 8] = argb;
    }

    public int size() { return size; }

    /** Field f (0 = x ... 8 = argb) of quad i. */
    public int get(int i, int f) { return quads[i * 9 + f]; }

    public float originX() { return originX; }

    public float originY() { return originY; }

    public float scale() { return scale; }
}
