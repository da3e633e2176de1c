/*
 * Checks GlyphPacking's shelf placement in a 10x10 area, where place returns a rectangle's
 * top-left Point or null when it fits nowhere, and TextureStore.mipPixels, which sums pixels over
 * the halved levels.
 */
package neutron.core.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.awt.Point;

import org.junit.jupiter.api.Test;

class GlyphPackingTest {
    @Test
    void fillsShelvesLeftToRightAndReportsAFullAtlas() {
        GlyphPacking packing = new GlyphPacking(10, 10);
        assertEquals(new Point(0, 0), packing.place(4, 3));
        assertEquals(new Point(4, 0), packing.place(4, 5));
        // 8 + 4 > 10: a new shelf starts below the tallest of the first (5).
        assertEquals(new Point(0, 5), packing.place(4, 2));
        assertEquals(new Point(4, 5), packing.place(6, 5));
        // 4 + 6 filled the second shelf, and the next would start at row 5 + 5 = 10, so even 1x1
        // fails.
        assertNull(packing.place(1, 1));
        assertNull(new GlyphPacking(10, 10).place(11, 1));
    }

    @Test
    void mipChainCountsEveryHalvedLevel() {
        // Levels 4x2, 2x1 and 1x1 give 8 + 2 + 1.
        assertEquals(8 + 2 + 1, TextureStore.mipPixels(4, 2));
        assertEquals(1, TextureStore.mipPixels(1, 1));
    }
}
