/*
 * Turns a CuiSelection into line segments in world coordinates: the selection's outline (the box
 * spanned by both cuboid corners, whole blocks included, or the polygon's walls), a grid on the
 * cuboid's faces at every block, and a small box around each cuboid corner block. Segments go to a
 * Lines callback, so the caller decides how to draw them.
 */
package neutron.core.portable.features.worldedit;

import java.util.List;

/** Line geometry of a WorldEdit selection. */
public final class CuiGeometry {
    /** Faces with more grid lines than this along one axis get none, to keep huge boxes cheap. */
    static final int MAX_GRID_LINES = 256;
    /** Corner marker boxes sit this far outside their block, so they do not fight with it. */
    static final double MARKER_INSET = 0.01;

    /** Receives one segment from (x1, y1, z1) to (x2, y2, z2). */
    @FunctionalInterface
    public interface Lines {
        void line(double x1, double y1, double z1, double x2, double y2, double z2);
    }

    private final CuiSelection selection;

    public CuiGeometry(CuiSelection selection) {
        this.selection = selection;
    }

    /** Min corner and exclusive max corner of the cuboid, or null unless both corners are set. */
    private double[] bounds() {
        int[] a = selection.corner(0), b = selection.corner(1);
        if (!CuiSelection.CUBOID.equals(selection.shape()) || a == null || b == null) return null;
        return new double[]{Math.min(a[0], b[0]), Math.min(a[1], b[1]), Math.min(a[2], b[2]),
                Math.max(a[0], b[0]) + 1, Math.max(a[1], b[1]) + 1, Math.max(a[2], b[2]) + 1};
    }

    public void outline(Lines lines) {
        double[] box = bounds();
        if (box != null) {
            box(lines, box[0], box[1], box[2], box[3], box[4], box[5]);
            return;
        }
        List<int[]> points = selection.polygon();
        if (!CuiSelection.POLYGON.equals(selection.shape()) || points.isEmpty()
                || selection.minY() == null) return;
        double bottom = Math.min(selection.minY(), selection.maxY());
        double top = Math.max(selection.minY(), selection.maxY()) + 1;
        for (int i = 0; i < points.size(); i++) {
            int[] p = points.get(i), q = points.get((i + 1) % points.size());
            double px = p[0] + 0.5, pz = p[1] + 0.5, qx = q[0] + 0.5, qz = q[1] + 0.5;
            lines.line(px, bottom, pz, px, top, pz);
            lines.line(px, bottom, pz, qx, bottom, qz);
            lines.line(px, top, pz, qx, top, qz);
        }
    }

    /** Lines at every whole block across each face of the cuboid. */
    public void grid(Lines lines) {
        double[] b = bounds();
        if (b == null) return;
        double x1 = b[0], y1 = b[1], z1 = b[2], x2 = b[3], y2 = b[4], z2 = b[5];
        if (x2 - x1 <= MAX_GRID_LINES) {
            for (double x = x1 + 1; x < x2; x++) {
                lines.line(x, y1, z1, x, y2, z1);
                lines.line(x, y1, z2, x, y2, z2);
                lines.line(x, y1, z1, x, y1, z2);
                lines.line(x, y2, z1, x, y2, z2);
            }
        }
        if (y2 - y1 <= MAX_GRID_LINES) {
            for (double y = y1 + 1; y < y2; y++) {
                lines.line(x1, y, z1, x2, y, z1);
                lines.line(x1, y, z2, x2, y, z2);
                lines.line(x1, y, z1, x1, y, z2);
                lines.line(x2, y, z1, x2, y, z2);
            }
        }
        if (z2 - z1 <= MAX_GRID_LINES) {
            for (double z = z1 + 1; z < z2; z++) {
                lines.line(x1, y1, z, x2, y1, z);
                lines.line(x1, y2, z, x2, y2, z);
                lines.line(x1, y1, z, x1, y2, z);
                lines.line(x2, y1, z, x2, y2, z);
            }
        }
    }

    /** A box just around cuboid corner index (0 or 1), when it is set. */
    public void marker(int index, Lines lines) {
        if (!CuiSelection.CUBOID.equals(selection.shape())) return;
        int[] c = selection.corner(index);
        if (c == null) return;
        box(lines, c[0] - MARKER_INSET, c[1] - MARKER_INSET, c[2] - MARKER_INSET,
                c[0] + 1 + MARKER_INSET, c[1] + 1 + MARKER_INSET, c[2] + 1 + MARKER_INSET);
    }

    /** The twelve edges of a box. */
    private static void box(Lines l, double x1, double y1, double z1, double x2, double y2, double z2) {
        l.line(x1, y1, z1, x2, y1, z1);
        l.line(x1, y2, z1, x2, y2, z1);
        l.line(x1, y1, z2, x2, y1, z2);
        l.line(x1, y2, z2, x2, y2, z2);
        l.line(x1, y1, z1, x1, y2, z1);
        l.line(x2, y1, z1, x2, y2, z1);
        l.line(x1, y1, z2, x1, y2, z2);
        l.line(x2, y1, z2, x2, y2, z2);
        l.line(x1, y1, z1, x1, y1, z2);
        l.line(x2, y1, z1, x2, y1, z2);
        l.line(x1, y2, z1, x1, y2, z2);
        l.line(x2, y2, z1, x2, y2, z2);
    }
}
