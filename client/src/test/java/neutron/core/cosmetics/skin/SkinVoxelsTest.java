/*
 * Checks where SkinVoxels places voxel quads for single opaque outer-layer pixels, and that an old
 * 64x32 skin yields only the hat layer. A 64x64 alpha map is indexed as row * 64 + column, and -1
 * marks a fully opaque pixel. The emit helper flattens each emitted vertex into an array, and
 * bounds reduces those arrays to a box that is compared with the expected corners.
 */
package neutron.core.cosmetics.skin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Where 3D Skins' voxels land for a skin's outer-layer pixels. */
class SkinVoxelsTest {

    /**
     * Stores each vertex as {x, y, z, nx, ny, nz, u, v, lit}, with rgb dropped and lit turned into
     * 1 or 0, so later checks can read the normal at 3 to 5 and the texture coordinate at 6 and 7.
     */
    private static List<float[]> emit(SkinPart part, byte[] alpha, float width, float depth) {
        List<float[]> vertices = new ArrayList<>();
        SkinVoxels.surface(part, false, alpha).emit(width, depth,
                (x, y, z, nx, ny, nz, u, v, rgb, lit) -> vertices.add(new float[] { x, y, z, nx, ny, nz, u, v, lit ? 1 : 0 }));
        return vertices;
    }

    private static float[] bounds(List<float[]> vertices) {
        // Minimums go in 0 to 2 and maximums in 3 to 5. They start at opposite extremes so the
        // first vertex sets both, and an empty list leaves the box inverted.
        float[] b = { Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE };
        for (float[] v : vertices) {
            for (int i = 0; i < 3; i++) {
                b[i] = Math.min(b[i], v[i]);
                b[i + 3] = Math.max(b[i + 3], v[i]);
            }
        }
        return b;
    }

    @Test
    void aPixelBecomesAVoxelOnItsFaceWithOnlyTheVisibleSides() {
        byte[] alpha = new byte[64 * 64];
        alpha[8 * 64 + 40] = -1; // hat front, top-left pixel
        List<float[]> front = emit(SkinPart.HAT, alpha, 0.5F, 0.8F);
        // Outer face and four sides; the face against the head is left out.
        assertEquals(20, front.size());
        float[] b = bounds(front);
        // The front pixel spans one unit in x and y and sticks out 0.8 (the depth) from the head's
        // front at z = -4, so z runs from -4.8 to -4.
        float[] expected = { -4F, -8F, -4.8F, -3F, -7F, -4F };
        for (int i = 0; i < 6; i++) assertEquals(expected[i], b[i], 1e-5, "bound " + i);
        // Each group of four vertices is one quad. The cross product of its first two edges,
        // dotted with the stored normal, must be positive, meaning the quad winds
        // counter-clockwise seen from outside.
        for (int quad = 0; quad < front.size(); quad += 4) {
            float[] p0 = front.get(quad), p1 = front.get(quad + 1), p2 = front.get(quad + 2);
            float[] e1 = { p1[0] - p0[0], p1[1] - p0[1], p1[2] - p0[2] };
            float[] e2 = { p2[0] - p0[0], p2[1] - p0[1], p2[2] - p0[2] };
            float[] cross = { e1[1] * e2[2] - e1[2] * e2[1], e1[2] * e2[0] - e1[0] * e2[2], e1[0] * e2[1] - e1[1] * e2[0] };
            assertTrue(cross[0] * p0[3] + cross[1] * p0[4] + cross[2] * p0[5] > 0, "counter-clockwise from outside");
            // The texture coordinate must fall strictly inside pixel (40, 8) of the 64-wide
            // texture, for example u between 40/64 and 41/64.
            assertTrue(p0[6] > 40 / 64F && p0[6] < 41 / 64F && p0[7] > 8 / 64F && p0[7] < 9 / 64F, "samples its pixel");
            assertEquals(p0[5] == -1 ? 1F : 0F, p0[8], "only the outer face is marked lit");
        }

        // The back's first texture column is the model's +x edge; x-facing voxels use the width.
        alpha = new byte[64 * 64];
        // Column 56 on row 8 gives an x range of 3 to 4 and a z range reaching 4.8, that is 4 plus
        // the depth of 0.8 on the back.
        alpha[8 * 64 + 56] = -1;
        b = bounds(emit(SkinPart.HAT, alpha, 0.5F, 0.8F));
        assertEquals(3F, b[0], 1e-5);
        assertEquals(4.8F, b[5], 1e-5);
        alpha = new byte[64 * 64];
        // Column 48 gives a maximum x of 4.5, that is 4 plus the width of 0.5, and a minimum z of
        // -4 at the front edge.
        alpha[8 * 64 + 48] = -1; // +x side, first column is the front edge
        b = bounds(emit(SkinPart.HAT, alpha, 0.5F, 0.8F));
        assertEquals(4.5F, b[3], 1e-5);
        assertEquals(-4F, b[2], 1e-5);

        // Old 64x32 skins have only the hat layer.
        byte[] legacy = new byte[64 * 32];
        // Every pixel is opaque, yet JACKET still comes out empty, so the emptiness comes from the
        // 64x32 layout and not from transparency.
        java.util.Arrays.fill(legacy, (byte) -1);
        assertTrue(SkinVoxels.surface(SkinPart.JACKET, false, legacy).empty());
        assertFalse(SkinVoxels.surface(SkinPart.HAT, false, legacy).empty());
    }
}
