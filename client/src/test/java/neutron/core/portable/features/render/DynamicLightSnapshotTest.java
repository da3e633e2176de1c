package neutron.core.portable.features.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Block light added by a snapshot of moving light sources, and the ranges a change redraws. */
class DynamicLightSnapshotTest {
    /** Sky light 15 and block light 2, packed as the game's combined light. */
    private static final int VANILLA = 15 << 20 | 2 << 4;

    private static DynamicLightSnapshot torch(boolean fancy, double x, int reach) {
        DynamicLightSnapshot.Builder builder = new DynamicLightSnapshot.Builder(fancy);
        builder.source(x, 64.5, 0.5, 14);
        return builder.build(reach);
    }

    @Test
    void lightFallsOffWithDistanceUpToTheReach() {
        DynamicLightSnapshot fast = torch(false, 0.5, 7);
        // Fast counts blocks along the axes: two east and one up leaves 14 - 3 = 11.
        assertEquals(15 << 20 | 11 << 4, fast.light(2, 65, 0, VANILLA));
        // Seven blocks away is still in reach, eight is not; sky light is kept either way.
        assertEquals(15 << 20 | 7 << 4, fast.light(7, 64, 0, VANILLA));
        assertEquals(VANILLA, fast.light(8, 64, 0, VANILLA));
        // A block already brighter than the torch keeps its own light.
        assertEquals(15 << 20 | 15 << 4, fast.light(0, 64, 0, 15 << 20 | 15 << 4));
        // Fancy measures the straight line: (3, 0, 3) from the centre is 4.24 blocks, so 10.
        DynamicLightSnapshot fancy = torch(true, 0.5, 7);
        assertEquals(15 << 20 | 10 << 4, fancy.light(3, 64, 3, VANILLA));
        assertEquals(15 << 20 | 8 << 4, fast.light(3, 64, 3, VANILLA));
        assertSame(DynamicLightSnapshot.EMPTY, new DynamicLightSnapshot.Builder(false).build(7));
    }

    @Test
    void aMovedSourceRedrawsBothItsOldAndNewSurroundings() throws Exception {
        DynamicLightSnapshot before = torch(false, 0.5, 3);
        DynamicLightSnapshot.Builder same = new DynamicLightSnapshot.Builder(false);
        same.source(0.9, 64.1, 0.2, 14);
        // Within the same block Fast sees no change, so nothing is rebuilt.
        assertTrue(same.matches(before, 3));
        assertFalse(same.matches(before, 4));
        DynamicLightSnapshot after = torch(false, 10.5, 3);
        List<String> marked = new ArrayList<>();
        DynamicLightSnapshot.DirtyRange dirty = (minX, minY, minZ, maxX, maxY, maxZ) ->
                marked.add(minX + "," + minY + "," + minZ + ".." + maxX + "," + maxY + "," + maxZ);
        before.dirtyDifferences(after, dirty);
        after.dirtyDifferences(before, dirty);
        // Reach 3 plus one block of margin around each position.
        assertEquals(List.of("-4,60,-4..4,68,4", "6,60,-4..14,68,4"), marked);
        marked.clear();
        before.dirtyDifferences(torch(false, 0.5, 3), dirty);
        assertTrue(marked.isEmpty());
    }
}
