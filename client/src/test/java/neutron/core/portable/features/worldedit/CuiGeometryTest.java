/*
 * Feeds CUI protocol strings into a CuiSelection and reads its shape back through a CuiGeometry
 * built on that same selection, so each message changes what the next outline, grid or marker call
 * emits. Lines arrive through a callback, and a helper turns them into arrays that the test counts
 * and measures.
 */
package neutron.core.portable.features.worldedit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** CUI messages build the selection; its outline spans whole blocks. */
class CuiGeometryTest {
    /**
     * Each segment handed to the callback becomes start x, y, z then end x, y, z, so index i % 3
     * gives the axis.
     */
    private static List<double[]> lines(java.util.function.Consumer<CuiGeometry.Lines> emit) {
        List<double[]> lines = new ArrayList<>();
        emit.accept((x1, y1, z1, x2, y2, z2) -> lines.add(new double[]{x1, y1, z1, x2, y2, z2}));
        return lines;
    }

    @Test
    void cuboidAndPolygonSelections() {
        CuiSelection selection = new CuiSelection();
        CuiGeometry geometry = new CuiGeometry(selection);
        selection.accept("s|cuboid");
        selection.accept("p|0|5|64|-3|1");
        // The "bad" coordinate must not count as a second corner: the outline below is still empty
        // after it.
        selection.accept("p|1|2|bad|0|8");
        assertTrue(selection.hasGeometry(), "one corner is already shown");
        assertTrue(lines(geometry::outline).isEmpty(), "no box before both corners");
        // Corners (5, 64, -3) and (2, 60, 0) span blocks x 2..5, y 60..64 and z -3..0; counting
        // whole blocks puts the far faces at 6, 65 and 1.
        selection.accept("p|1|2|60|0|32");

        // Negative MAX_VALUE is used, not MIN_VALUE, because MIN_VALUE is the smallest positive
        // double.
        double[] low = {Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE};
        double[] high = {-Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
        List<double[]> outline = lines(geometry::outline);
        for (double[] line : outline) {
            for (int i = 0; i < 6; i++) {
                low[i % 3] = Math.min(low[i % 3], line[i]);
                high[i % 3] = Math.max(high[i % 3], line[i]);
            }
        }
        assertEquals(12, outline.size());
        assertEquals(List.of(2.0, 60.0, -3.0, 6.0, 65.0, 1.0),
                List.of(low[0], low[1], low[2], high[0], high[1], high[2]), "corner blocks included");
        // Blocks 4 wide, 5 high and 4 deep have 3, 4 and 3 inner planes, and each plane is drawn
        // as four lines around the box.
        assertEquals(4 * (3 + 4 + 3), lines(geometry::grid).size(), "a line per inner block step");
        assertEquals(12, lines(l -> geometry.marker(1, l)).size());

        selection.accept("s|polygon2d");
        selection.accept("p2|0|0|0|1");
        selection.accept("p2|1|4|0|2");
        selection.accept("p2|2|4|4|3");
        assertFalse(selection.hasGeometry(), "no height range yet");
        selection.accept("mm|10|12");
        // Three corners with a 10..12 height range give 3 posts plus 3 top edges and 3 bottom
        // edges.
        assertEquals(9, lines(geometry::outline).size(), "a post and two edges per corner");
        // In polygon mode, marker 0 draws nothing.
        assertTrue(lines(l -> geometry.marker(0, l)).isEmpty());
    }
}
