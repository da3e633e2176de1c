/*
 * Stand-in for the game: a zombie, a hostile mob.
 */
package net.minecraft.entity.monster;

import net.minecraft.entity.EntityLiving;
import net.minecraft.world.World;

/**
 * Unlike the game's zombie, it never attacks.
 */
public class EntityZombie extends EntityLiving implements IMob {
    public EntityZombie(World world) {
        super(world);
        height = 1.95F;
    }

    @Override
    public String getName() { return hasCustomName() ? getCustomNameTag() : "Zombie"; }

    @Override
    protected String getHurtSound() { return "mob.zombie.hurt"; }
}
