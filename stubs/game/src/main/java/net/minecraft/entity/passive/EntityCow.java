/*
 * Stand-in for the game: a cow, a passive mob.
 */
package net.minecraft.entity.passive;

import net.minecraft.entity.EntityLiving;
import net.minecraft.world.World;

public class EntityCow extends EntityLiving implements IAnimals {
    public EntityCow(World world) {
        super(world);
        width = 0.9F;
        height = 1.3F;
    }

    @Override
    public String getName() { return hasCustomName() ? getCustomNameTag() : "Cow"; }
}
