/*
 * Keeps the minimap's terrain: the map colour and height of every column of the chunks around the
 * player, written tile by tile into the wrapped tile texture. update samples chunks that are new,
 * dirty or (when the game reports no block changes) due for a periodic refresh, within a per-call
 * budget so one tick never walks the whole area. A column is shaded like the game's maps: brighter
 * when higher than the column north of it, darker when lower; columns with nothing visible stay
 * transparent. When a chunk is sampled, the chunk south of it is rewritten too, since its top row
 * is shaded against this one. covers tells whether the area last asked for is fully built around
 * a point, so the map never shows tiles for another spot.
 */
package neutron.core.module.mods.minimap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Sampled, shaded minimap chunk tiles around the player. */
public final class MinimapTerrain {
    /** The tile texture spans 512 blocks, so at most 32 chunks per side fit without overlap. */
    static final int MAX_CHUNKS = 32;
    /** Chunks sampled at most per update call. */
    static final int BUDGET = 24;
    /** Updates after which a chunk is sampled again when no block changes are reported. */
    static final int REFRESH_UPDATES = 100;
    /** Brightness of a column higher than, level with, and lower than its northern neighbour. */
    static final int HIGHER = 255, LEVEL = 220, LOWER = 180;

    /** The world as seen by the minimap. */
    public interface Source {
        /** The loaded chunk at chunk coordinates, or null. */
        Object loadedChunk(int x, int z);

        /**
         * Fills colors (RGB) and heights for the 16 by 16 columns of chunk (x, z), row-major
         * along z; a column with nothing visible gets height -1.
         */
        void sample(Object chunk, int x, int z, int[] colors, int[] heights);
    }

    /** Receives one finished 16 by 16 ARGB tile for chunk (x, z). */
    @FunctionalInterface
    public interface Tiles {
        void tile(int x, int z, int[] argb);
    }

    private static final class Tile {
        final int[] colors = new int[256];
        final int[] heights = new int[256];
        int sampledAt;
        boolean dirty;
    }

    private final Map<Long, Tile> tiles = new HashMap<>();
    private final Set<Long> dirty = new HashSet<>();
    private int updates;
    /** Block bounds the last update asked for and fully built, or none yet. */
    private boolean built;
    private int minX, minZ, maxX, maxZ;

    /**
     * Builds the chunks covering extent blocks around (x, z). Tiles that fall outside the area
     * are dropped, because the wrapped texture may reuse their texels.
     */
    public void update(Source source, Tiles sink, double x, double z, double extent,
            boolean receivesDirtyEvents) {
        updates++;
        int fromX = floor(x - extent) >> 4, toX = floor(x + extent) >> 4;
        int fromZ = floor(z - extent) >> 4, toZ = floor(z + extent) >> 4;
        toX = Math.min(toX, fromX + MAX_CHUNKS - 1);
        toZ = Math.min(toZ, fromZ + MAX_CHUNKS - 1);
        final int fx = fromX, tx = toX, fz = fromZ, tz = toZ;
        tiles.keySet().removeIf(key -> {
            int cx = (int) (key >> 32), cz = (int) (long) key;
            return cx < fx || cx > tx || cz < fz || cz > tz;
        });
        int budget = BUDGET;
        boolean complete = true;
        List<int[]> order = nearestFirst(fromX, toX, fromZ, toZ, floor(x) >> 4, floor(z) >> 4);
        for (int[] chunk : order) {
            long key = key(chunk[0], chunk[1]);
            Tile tile = tiles.get(key);
            boolean due = tile == null || dirty.contains(key)
                    || !receivesDirtyEvents && updates - tile.sampledAt >= REFRESH_UPDATES;
            if (!due) continue;
            if (budget <= 0) {
                if (tile == null) complete = false;
                continue;
            }
            Object loaded = source.loadedChunk(chunk[0], chunk[1]);
            if (loaded == null) continue;
            budget--;
            if (tile == null) tile = new Tile();
            java.util.Arrays.fill(tile.colors, 0);
            source.sample(loaded, chunk[0], chunk[1], tile.colors, tile.heights);
            tile.sampledAt = updates;
            tiles.put(key, tile);
            dirty.remove(key);
            write(sink, chunk[0], chunk[1]);
            if (tiles.containsKey(key(chunk[0], chunk[1] + 1))) write(sink, chunk[0], chunk[1] + 1);
        }
        dirty.removeIf(key -> !tiles.containsKey(key));
        built = complete;
        minX = fromX << 4;
        minZ = fromZ << 4;
        maxX = (toX + 1) << 4;
        maxZ = (toZ + 1) << 4;
    }

    /** Chunks in the area, closest to the player's chunk first, so the centre fills in first. */
    private static List<int[]> nearestFirst(int fromX, int toX, int fromZ, int toZ, int cx, int cz) {
        List<int[]> order = new ArrayList<>();
        for (int x = fromX; x <= toX; x++) for (int z = fromZ; z <= toZ; z++) order.add(new int[]{x, z});
        order.sort((a, b) -> Integer.compare(
                Math.max(Math.abs(a[0] - cx), Math.abs(a[1] - cz)),
                Math.max(Math.abs(b[0] - cx), Math.abs(b[1] - cz))));
        return order;
    }

    private void write(Tiles sink, int chunkX, int chunkZ) {
        Tile tile = tiles.get(key(chunkX, chunkZ));
        Tile north = tiles.get(key(chunkX, chunkZ - 1));
        int[] argb = new int[256];
        for (int dz = 0; dz < 16; dz++) {
            for (int dx = 0; dx < 16; dx++) {
                int i = dz * 16 + dx;
                int above = dz > 0 ? tile.heights[i - 16]
                        : north != null ? north.heights[240 + dx] : tile.heights[i];
                argb[i] = shade(tile.colors[i], tile.heights[i], above);
            }
        }
        sink.tile(chunkX, chunkZ, argb);
    }

    /**
     * The opaque, shaded colour of a column: full brightness when higher than the column to its
     * north, 220/255 when level (or the north one is empty), 180/255 when lower; transparent when
     * the column has nothing visible (height below 0).
     */
    static int shade(int rgb, int height, int northHeight) {
        if (height < 0) return 0;
        int brightness = northHeight < 0 || height == northHeight ? LEVEL
                : height > northHeight ? HIGHER : LOWER;
        int r = (rgb >> 16 & 0xFF) * brightness / 255;
        int g = (rgb >> 8 & 0xFF) * brightness / 255;
        int b = (rgb & 0xFF) * brightness / 255;
        return 0xFF000000 | r << 16 | g << 8 | b;
    }

    /** Marks the chunks touching the block range (inclusive) for sampling again. */
    public void dirty(int startX, int startZ, int endX, int endZ) {
        for (int x = Math.min(startX, endX) >> 4; x <= Math.max(startX, endX) >> 4; x++) {
            for (int z = Math.min(startZ, endZ) >> 4; z <= Math.max(startZ, endZ) >> 4; z++) {
                long key = key(x, z);
                if (tiles.containsKey(key)) dirty.add(key);
            }
        }
    }

    public void clear() {
        tiles.clear();
        dirty.clear();
        built = false;
        updates = 0;
    }

    /** True when the last update built every chunk it asked for and its area holds extent around (x, z). */
    public boolean covers(double x, double z, double extent) {
        return built && x - extent >= minX && x + extent <= maxX
                && z - extent >= minZ && z + extent <= maxZ;
    }

    private static int floor(double value) {
        return (int) Math.floor(value);
    }

    private static long key(int x, int z) {
        return (long) x << 32 | (z & 0xFFFFFFFFL);
    }
}
