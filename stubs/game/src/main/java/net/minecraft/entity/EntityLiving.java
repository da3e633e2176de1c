/*
 * Stand-in for the game: a mob (a living entity that is not a player). The stand-in's mobs stand
 * still and look around slowly.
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
    }
}
