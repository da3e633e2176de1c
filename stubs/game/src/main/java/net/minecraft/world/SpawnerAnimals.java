/*
 * Stand-in for the game: where mobs may appear; the stand-in spawns none itself, but the check
 * answers for any position.
 */
package net.minecraft.world;

import net.minecraft.entity.EntityLiving;
import net.minecraft.util.BlockPos;

public final class SpawnerAnimals {
    private SpawnerAnimals() {
    }

    /** On the ground: a solid block below and room for a two-block-tall mob. */
    public static boolean canCreatureTypeSpawnAtLocation(EntityLiving.SpawnPlacementType type, World world, BlockPos pos) {
        if (type != EntityLiving.SpawnPlacementType.ON_GROUND) return false;
        BlockPos below = new BlockPos(pos.getX(), pos.getY() - 1, pos.getZ());
        BlockPos above = new BlockPos(pos.getX(), pos.getY() + 1, pos.getZ());
        return !world.isAirBlock(below) && world.isAirBlock(pos) && world.isAirBlock(above);
    }
}
