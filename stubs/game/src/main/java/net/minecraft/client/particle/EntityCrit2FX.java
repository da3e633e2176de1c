/*
 * Stand-in for the game: a critical-hit particle (particle id 9), or with magic a sharpness one
 * (id 10): a pale grey or a blue-green spark flying out and slowing down.
 */
package net.minecraft.client.particle;

import net.minecraft.world.World;

public class EntityCrit2FX extends EntityFX {
    public EntityCrit2FX(World world, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed,
            boolean magic) {
        super(world, x, y, z, xSpeed, ySpeed, zSpeed);
        float grey = rand.nextFloat() * 0.3F + 0.6F;
        if (magic) setRBGColorF(grey * 0.3F, grey * 0.8F, grey);
        else setRBGColorF(grey, grey, grey);
        particleScale *= 0.75F;
        particleMaxAge = 12 + rand.nextInt(8);
    }
}
