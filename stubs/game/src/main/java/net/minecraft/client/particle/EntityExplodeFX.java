/*
 * Stand-in for the game: a small explosion puff (particle id 0), light grey.
 */
package net.minecraft.client.particle;

import net.minecraft.world.World;

public class EntityExplodeFX extends EntityFX {
    public EntityExplodeFX(World world, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
        super(world, x, y, z, xSpeed, ySpeed, zSpeed);
        setRBGColorF(0.8F, 0.8F, 0.8F);
        particleGravity = 0.0F;
    }
}
