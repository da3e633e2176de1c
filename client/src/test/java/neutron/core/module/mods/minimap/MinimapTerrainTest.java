/*
 * Feeds MinimapTerrain a fake Source in which only chunks (0, -1) and (0, 0) are loaded and the
 * ground climbs one block with each block south. It first checks shade on single columns, then the
 * tiles that update delivers. The second update checks that tiles are redelivered only after dirty
 * marks them.
 */
package neutron.core.module.mods.minimap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Columns are shaded against their northern neighbour, across chunk borders too. */
class MinimapTerrainTest {
    /** Grass (0x7FB238) everywhere, one block higher with every block south. */
    private static final MinimapTerrain.Source SLOPE = new MinimapTerrain.Source() {
        // Only chunk x 0 with z -1 or 0 is loaded, so update can deliver at most two tiles.
        @Override public Object loadedChunk(int x, int z) { return x == 0 && z >= -1 && z <= 0 ? "chunk" : null; }
        @Override public void sample(Object chunk, int x, int z, int[] colors, int[] heights) {
            Arrays.fill(colors, 0x7FB238);
            // i / 16 is the row inside the chunk, so chunk (0, -1) ends at height 63 and chunk (0,
            // 0) starts at 64.
            for (int i = 0; i < 256; i++) heights[i] = 64 + z * 16 + i / 16;
            // Index 17 gets height -1, which shade turns into 0, as checked at index 17 of tile
            // 0,0 below.
            heights[17] = -1;
        }
    };

    @Test
    void shadesBySlopeAndBuildsTheArea() {
        assertEquals(0xFF7FB238, MinimapTerrain.shade(0x7FB238, 70, 69), "higher than the north");
        // Level ground keeps about 86% of each channel (0x7F to 0x6D), and lower ground keeps
        // about 70% (0x7F to 0x59).
        assertEquals(0xFF6D9930, MinimapTerrain.shade(0x7FB238, 70, 70), "level");
        assertEquals(0xFF597D27, MinimapTerrain.shade(0x7FB238, 69, 70), "lower");
        assertEquals(0, MinimapTerrain.shade(0x7FB238, -1, 70), "nothing visible");

        MinimapTerrain terrain = new MinimapTerrain();
        Map<String, int[]> tiles = new HashMap<>();
        // Each delivered array is cloned, so the checks below read the colours as they were at
        // delivery.
        terrain.update(SLOPE, (x, z, argb) -> tiles.put(x + "," + z, argb.clone()), 8, -8, 8, true);
        assertEquals(2, tiles.size(), "only the loaded chunks");
        // Row 0 of chunk (0, 0) lies south of chunk (0, -1)'s last row, so it is higher.
        assertEquals(0xFF7FB238, tiles.get("0,0")[3]);
        assertEquals(0, tiles.get("0,0")[17]);
        assertTrue(terrain.covers(8, -8, 8));
        assertFalse(terrain.covers(8, -8, 20), "wider than what was built");

        tiles.clear();
        terrain.update(SLOPE, (x, z, argb) -> tiles.put(x + "," + z, argb), 8, -8, 8, true);
        assertEquals(0, tiles.size(), "unchanged chunks are not sampled again");
        // Block 3, -3 lies in chunk (0, -1), and chunk (0, 0) is shaded against that chunk's last
        // row, so both tiles come back.
        terrain.dirty(3, -3, 3, -3);
        terrain.update(SLOPE, (x, z, argb) -> tiles.put(x + "," + z, argb), 8, -8, 8, true);
        assertEquals(2, tiles.size(), "the dirty chunk and the one south of it");
    }
}
