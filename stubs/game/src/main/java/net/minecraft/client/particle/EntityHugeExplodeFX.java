/*
 * Stand-in for the game: a huge explosion (particle id 2), a very big pale puff.
 */
package net.minecraft.client.particle;

import net.minecraft.world.World;

public class EntityHugeExplodeFX extends EntityFX {
    public EntityHugeExplodeFX(World world, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
        super(world, x, y, z, xSpeed, ySpeed, zSpeed);
        setRBGColorF(0.95F, 0.95F, 0.95F);
        particleGravity = 0.0F;
        particleScale *= 8.0F;
    }
}
