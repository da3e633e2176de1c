/*
 * Stand-in for the game: the world of Minecraft 1.8.9, here a small flat world: four layers of
 * ground (y 0 to 3) from -RADIUS to RADIUS on x and z, a few stone pillars, a glass wall and a
 * little water, all plains.
 */
package net.minecraft.world;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.block.Block;
import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.Entity;
import net.minecraft.init.Blocks;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.MovingObjectPosition;
import net.minecraft.util.Vec3;
import net.minecraft.world.border.WorldBorder;
import net.minecraft.world.chunk.Chunk;
import net.minecraft.world.chunk.EmptyChunk;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.scoreboard.Scoreboard;
import net.minecraft.util.BlockPos;
import net.minecraft.world.biome.BiomeGenBase;

public abstract class World implements IBlockAccess {
    /** Half the width of the ground, in blocks. */
    public static final int RADIUS = 32;
    /** The y of the top ground layer; players stand at GROUND + 1. */
    public static final int GROUND = 3;

    public final List<Entity> loadedEntityList = new ArrayList<>();
    public final List<EntityPlayer> playerEntities = new ArrayList<>();
    /** Solid blocks above the ground, packed by key(). */
    private final Set<Long> pillars = new HashSet<>();
    /** The blocks above the ground that are not stone: a glass wall and water, behind the start. */
    private final java.util.Map<Long, net.minecraft.block.Block> kinds = new java.util.HashMap<>();
    /** Blocks set since (setblock: water, a portal, air, ...), over the ground and the pillars. */
    private final java.util.Map<Long, Block> placed = new java.util.HashMap<>();
    private long worldTime;
    /** The time of day in ticks (0 sunrise, 6000 noon, 24000 a full day), as the server sets it. */
    private long worldDayTime = 1000;
    private final Scoreboard worldScoreboard = new Scoreboard();
    /** The dimension: the overworld unless the dimension command moves the world elsewhere. */
    public WorldProvider provider = new WorldProviderSurface();
    private final net.minecraft.world.biome.WorldChunkManager chunkManager = new net.minecraft.world.biome.WorldChunkManager();
    /** Whether it rains and thunders, as the server says; the strengths fade toward it each tick. */
    private boolean raining;
    private boolean thundering;
    private float prevRainingStrength;
    private float rainingStrength;
    private float prevThunderingStrength;
    private float thunderingStrength;
    private final WorldBorder worldBorder = new WorldBorder();
    private final java.util.Map<Long, Chunk> chunks = new java.util.HashMap<>();
    /** Those told of block changes (the world renderer). */
    protected final List<IWorldAccess> worldAccesses = new ArrayList<>();

    protected World() {
        for (int i = 0; i < 4; i++) {
            int x = i % 2 == 0 ? 6 : -6;
            int z = i < 2 ? 6 : -6;
            for (int y = GROUND + 1; y <= GROUND + 3; y++) pillars.add(key(x, y, z));
        }
        for (int x = -2; x <= 4; x++) {
            for (int y = GROUND + 1; y <= GROUND + (x > 2 ? 1 : 2); y++) {
                pillars.add(key(x, y, -6));
                kinds.put(key(x, y, -6), x > 2 ? Blocks.water : Blocks.glass);
            }
        }
    }

    private static long key(int x, int y, int z) {
        return ((long) (x & 0xFFFFF) << 40) | ((long) (y & 0xFFFFF) << 20) | (z & 0xFFFFF);
    }

    public boolean isAirBlock(BlockPos pos) {
        int x = pos.getX(), y = pos.getY(), z = pos.getZ();
        if (placed.containsKey(key(x, y, z))) return placed.get(key(x, y, z)) == Blocks.air;
        boolean ground = y >= 0 && y <= GROUND && Math.abs(x) <= RADIUS && Math.abs(z) <= RADIUS;
        return !ground && !pillars.contains(key(x, y, z));
    }

