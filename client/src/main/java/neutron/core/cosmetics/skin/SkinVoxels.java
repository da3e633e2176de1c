/*
 * Turns a skin's outer layer into voxel geometry for 3D Skins. Each opaque pixel of a part's
 * outer-layer texture becomes a small box standing on the matching face of the part's body box,
 * one pixel wide and as thick as the caller asks. Positions are model pixels relative to the
 * part's pivot, laid out like the game's own model boxes (y grows downward, the front faces -z),
 * so the caller only scales them by the model scale. Hidden faces (the one against the body and
 * sides touching an opaque neighbour) are left out.
 */
package neutron.core.cosmetics.skin;

import java.util.ArrayList;
import java.util.List;

/** Voxel surfaces of the outer skin layers. */
public final class SkinVoxels {
    /** Texture inset in pixels, so nearest sampling never reaches a neighbouring pixel. */
    private static final float INSET = 0.1F;
    /** Directions: 0 +X, 1 -X, 2 +Y, 3 -Y, 4 +Z, 5 -Z. */
    private static final int[][] AXES = { {1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1} };

    /** Receives the quads' vertices, four per quad, counter-clockwise seen from outside. */
    public interface Sink {
        /**
         * Position in model pixels, unit normal, texture coordinates in 0..1 of the skin, a flat
         * shade for unlit drawing (0xRRGGBB) and whether the face points away from the body.
         */
        void vertex(float x, float y, float z, float nx, float ny, float nz, float u, float v, int rgb, boolean lit);
    }

    /** The voxels of one part; emit() produces their geometry for given thicknesses. */
    public static final class Surface {
        private final List<int[]> voxels;
        private final int textureHeight;

        private Surface(List<int[]> voxels, int textureHeight) {
            this.voxels = voxels;
            this.textureHeight = textureHeight;
        }

        /** True when the part has no opaque outer pixel. */
        public boolean empty() {
            return voxels.isEmpty();
        }

        /**
         * Emits every voxel: width is the thickness (in pixels) of voxels on faces whose normal
         * runs along x, depth that of all others.
         */
        public void emit(float width, float depth, Sink sink) {
            for (int[] voxel : voxels) {
                // voxel: cell corner x, y, z; in-plane axes u, v; outward axis; texture pixel; hidden sides.
                int outward = voxel[5];
                float thickness = AXES[outward][0] != 0 ? width : depth;
                float[] min = new float[3];
                float[] max = new float[3];
                for (int axis = 0; axis < 3; axis++) {
                    float from = voxel[axis];
                    float to = from + AXES[voxel[3]][axis] + AXES[voxel[4]][axis] + AXES[outward][axis] * thickness;
                    min[axis] = Math.min(from, to);
                    max[axis] = Math.max(from, to);
                }
                float u0 = (voxel[6] + INSET) / 64F;
                float u1 = (voxel[6] + 1 - INSET) / 64F;
                float v0 = (voxel[7] + INSET) / textureHeight;
                float v1 = (voxel[7] + 1 - INSET) / textureHeight;
                int hidden = voxel[8];
                for (int direction = 0; direction < 6; direction++) {
                    if ((hidden & (1 << direction)) != 0) continue;
                    face(direction, min, max, u0, u1, v0, v1, direction == outward, sink);
                }
            }
        }
    }

    private SkinVoxels() {}

    /**
     * The voxel surface of a part from the skin's alpha (row-major, 64 wide, 32 or 64 rows). A
     * 64x32 skin has only the hat layer, so every other part is empty there; slim changes the
     * sleeves to three pixels wide.
     */
    public static Surface surface(SkinPart part, boolean slim, byte[] alpha) {
        int height = alpha.length / 64;
        List<int[]> voxels = new ArrayList<>();
        int[] box = box(part, slim);
        if (height == 64 || part == SkinPart.HAT) {
            for (int[] face : faces(box)) addFace(face, alpha, height, voxels);
        }
        return new Surface(voxels, height);
    }

    /** {texture u, texture v, origin x, y, z, size w, h, d} of the part's outer box. */
    static int[] box(SkinPart part, boolean slim) {
        int arm = slim ? 3 : 4;
        switch (part) {
            case HAT: return new int[] { 32, 0, -4, -8, -4, 8, 8, 8 };
            case JACKET: return new int[] { 16, 32, -4, 0, -2, 8, 12, 4 };
            case LEFT_SLEEVE: return new int[] { 48, 48, -1, -2, -2, arm, 12, 4 };
            case RIGHT_SLEEVE: return new int[] { 40, 32, slim ? -2 : -3, -2, -2, arm, 12, 4 };
            case LEFT_PANTS: return new int[] { 0, 48, -2, 0, -2, 4, 12, 4 };
            default: return new int[] { 0, 32, -2, 0, -2, 4, 12, 4 };
        }
    }

