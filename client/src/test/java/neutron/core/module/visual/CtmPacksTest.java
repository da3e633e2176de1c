/*
 * Loads the connected-texture pack from the test resources, as a folder and as a zip, and asks
 * CtmPacks which tile replaces a sprite. It checks a face, its neighbour bits and the x, y, z of
 * the block. It also checks that CtmSpriteIndex finds the sprite a quad's texture coordinates fall
 * in, and that it remaps those coordinates into another sprite.
 */
package neutron.core.module.visual;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Connected-texture rules read from the small pack in the test resources. */
class CtmPacksTest {
    private static final String GLASS = "minecraft:blocks/glass";
    /**
     * A tile's name is this prefix followed by its index in the rule.
     */
    private static final String TILES = "minecraft:../mcpatcher/ctm/glass/";

    private static CtmPacks pack() throws Exception {
        CtmPacks packs = new CtmPacks(null, null);
        packs.read(new File(CtmPacksTest.class.getResource("ctmpack").toURI()));
        return packs;
    }

    @Test
    void horizontalGlassPicksTheTileByItsSideNeighbours() throws Exception {
        CtmPacks packs = pack();
        assertTrue(packs.hasRules());
        // faces=sides: the north side matches, the top does not.
        assertTrue(packs.matches("minecraft:glass", GLASS, 2));
        assertFalse(packs.matches("minecraft:glass", GLASS, 1));
        // With the horizontal method, tiles follow the side neighbours: RIGHT alone gives tile 0,
        // LEFT and RIGHT give 1, LEFT with UP gives 2, and no neighbours give 3.
        assertEquals(TILES + "0", packs.tile("minecraft:glass", GLASS, 3, CtmPacks.RIGHT, 0, 64, 0));
        assertEquals(TILES + "1", packs.tile("minecraft:glass", GLASS, 3, CtmPacks.LEFT | CtmPacks.RIGHT, 0, 64, 0));
        assertEquals(TILES + "2", packs.tile("minecraft:glass", GLASS, 3, CtmPacks.LEFT | CtmPacks.UP, 0, 64, 0));
        assertEquals(TILES + "3", packs.tile("minecraft:glass", GLASS, 3, 0, 0, 64, 0));
        assertTrue(packs.tiles().contains(TILES + "3"));
    }

    @Test
    void blockRulesHeightsAndShortRulesDecideWhatMatches() throws Exception {
        CtmPacks packs = pack();
        String sides = "minecraft:blocks/sandstone_normal";
        String top = "minecraft:../mcpatcher/ctm/sandstone/0";
        // block_sandstone matches any sprite of that block, only below maxHeight, only when
        // sandstone is above.
        assertEquals(top, packs.tile("minecraft:sandstone", sides, 4, CtmPacks.UP, 0, 100, 0));
        // The height check uses y: 100 still matches and 101 does not, so maxHeight 100 is
        // inclusive.
        assertNull(packs.tile("minecraft:sandstone", sides, 4, CtmPacks.UP, 0, 101, 0));
        // With only a DOWN neighbour, no sandstone is above, so there is no tile.
        assertNull(packs.tile("minecraft:sandstone", sides, 4, CtmPacks.DOWN, 0, 60, 0));
        assertFalse(packs.matches("minecraft:glass", sides, 4));
        // The ctm rule for stone names one tile of the 47 it needs, so it was skipped.
        assertFalse(packs.matches("minecraft:stone", "minecraft:blocks/stone", 2));
        // Clearing drops every rule that was read.
        packs.clear();
        assertFalse(packs.hasRules());
    }

    @Test
    void aZippedPackGivesTheSameRules(@TempDir Path temp) throws Exception {
        Path folder = Path.of(CtmPacksTest.class.getResource("ctmpack").toURI());
        Path zip = temp.resolve("ctmpack.zip");
        List<Path> files;
        try (Stream<Path> walk = Files.walk(folder)) {
            files = walk.filter(Files::isRegularFile).collect(Collectors.toList());
        }
        try (OutputStream out = Files.newOutputStream(zip); ZipOutputStream entries = new ZipOutputStream(out)) {
            for (Path file : files) {
                // Entry names are made relative to the pack folder and use forward slashes, so the
                // zip holds the same layout on every platform.
                entries.putNextEntry(new ZipEntry(folder.relativize(file).toString().replace(File.separatorChar, '/')));
                entries.write(Files.readAllBytes(file));
                entries.closeEntry();
            }
        }
        CtmPacks packs = new CtmPacks(null, null);
        packs.read(zip.toFile());
        assertEquals(TILES + "1", packs.tile("minecraft:glass", GLASS, 5, CtmPacks.LEFT | CtmPacks.RIGHT, 0, 64, 0));
        // Both reads must yield the same tile set, not just the one tile checked above.
        assertEquals(pack().tiles(), packs.tiles());
    }

    @Test
    void aReplacedQuadShowsTheTileAtTheSamePlaceInItsSprite() {
        // The four floats are read here as the minimum and maximum u, then the minimum and maximum
        // v: glass covers u 0.25 to 0.5 and v 0 to 0.25.
        CtmSpriteIndex.Sprite glass = new CtmSpriteIndex.Sprite(GLASS, 0.25f, 0.5f, 0f, 0.25f);
        CtmSpriteIndex.Sprite tile = new CtmSpriteIndex.Sprite(TILES + "1", 0.5f, 0.75f, 0.5f, 0.75f);
        CtmSpriteIndex index = new CtmSpriteIndex(Arrays.asList(glass, tile));
        // Four vertices of seven ints, u and v at offsets 4 and 5, covering the glass sprite.
        float[][] uv = { { 0.25f, 0f }, { 0.25f, 0.25f }, { 0.5f, 0.25f }, { 0.5f, 0f } };
        int[] data = new int[28];
        for (int i = 0; i < 4; i++) {
            data[i * 7 + 4] = Float.floatToRawIntBits(uv[i][0]);
            data[i * 7 + 5] = Float.floatToRawIntBits(uv[i][1]);
        }
        // The quad's coordinates all lie inside the glass rectangle, so glass is reported as its
        // source.
        assertSame(glass, index.source(data));
        assertSame(tile, index.named(TILES + "1"));
        // remap moves each coordinate to the same relative place in the tile. Vertex 2 at (0.5,
        // 0.25) is at the far corner of glass, so it maps to u = 0.5 + 1 * 0.25 = 0.75 and v =
        // 0.75, while vertex 0 maps to u 0.5.
        int[] moved = glass.remap(data, tile);
        assertEquals(0.5f, Float.intBitsToFloat(moved[4]));
        assertEquals(0.75f, Float.intBitsToFloat(moved[2 * 7 + 4]));
        assertEquals(0.75f, Float.intBitsToFloat(moved[2 * 7 + 5]));
        // After remapping, the quad falls inside the tile's rectangle.
        assertSame(tile, index.source(moved));
    }
}