    /** Grass on top of the ground, dirt below it, stone pillars, glass and water, air elsewhere. */
    @Override
    public IBlockState getBlockState(BlockPos pos) {
        Block set = placed.get(key(pos.getX(), pos.getY(), pos.getZ()));
        if (set != null) return set.getDefaultState();
        if (isAirBlock(pos)) return Blocks.air.getDefaultState();
        if (pos.getY() > GROUND) return kinds.getOrDefault(key(pos.getX(), pos.getY(), pos.getZ()), Blocks.stone).getDefaultState();
        return (pos.getY() == GROUND ? Blocks.grass : Blocks.dirt).getDefaultState();
    }

    public WorldBorder getWorldBorder() { return worldBorder; }

    /** Whether the block's chunk is loaded (within the ground). */
    public boolean isBlockLoaded(BlockPos pos) { return !getChunkFromBlockCoords(pos).isEmpty(); }

    /** The light level at the position: full daylight above the ground, none inside it. */
    public int getLight(BlockPos pos) { return isAirBlock(pos) ? 15 : 0; }

    /** Sky light reaches every air block of the open flat world; no block gives light. */
    public int getLightFor(EnumSkyBlock type, BlockPos pos) {
        return type == EnumSkyBlock.SKY && isAirBlock(pos) ? 15 : 0;
    }

    /** The brightest of the position and its six neighbours, as a solid block's faces show it. */
    public int getLightFromNeighborsFor(EnumSkyBlock type, BlockPos pos) {
        int light = getLightFor(type, pos);
        for (EnumFacing side : EnumFacing.values()) {
            light = Math.max(light, getLightFor(type, new BlockPos(pos.getX() + side.getFrontOffsetX(),
                    pos.getY() + side.getFrontOffsetY(), pos.getZ() + side.getFrontOffsetZ())));
        }
        return light;
    }

    /** Sky light in the high half, block light (at least lightValue) in the low half, both times 16. */
    public int getCombinedLight(BlockPos pos, int lightValue) {
        int sky = getLightFromNeighborsFor(EnumSkyBlock.SKY, pos);
        int block = Math.max(lightValue, getLightFromNeighborsFor(EnumSkyBlock.BLOCK, pos));
        return sky << 20 | block << 4;
    }

    /** How much the time of day and the weather take off sky light: 0 at noon, 11 at night. */
    public int getSkylightSubtracted() { return Math.round((1.0F - getSunBrightness(1.0F)) * 11.0F); }

    /** The chunk at chunk coordinates x, z; an empty one outside the ground. */
    public Chunk getChunkFromChunkCoords(int x, int z) {
        long key = (long) x << 32 | (z & 0xFFFFFFFFL);
        return chunks.computeIfAbsent(key, k -> Math.abs(x * 16 + 8) <= RADIUS + 8 && Math.abs(z * 16 + 8) <= RADIUS + 8
                ? new Chunk(this, x, z) : new EmptyChunk(this, x, z));
    }

    public Chunk getChunkFromBlockCoords(BlockPos pos) { return getChunkFromChunkCoords(pos.getX() >> 4, pos.getZ() >> 4); }

    public MovingObjectPosition rayTraceBlocks(Vec3 start, Vec3 end) {
        return rayTraceBlocks(start, end, false, false, false);
    }

    /**
     * The first solid block on the segment from start to end, walked block by block, with the
     * side the segment enters it through; null when it meets none. The flags (liquids, blocks
     * without a box, the last block passed) make no difference in a world of solid cubes.
     */
    public MovingObjectPosition rayTraceBlocks(Vec3 start, Vec3 end, boolean stopOnLiquid,
            boolean ignoreBlockWithoutBoundingBox, boolean returnLastUncollidableBlock) {
        double[] from = {start.xCoord, start.yCoord, start.zCoord};
        double[] step = {end.xCoord - start.xCoord, end.yCoord - start.yCoord, end.zCoord - start.zCoord};
        int[] block = new int[3];
        int[] direction = new int[3];
        double[] next = new double[3];
        double[] delta = new double[3];
        for (int axis = 0; axis < 3; axis++) {
            block[axis] = (int) Math.floor(from[axis]);
            direction[axis] = step[axis] > 0 ? 1 : step[axis] < 0 ? -1 : 0;
            delta[axis] = step[axis] == 0 ? Double.POSITIVE_INFINITY : 1 / Math.abs(step[axis]);
            double edge = direction[axis] > 0 ? block[axis] + 1 - from[axis] : from[axis] - block[axis];
            next[axis] = step[axis] == 0 ? Double.POSITIVE_INFINITY : edge * delta[axis];
        }
        if (!isAirBlock(new BlockPos(block[0], block[1], block[2]))) {
            return new MovingObjectPosition(start, EnumFacing.UP, new BlockPos(block[0], block[1], block[2]));
        }
        while (true) {
            int axis = next[0] < next[1] ? (next[0] < next[2] ? 0 : 2) : (next[1] < next[2] ? 1 : 2);
            double t = next[axis];
            if (t > 1) return null;
            block[axis] += direction[axis];
            next[axis] += delta[axis];
            BlockPos pos = new BlockPos(block[0], block[1], block[2]);
            if (!isAirBlock(pos)) {
                int[] back = new int[3];
                back[axis] = -direction[axis];
                return new MovingObjectPosition(new Vec3(from[0] + step[0] * t, from[1] + step[1] * t, from[2] + step[2] * t),
                        EnumFacing.getFacingFromVector(back[0], back[1], back[2]), pos);
            }
        }
    }

