/*
 * Stand-in for the game: the world of Minecraft 1.8.9, here a small flat world: four layers of
 * ground (y 0 to 3) from -RADIUS to RADIUS on x and z, and a few stone pillars, all plains.
 */
package net.minecraft.world;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.scoreboard.Scoreboard;
import net.minecraft.util.BlockPos;
import net.minecraft.world.biome.BiomeGenBase;

public abstract class World {
    /** Half the width of the ground, in blocks. */
    public static final int RADIUS = 32;
    /** The y of the top ground layer; players stand at GROUND + 1. */
    public static final int GROUND = 3;

    public final List<Entity> loadedEntityList = new ArrayList<>();
    public final List<EntityPlayer> playerEntities = new ArrayList<>();
    /** Solid blocks above the ground, packed by key(). */
    private final Set<Long> pillars = new HashSet<>();
    private long worldTime;
    /** The time of day in ticks (0 sunrise, 6000 noon, 24000 a full day), as the server sets it. */
    private long worldDayTime = 1000;
    private final Scoreboard worldScoreboard = new Scoreboard();

    protected World() {
        for (int i = 0; i < 4; i++) {
            int x = i % 2 == 0 ? 6 : -6;
            int z = i < 2 ? 6 : -6;
            for (int y = GROUND + 1; y <= GROUND + 3; y++) pillars.add(key(x, y, z));
        }
    }

    private static long key(int x, int y, int z) {
        return ((long) (x & 0xFFFFF) << 40) | ((long) (y & 0xFFFFF) << 20) | (z & 0xFFFFF);
    }

    public boolean isAirBlock(BlockPos pos) {
        int x = pos.getX(), y = pos.getY(), z = pos.getZ();
        boolean ground = y >= 0 && y <= GROUND && Math.abs(x) <= RADIUS && Math.abs(z) <= RADIUS;
        return !ground && !pillars.contains(key(x, y, z));
    }

    /** Positions of the pillar blocks, for drawing. */
    public List<BlockPos> pillarBlocks() {
        List<BlockPos> out = new ArrayList<>();
        for (long k : pillars) {
            out.add(new BlockPos((int) (k << 4 >> 44), (int) (k << 24 >> 44), (int) (k << 44 >> 44)));
        }
        return out;
    }

    public BiomeGenBase getBiomeGenForCoords(BlockPos pos) {
        return BiomeGenBase.plains;
    }

    public long getTotalWorldTime() { return worldTime; }

    public long getWorldTime() { return worldDayTime; }

    public void setWorldTime(long time) { this.worldDayTime = time; }

    public Scoreboard getScoreboard() { return worldScoreboard; }

    public boolean spawnEntityInWorld(Entity entity) {
        loadedEntityList.add(entity);
        if (entity instanceof EntityPlayer) playerEntities.add((EntityPlayer) entity);
        return true;
    }

    public List<Entity> getLoadedEntityList() { return loadedEntityList; }

    public void removeEntity(Entity entity) {
        entity.setDead();
        loadedEntityList.remove(entity);
        playerEntities.remove(entity);
    }

    /** One game tick: time runs on and every entity updates; dead entities leave the world. */
    public void updateEntities() {
        worldTime++;
        worldDayTime++;
        for (Entity entity : new ArrayList<>(loadedEntityList)) {
            entity.ticksExisted++;
            entity.onUpdate();
            if (entity.isDead) {
                loadedEntityList.remove(entity);
                playerEntities.remove(entity);
            }
        }
    }
}
