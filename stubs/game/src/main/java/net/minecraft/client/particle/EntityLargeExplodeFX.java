/*
 * Stand-in for the game: a large explosion (particle id 1), a big light grey puff.
 */
package net.minecraft.client.particle;

import net.minecraft.world.World;

public class EntityLargeExplodeFX extends EntityFX {
    public EntityLargeExplodeFX(World world, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
        super(world, x, y, z, xSpeed, ySpeed, zSpeed);
        setRBGColorF(0.9F, 0.9F, 0.9F);
        particleGravity = 0.0F;
        particleScale *= 4.0F;
    }
}