    public void addWorldAccess(IWorldAccess worldAccess) { worldAccesses.add(worldAccess); }

    /**
     * Sets a block above the ground: air takes it away, any other block is solid (drawn as stone);
     * the ground itself stays. Those watching the world are told.
     */
    public void markBlockForUpdate(BlockPos pos) {
        for (IWorldAccess access : worldAccesses) access.markBlockForUpdate(pos);
    }

    /** Positions of the pillar blocks, for drawing. */
    public List<BlockPos> pillarBlocks() {
        List<BlockPos> out = new ArrayList<>();
        for (long k : pillars) {
            out.add(new BlockPos((int) (k << 4 >> 44), (int) (k << 24 >> 44), (int) (k << 44 >> 44)));
        }
        return out;
    }

    /** Sets the block at the position; it stays until set again, and the world's watchers are told. */
    public boolean setBlockState(BlockPos pos, IBlockState state) {
        placed.put(key(pos.getX(), pos.getY(), pos.getZ()), state.getBlock());
        markBlockForUpdate(pos);
        return true;
    }

    /** The blocks set since the world began, by position, for drawing. */
    public java.util.Map<BlockPos, Block> placedBlocks() {
        java.util.Map<BlockPos, Block> out = new java.util.HashMap<>();
        for (java.util.Map.Entry<Long, Block> set : placed.entrySet()) {
            long k = set.getKey();
            out.put(new BlockPos((int) (k << 4 >> 44), (int) (k << 24 >> 44), (int) (k << 44 >> 44)), set.getValue());
        }
        return out;
    }

    public BiomeGenBase getBiomeGenForCoords(BlockPos pos) {
        return BiomeGenBase.plains;
    }

    public net.minecraft.world.biome.WorldChunkManager getWorldChunkManager() { return chunkManager; }

    public long getTotalWorldTime() { return worldTime; }

    public long getWorldTime() { return worldDayTime; }

    public void setWorldTime(long time) { this.worldDayTime = time; }

    public Scoreboard getScoreboard() { return worldScoreboard; }

    public float getCelestialAngle(float partialTicks) { return provider.calculateCelestialAngle(getWorldTime(), partialTicks); }

    /** The height of the horizon, below which the sky is dark: 0 in a flat world. */
    public double getHorizon() { return 0.0; }

    /** How bright the sky is now: 1 by day, 0 at night, from the sun's height; rain and thunder dim it. */
    public float getSunBrightness(float partialTicks) {
        float brightness = (float) Math.cos(getCelestialAngle(partialTicks) * Math.PI * 2.0) * 2.0F + 0.5F;
        brightness = Math.max(0.0F, Math.min(1.0F, brightness));
        brightness *= 1.0F - getRainStrength(partialTicks) * 0.3F;
        brightness *= 1.0F - getThunderStrength(partialTicks) * 0.3F;
        return brightness;
    }

