/*
 * Finds the blocks around a point where hostile mobs can spawn, for the light overlay. A spot is a
 * block position whose block below is not air and which the game's ground spawn check accepts,
 * with block light at most 7. Its sky light (already lowered by the time of day) tells whether
 * mobs can spawn there now (sky light at most 7) or only once night falls. The scan reads the
 * world through ChunkSource and Chunk, which the game access implements with world coordinates;
 * an unloaded chunk (null) is skipped.
 */
package neutron.core.world;

import java.util.ArrayList;
import java.util.List;

/** Spawnable-spot scan over loaded chunks. */
public final class LightOverlayScan {
    /** The highest light level at which hostile mobs still spawn. */
    public static final int MAX_SPAWN_LIGHT = 7;

    private LightOverlayScan() {}

    /** Chunk at chunk coordinates, or null when it is not loaded. */
    @FunctionalInterface
    public interface ChunkSource {
        Chunk get(int chunkX, int chunkZ);
    }

    /** One loaded chunk; every position is in world coordinates inside this chunk. */
    public interface Chunk {
        /** Height just above the highest non-empty section, at most 255. */
        int highestSurface();

        boolean isAir(int x, int y, int z);

        /** The game's ground spawn placement check for a mob standing at (x, y, z). */
        boolean canSpawn(int x, int y, int z);

        int blockLight(int x, int y, int z);

        /** Sky light lowered by the current darkness; 0 when sky light is not told apart. */
        int skyLight(int x, int y, int z);
    }

    /** When mobs can spawn on a spot. */
    public enum Danger { NOW, NIGHT }

    /** A spawnable block position. */
    public static final class Spot {
        public final int x;
        public final int y;
        public final int z;
        public final Danger danger;

        Spot(int x, int y, int z, Danger danger) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.danger = danger;
        }
    }

    /** Null when block light keeps mobs away, else NOW or (bright sky) NIGHT. */
    public static Danger danger(int blockLight, int skyLight) {
        if (blockLight > MAX_SPAWN_LIGHT) return null;
        return skyLight > MAX_SPAWN_LIGHT ? Danger.NIGHT : Danger.NOW;
    }

    /**
     * Spots within radius blocks horizontally of (x, z) and height blocks above or below y,
     * limited to y 1 and up and each chunk's highest surface.
     */
    public static List<Spot> scan(ChunkSource chunks, int x, int y, int z, int radius, int height) {
        List<Spot> spots = new ArrayList<>();
        for (int chunkX = (x - radius) >> 4; chunkX <= (x + radius) >> 4; chunkX++) {
            for (int chunkZ = (z - radius) >> 4; chunkZ <= (z + radius) >> 4; chunkZ++) {
                Chunk chunk = chunks.get(chunkX, chunkZ);
                if (chunk == null) continue;
                int bottom = Math.max(1, y - height);
                int top = Math.min(chunk.highestSurface(), y + height);
                int minX = Math.max(x - radius, chunkX << 4), maxX = Math.min(x + radius, (chunkX << 4) + 15);
                int minZ = Math.max(z - radius, chunkZ << 4), maxZ = Math.min(z + radius, (chunkZ << 4) + 15);
                for (int bx = minX; bx <= maxX; bx++) {
                    for (int bz = minZ; bz <= maxZ; bz++) {
                        column(chunk, bx, bz, bottom, top, spots);
                    }
                }
            }
        }
        return spots;
    }

    private static void column(Chunk chunk, int x, int z, int bottom, int top, List<Spot> spots) {
        // Walks upward remembering whether the block below was air, so each block is read once.
        boolean belowAir = chunk.isAir(x, bottom - 1, z);
        for (int y = bottom; y <= top; y++) {
            boolean air = chunk.isAir(x, y, z);
            if (!belowAir && chunk.canSpawn(x, y, z)) {
                Danger danger = danger(chunk.blockLight(x, y, z), chunk.skyLight(x, y, z));
                if (danger != null) spots.add(new Spot(x, y, z, danger));
            }
            belowAir = air;
        }
    }
}
