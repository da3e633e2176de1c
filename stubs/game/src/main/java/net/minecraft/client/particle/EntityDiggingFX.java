/*
 * Stand-in for the game: a bit of block debris (hit or broken blocks), in the block's map colour,
 * half the size of other particles and falling.
 */
package net.minecraft.client.particle;

import net.minecraft.block.state.IBlockState;
import net.minecraft.client.renderer.WorldRenderer;
import net.minecraft.entity.Entity;
import net.minecraft.world.World;

public class EntityDiggingFX extends EntityFX {
    public EntityDiggingFX(World world, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed,
            IBlockState state) {
        super(world, x, y, z, xSpeed, ySpeed, zSpeed);
        int color = state.getBlock().getMapColor(state).colorValue;
        float shade = 0.6F + rand.nextFloat() * 0.2F;
        setRBGColorF((color >> 16 & 255) / 255F * shade, (color >> 8 & 255) / 255F * shade, (color & 255) / 255F * shade);
        particleGravity = 1.0F;
        particleScale /= 2.0F;
    }

    @Override
    public int getFXLayer() { return 1; }

    @Override
    public void renderParticle(WorldRenderer worldRenderer, Entity entity, float partialTicks, float rotX,
            float rotZ, float rotYZ, float rotXY, float rotXZ) {
        float size = 0.1F * this.particleScale;
        drawSquare(worldRenderer, partialTicks, size, rotX, rotZ, rotYZ, rotXY, rotXZ);
    }
}
