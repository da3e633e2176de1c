/*
 * The sprites of one stitched block atlas, found by name or by the texture coordinates of a quad.
 * Built once per atlas generation by CtmRenderAccess and then only read, so the render threads
 * share it without locking. Coordinates are bucketed on a 64 by 64 grid over the atlas so that a
 * lookup tests only the few sprites overlapping one cell.
 */
package neutron.core.module.visual;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Name and coordinate lookup over the sprites of a block atlas. */
final class CtmSpriteIndex {
    private static final int GRID = 64;
    private final Map<String, Sprite> byName = new HashMap<>();
    private final List<List<Sprite>> cells = new ArrayList<>(GRID * GRID);

    CtmSpriteIndex(List<Sprite> sprites) {
        for (int i = 0; i < GRID * GRID; i++) cells.add(null);
        for (Sprite sprite : sprites) {
            byName.put(sprite.name, sprite);
            int u0 = cell(sprite.minU);
            int u1 = cell(sprite.maxU);
            int v0 = cell(sprite.minV);
            int v1 = cell(sprite.maxV);
            for (int v = v0; v <= v1; v++) {
                for (int u = u0; u <= u1; u++) {
                    int index = v * GRID + u;
                    if (cells.get(index) == null) cells.set(index, new ArrayList<>(2));
                    cells.get(index).add(sprite);
                }
            }
        }
    }

    private static int cell(float coordinate) {
        return Math.max(0, Math.min(GRID - 1, (int) (coordinate * GRID)));
    }

    /** The sprite with this icon name, such as minecraft:blocks/glass, or null. */
    Sprite named(String name) {
        return name == null ? null : byName.get(name);
    }

    /**
     * The sprite holding the centre of the quad's texture coordinates, or null. Vertex data holds
     * four vertices of equal stride with u and v as float bits at offsets 4 and 5.
     */
    Sprite source(int[] data) {
        int stride = data.length / 4;
        if (stride < 6) return null;
        float u = 0;
        float v = 0;
        for (int i = 0; i < 4; i++) {
            u += Float.intBitsToFloat(data[i * stride + 4]);
            v += Float.intBitsToFloat(data[i * stride + 5]);
        }
        u /= 4;
        v /= 4;
        List<Sprite> cell = cells.get(cell(v) * GRID + cell(u));
        if (cell == null) return null;
        for (Sprite sprite : cell) {
            if (u >= sprite.minU && u <= sprite.maxU && v >= sprite.minV && v <= sprite.maxV) return sprite;
        }
        return null;
    }

    /** One atlas sprite: its icon name and its rectangle in atlas coordinates. */
    static final class Sprite {
        final String name;
        final float minU;
        final float maxU;
        final float minV;
        final float maxV;

        Sprite(String name, float minU, float maxU, float minV, float maxV) {
            this.name = name;
            this.minU = minU;
            this.maxU = maxU;
            this.minV = minV;
            this.maxV = maxV;
        }

        /**
         * A copy of the vertex data with every u and v moved from this sprite's rectangle to the
         * same relative place in target's, so the quad shows target's image in the same
         * orientation.
         */
        int[] remap(int[] data, Sprite target) {
            int[] copy = data.clone();
            int stride = data.length / 4;
            for (int i = 0; i < 4; i++) {
                int u = i * stride + 4;
                int v = u + 1;
                float ru = (Float.intBitsToFloat(data[u]) - minU) / (maxU - minU);
                float rv = (Float.intBitsToFloat(data[v]) - minV) / (maxV - minV);
                copy[u] = Float.floatToRawIntBits(target.minU + ru * (target.maxU - target.minU));
                copy[v] = Float.floatToRawIntBits(target.minV + rv * (target.maxV - target.minV));
            }
            return copy;
        }
    }
}
