/*
 * Stand-in for the game: one particle of Minecraft 1.8.9: a small square in one colour that always
 * faces the camera, drifting with its motion and falling by its gravity until its age runs out.
 */
package net.minecraft.client.particle;

import java.util.Random;

import net.minecraft.client.renderer.WorldRenderer;
import net.minecraft.entity.Entity;
import net.minecraft.world.World;

public class EntityFX extends Entity {
    protected static final Random rand = new Random();
    protected int particleAge;
    protected int particleMaxAge;
    protected float particleScale;
    protected float particleGravity;
    protected float particleRed = 1.0F;
    protected float particleGreen = 1.0F;
    protected float particleBlue = 1.0F;
    protected float particleAlpha = 1.0F;

    protected EntityFX(World world, double x, double y, double z) {
        super(world);
        width = height = 0.2F;
        setPosition(x, y, z);
        prevPosX = lastTickPosX = x;
        prevPosY = lastTickPosY = y;
        prevPosZ = lastTickPosZ = z;
        particleScale = (rand.nextFloat() * 0.5F + 0.5F) * 2.0F;
        particleMaxAge = (int) (4.0F / (rand.nextFloat() * 0.9F + 0.1F));
    }

    /** A particle with the given speed and a little random spread. */
    public EntityFX(World world, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
        this(world, x, y, z);
        motionX = xSpeed + (rand.nextFloat() * 2.0F - 1.0F) * 0.04F;
        motionY = ySpeed + (rand.nextFloat() * 2.0F - 1.0F) * 0.04F;
        motionZ = zSpeed + (rand.nextFloat() * 2.0F - 1.0F) * 0.04F;
    }

    /** Layer 0 plain particles, 1 terrain debris, 2 item debris, 3 lit particles. */
    public int getFXLayer() { return 0; }

    public float getAlpha() { return particleAlpha; }

    public void setRBGColorF(float red, float green, float blue) {
        particleRed = red;
        particleGreen = green;
        particleBlue = blue;
    }

    @Override
    public void onUpdate() {
        prevPosX = posX;
        prevPosY = posY;
        prevPosZ = posZ;
        if (particleAge++ >= particleMaxAge) setDead();
        motionY -= 0.04 * particleGravity;
        posX += motionX;
        posY += motionY;
        posZ += motionZ;
        motionX *= 0.98;
        motionY *= 0.98;
        motionZ *= 0.98;
    }

    /**
     * The square, a tenth of particleScale across, in world coordinates; rotX, rotZ is the
     * camera's right and rotYZ, rotXZ, rotXY its up direction.
     */
    public void renderParticle(WorldRenderer worldRenderer, Entity entity, float partialTicks, float rotX,
            float rotZ, float rotYZ, float rotXY, float rotXZ) {
        float size = 0.1F * this.particleScale;
        drawSquare(worldRenderer, partialTicks, size, rotX, rotZ, rotYZ, rotXY, rotXZ);
    }

    protected void drawSquare(WorldRenderer worldRenderer, float partialTicks, float size, float rotX, float rotZ,
            float rotYZ, float rotXY, float rotXZ) {
        double x = prevPosX + (posX - prevPosX) * partialTicks;
        double y = prevPosY + (posY - prevPosY) * partialTicks;
        double z = prevPosZ + (posZ - prevPosZ) * partialTicks;
        int[][] corners = {{-1, -1}, {-1, 1}, {1, 1}, {1, -1}};
        for (int[] corner : corners) {
            float right = corner[0] * size, up = corner[1] * size;
            worldRenderer.pos(x + rotX * right + rotYZ * up, y + rotXZ * up, z + rotZ * right + rotXY * up)
                    .color(particleRed, particleGreen, particleBlue, particleAlpha).endVertex();
        }
    }
}
