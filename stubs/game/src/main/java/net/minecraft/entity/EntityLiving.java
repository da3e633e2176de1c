/*
 * Stand-in for the game: a mob (a living entity that is not a player). The stand-in's mobs stand
 * still and look around slowly; a hit pushes them back, and they fall onto the ground.
 */
package net.minecraft.entity;

import net.minecraft.world.World;

public abstract class EntityLiving extends EntityLivingBase {
    protected EntityLiving(World world) {
        super(world);
    }

    @Override
    public void onLivingUpdate() {
        rotationYaw += 2F;
        motionY -= 0.08;
        moveEntity(motionX, motionY, motionZ);
        if (onGround) motionY = 0;
        motionX *= 0.6;
        motionZ *= 0.6;
    }

    /** Where a kind of mob may appear: on the ground, in the air or in water. */
    public enum SpawnPlacementType {
        ON_GROUND, IN_AIR, IN_WATER
    }
}