    /**
     * The six faces of a box as the game textures them: {texture u, texture v, columns, rows,
     * corner x, y, z, column axis, row axis, outward axis}, axes as indexes into AXES.
     */
    private static int[][] faces(int[] b) {
        int u = b[0], v = b[1], x = b[2], y = b[3], z = b[4], w = b[5], h = b[6], d = b[7];
        return new int[][] {
                { u + d + w, v + d, d, h, x + w, y, z, 4, 2, 0 },
                { u, v + d, d, h, x, y, z + d, 5, 2, 1 },
                { u + d, v, w, d, x, y, z + d, 0, 5, 3 },
                { u + d + w, v, w, d, x, y + h, z + d, 0, 5, 2 },
                { u + d, v + d, w, h, x, y, z, 0, 2, 5 },
                { u + d + w + d, v + d, w, h, x + w, y, z + d, 1, 2, 4 },
        };
    }

    private static void addFace(int[] f, byte[] alpha, int height, List<int[]> voxels) {
        int columns = f[2], rows = f[3];
        for (int row = 0; row < rows; row++) {
            for (int column = 0; column < columns; column++) {
                int tu = f[0] + column;
                int tv = f[1] + row;
                if (!opaque(alpha, height, tu, tv)) continue;
                int[] corner = new int[3];
                for (int axis = 0; axis < 3; axis++) {
                    corner[axis] = f[4 + axis] + AXES[f[7]][axis] * column + AXES[f[8]][axis] * row;
                }
                // Sides hidden by an opaque neighbour in the same face, and the face against the body.
                int hidden = 1 << opposite(f[9]);
                if (column > 0 && opaque(alpha, height, tu - 1, tv)) hidden |= 1 << opposite(f[7]);
                if (column < columns - 1 && opaque(alpha, height, tu + 1, tv)) hidden |= 1 << f[7];
                if (row > 0 && opaque(alpha, height, tu, tv - 1)) hidden |= 1 << opposite(f[8]);
                if (row < rows - 1 && opaque(alpha, height, tu, tv + 1)) hidden |= 1 << f[8];
                voxels.add(new int[] { corner[0], corner[1], corner[2], f[7], f[8], f[9], tu, tv, hidden });
            }
        }
    }

    private static boolean opaque(byte[] alpha, int height, int u, int v) {
        return u >= 0 && u < 64 && v >= 0 && v < height && alpha[v * 64 + u] != 0;
    }

    private static int opposite(int direction) {
        return direction ^ 1;
    }

    /** One box face in direction, corners counter-clockwise seen from outside. */
    private static void face(int direction, float[] min, float[] max, float u0, float u1, float v0, float v1,
                             boolean outward, Sink sink) {
        float[][] corners;
        float x0 = min[0], y0 = min[1], z0 = min[2], x1 = max[0], y1 = max[1], z1 = max[2];
        switch (direction) {
            case 0: corners = new float[][] { {x1, y0, z0}, {x1, y1, z0}, {x1, y1, z1}, {x1, y0, z1} }; break;
            case 1: corners = new float[][] { {x0, y0, z0}, {x0, y0, z1}, {x0, y1, z1}, {x0, y1, z0} }; break;
            case 2: corners = new float[][] { {x0, y1, z0}, {x0, y1, z1}, {x1, y1, z1}, {x1, y1, z0} }; break;
            case 3: corners = new float[][] { {x0, y0, z0}, {x1, y0, z0}, {x1, y0, z1}, {x0, y0, z1} }; break;
            case 4: corners = new float[][] { {x0, y0, z1}, {x1, y0, z1}, {x1, y1, z1}, {x0, y1, z1} }; break;
            default: corners = new float[][] { {x0, y0, z0}, {x0, y1, z0}, {x1, y1, z0}, {x1, y0, z0} }; break;
        }
        // Game models are lit from above: top full, sides darker, bottom darkest (y grows down).
        int shade = direction == 3 ? 0xFFFFFF : direction == 2 ? 0x808080 : direction < 2 ? 0x999999 : 0xCCCCCC;
        float[][] uv = { {u0, v0}, {u1, v0}, {u1, v1}, {u0, v1} };
        int[] n = AXES[direction];
        for (int i = 0; i < 4; i++) {
            sink.vertex(corners[i][0], corners[i][1], corners[i][2], n[0], n[1], n[2], uv[i][0], uv[i][1], shade, outward);
        }
    }
}
