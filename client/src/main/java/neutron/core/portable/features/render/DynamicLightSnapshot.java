/*
 * An immutable set of moving light sources, taken once per rebuild, that answers the block light of
 * a position. A Builder collects sources up to a fixed number and builds the snapshot for a reach;
 * light() is read from render threads without a lock, so a snapshot is never changed once built.
 * dirtyDifferences lists the block ranges lit by one snapshot but not by another, so that only
 * those are redrawn when the snapshot is replaced.
 */
package neutron.core.portable.features.render;

import java.util.ArrayList;
import java.util.List;

/** Dynamic light sources of one rebuild, with the light they add around them. */
public final class DynamicLightSnapshot {
    /** No sources: light() returns every value unchanged. */
    public static final DynamicLightSnapshot EMPTY = new DynamicLightSnapshot(new Source[0], false, 0);

    /** Most sources one snapshot holds; further sources are not collected. */
    static final int CAPACITY = 64;

    private final Source[] sources;
    private final boolean fancy;
    private final int reach;

    private DynamicLightSnapshot(Source[] sources, boolean fancy, int reach) {
        this.sources = sources;
        this.fancy = fancy;
        this.reach = reach;
    }

    public boolean isEmpty() {
        return sources.length == 0;
    }

    /**
     * Combines a packed light value (sky light above bit 20, block light in bits 4 to 7) with the
     * brightest source. A source of level L lights a block at distance d with L - d, and not at all
     * beyond reach. Fast measures d in whole blocks along the axes from the source's block (a
     * torch of 14 two blocks east and one up gives 11); Fancy measures the straight line from the
     * source's exact position to the block centre and rounds it down. The block light only ever
     * rises: a block already brighter than every source keeps its value.
     */
    public int light(int x, int y, int z, int vanilla) {
        int block = (vanilla & 0xff) >> 4;
        int best = block;
        for (Source source : sources) {
            if (source.level <= best) continue;
            double distance;
            if (fancy) {
                double dx = x + 0.5 - source.x;
                double dy = y + 0.5 - source.y;
                double dz = z + 0.5 - source.z;
                distance = Math.floor(Math.sqrt(dx * dx + dy * dy + dz * dz));
            } else {
                distance = Math.abs(x - source.blockX) + Math.abs(y - source.blockY)
                        + Math.abs(z - source.blockZ);
            }
            if (distance > reach) continue;
            int lit = source.level - (int) distance;
            if (lit > best) best = lit;
        }
        return best == block ? vanilla : (vanilla & ~0xf0) | (best << 4);
    }

    /**
     * Marks, through dirty, the cube around every source of this snapshot that other does not hold
     * at the same block with the same level and reach. Calling it both ways covers areas that
     * lost light and areas that gained it.
     */
    public void dirtyDifferences(DynamicLightSnapshot other, DirtyRange dirty) throws ReflectiveOperationException {
        for (Source source : sources) {
            if (other.reach == reach && other.holds(source)) continue;
            // A source lights at most min(level, reach) blocks away, plus one so neighbouring
            // faces that sample this light are redrawn as well.
            int r = Math.min(source.level, reach) + 1;
            dirty.mark(source.blockX - r, source.blockY - r, source.blockZ - r,
                    source.blockX + r, source.blockY + r, source.blockZ + r);
        }
    }

    private boolean holds(Source source) {
        for (Source own : sources) {
            if (own.blockX == source.blockX && own.blockY == source.blockY && own.blockZ == source.blockZ
                    && own.level == source.level) return true;
        }
        return false;
    }

    /** Receives one block range to redraw, corners included. */
    @FunctionalInterface
    public interface DirtyRange {
        void mark(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) throws ReflectiveOperationException;
    }

    /** Collects the sources of one rebuild; not thread-safe. */
    public static final class Builder {
        private final boolean fancy;
        private final List<Source> sources = new ArrayList<>();

        public Builder(boolean fancy) {
            this.fancy = fancy;
        }

        /** Levels of 0 or less, and sources past CAPACITY, are dropped; levels cap at 15. */
        public void source(double x, double y, double z, int level) {
            if (level <= 0 || full()) return;
            sources.add(new Source(x, y, z, Math.min(15, level)));
        }

        public boolean full() {
            return sources.size() >= CAPACITY;
        }

        /**
         * True when building would light exactly what snapshot already lights: same quality, same
         * reach, and the same sources in the same order (Fast compares blocks, Fancy positions to
         * an eighth of a block), so the caller keeps the old snapshot and redraws nothing.
         */
        public boolean matches(DynamicLightSnapshot snapshot, int reach) {
            if (snapshot.sources.length != sources.size()) return false;
            if (sources.isEmpty()) return true;
            if (snapshot.fancy != fancy || snapshot.reach != reach) return false;
            for (int i = 0; i < sources.size(); i++) {
                if (!sources.get(i).same(snapshot.sources[i], fancy)) return false;
            }
            return true;
        }

        /** EMPTY when no source was collected. */
        public DynamicLightSnapshot build(int reach) {
            if (sources.isEmpty()) return EMPTY;
            return new DynamicLightSnapshot(sources.toArray(new Source[0]), fancy, reach);
        }
    }

    private static final class Source {
        final double x;
        final double y;
        final double z;
        final int blockX;
        final int blockY;
        final int blockZ;
        final int level;

        Source(double x, double y, double z, int level) {
            this.x = x;
            this.y = y;
            this.z = z;
            blockX = (int) Math.floor(x);
            blockY = (int) Math.floor(y);
            blockZ = (int) Math.floor(z);
            this.level = level;
        }

        boolean same(Source other, boolean fancy) {
            if (level != other.level) return false;
            if (!fancy) return blockX == other.blockX && blockY == other.blockY && blockZ == other.blockZ;
            return eighth(x) == eighth(other.x) && eighth(y) == eighth(other.y) && eighth(z) == eighth(other.z);
        }

        private static long eighth(double value) {
            return (long) Math.floor(value * 8);
        }
    }
}
