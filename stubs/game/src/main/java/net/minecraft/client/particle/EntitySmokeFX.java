/*
 * Stand-in for the game: smoke (particle id 11), a dark grey puff rising slowly.
 */
package net.minecraft.client.particle;

import net.minecraft.world.World;

public class EntitySmokeFX extends EntityFX {
    public EntitySmokeFX(World world, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
        super(world, x, y, z, xSpeed, ySpeed, zSpeed);
        setRBGColorF(0.3F, 0.3F, 0.3F);
        particleGravity = -0.1F;
    }
}
