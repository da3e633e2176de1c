/*
 * Stand-in for the game: lit TNT; its fuse counts down from 80 ticks, then it is gone (the
 * stand-in's blast breaks nothing).
 */
package net.minecraft.entity.item;

import net.minecraft.entity.Entity;
import net.minecraft.world.World;

public class EntityTNTPrimed extends Entity {
    public int fuse = 80;

    public EntityTNTPrimed(World world, double x, double y, double z) {
        super(world);
        width = 0.98F;
        height = 0.98F;
        setPositionAndRotation(x, y, z, 0F, 0F);
    }

    @Override
    public String getName() { return "Primed TNT"; }

    @Override
    public void onUpdate() {
        super.onUpdate();
        if (fuse-- <= 0) setDead();
    }
}