    /** The sky's colour over the entity: its biome's, darker at night, greyer in rain and thunder. */
    public Vec3 getSkyColor(Entity entity, float partialTicks) {
        float light = (float) Math.cos(getCelestialAngle(partialTicks) * Math.PI * 2.0) * 2.0F + 0.5F;
        light = Math.max(0.0F, Math.min(1.0F, light));
        BlockPos pos = new BlockPos(entity.posX, entity.posY, entity.posZ);
        BiomeGenBase biome = getBiomeGenForCoords(pos);
        int color = biome.getSkyColorByTemp(biome.getFloatTemperature(pos));
        float red = (color >> 16 & 255) / 255.0F * light;
        float green = (color >> 8 & 255) / 255.0F * light;
        float blue = (color & 255) / 255.0F * light;
        float grey = (red + green + blue) / 3.0F;
        float rain = getRainStrength(partialTicks) * 0.75F;
        red += (grey * 0.6F - red) * rain;
        green += (grey * 0.6F - green) * rain;
        blue += (grey * 0.6F - blue) * rain;
        float thunder = 1.0F - getThunderStrength(partialTicks) * 0.75F;
        return new Vec3(red * thunder, green * thunder, blue * thunder);
    }

    /** The clouds' colour: white by day, dark at night, grey in rain and darker in thunder. */
    public Vec3 getCloudColour(float partialTicks) {
        float light = (float) Math.cos(getCelestialAngle(partialTicks) * Math.PI * 2.0) * 2.0F + 0.5F;
        light = 0.1F + 0.9F * Math.max(0.0F, Math.min(1.0F, light));
        light *= 1.0F - getRainStrength(partialTicks) * 0.4F;
        light *= 1.0F - getThunderStrength(partialTicks) * 0.5F;
        return new Vec3(light, light, light * 0.95);
    }

    /** The fog's colour, which the dimension gives for the sun's place. */
    public Vec3 getFogColor(float partialTicks) {
        return provider.getFogColor(getCelestialAngle(partialTicks), partialTicks);
    }

    /** How hard it rains, 0 to 1, between the last tick and this one. */
    public float getRainStrength(float partialTicks) {
        return prevRainingStrength + (rainingStrength - prevRainingStrength) * partialTicks;
    }

    /** How hard it thunders, 0 to 1; only while it rains. */
    public float getThunderStrength(float partialTicks) {
        return (prevThunderingStrength + (thunderingStrength - prevThunderingStrength) * partialTicks) * getRainStrength(partialTicks);
    }

    /** Rain (and thunder) starts or stops; the strengths follow over a second. */
    public void setRaining(boolean raining, boolean thundering) {
        this.raining = raining;
        this.thundering = thundering;
    }

    public boolean spawnEntityInWorld(Entity entity) {
        loadedEntityList.add(entity);
        if (entity instanceof EntityPlayer) playerEntities.add((EntityPlayer) entity);
        return true;
    }

    public List<Entity> getLoadedEntityList() { return loadedEntityList; }

    /** The entity with the id, or null. */
    public Entity getEntityByID(int id) {
        for (Entity entity : loadedEntityList) if (entity.getEntityId() == id) return entity;
        return null;
    }

    public void removeEntity(Entity entity) {
        entity.setDead();
        loadedEntityList.remove(entity);
        playerEntities.remove(entity);
    }

    /** One game tick: time runs on and every entity updates; dead entities leave the world. */
    public void updateEntities() {
        worldTime++;
        worldDayTime++;
        prevRainingStrength = rainingStrength;
        rainingStrength = Math.max(0.0F, Math.min(1.0F, rainingStrength + (raining ? 0.05F : -0.05F)));
        prevThunderingStrength = thunderingStrength;
        thunderingStrength = Math.max(0.0F, Math.min(1.0F, thunderingStrength + (thundering ? 0.05F : -0.05F)));
        for (Entity entity : new ArrayList<>(loadedEntityList)) {
            entity.ticksExisted++;
            entity.onUpdate();
            if (entity.isDead) {
                loadedEntityList.remove(entity);
                playerEntities.remove(entity);
            }
        }
    }

    /** A sound at a place; the server's world is silent, the client's plays it. */
    public void playSound(double x, double y, double z, String soundName, float volume, float pitch) {
    }

    /** A particle at a place, by the game's particle id; the server's world shows none, the client's does. */
    public void spawnParticle(int particleId, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed,
            int... parameters) {
    }
}
