/*
 * Stand-in for the game: the particles of Minecraft 1.8.9, in four layers of two lists (translucent,
 * opaque). addEffect takes a particle in, spawnEffectParticle makes one of a kind by the game's
 * particle id, updateEffects ticks them, and after the entities renderParticles draws layers 0-2
 * and renderLitParticles layer 3 as camera-facing squares.
 */
package net.minecraft.client.particle;

import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.block.Block;
import net.minecraft.block.state.IBlockState;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.WorldRenderer;
import net.minecraft.entity.Entity;
import net.minecraft.util.BlockPos;
import net.minecraft.util.EnumFacing;
import net.minecraft.world.World;
import org.lwjgl.opengl.GL11;

public class EffectRenderer {
    protected World worldObj;
    private final List<EntityFX>[][] fxLayers = new List[4][];
    private final Random rand = new Random();

    public EffectRenderer(World world) {
        worldObj = world;
        for (int layer = 0; layer < 4; layer++) {
            fxLayers[layer] = new List[2];
            for (int alpha = 0; alpha < 2; alpha++) fxLayers[layer][alpha] = new ArrayList<>();
        }
    }

    /** A new world: no particles. */
    public void clearEffects(World world) {
        worldObj = world;
        for (List<EntityFX>[] layer : fxLayers) for (List<EntityFX> list : layer) list.clear();
    }

    /** Keeps the particle in its layer's list; a full list (4000) drops its oldest. */
    public void addEffect(EntityFX effect) {
        List<EntityFX> list = fxLayers[effect.getFXLayer()][effect.getAlpha() != 1.0F ? 0 : 1];
        if (list.size() >= 4000) list.remove(0);
        list.add(effect);
    }

    /**
     * A particle of the kind: 0-2 explosions, 9 crit, 10 sharpness crit, 11 smoke, 15 potion swirl
     * (the speeds are its red, green, blue), 30 red dust, 37 block debris (parameter: block id);
     * null for a kind the stand-in does not know.
     */
    public EntityFX spawnEffectParticle(int particleId, double x, double y, double z, double xSpeed, double ySpeed,
            double zSpeed, int... parameters) {
        EntityFX effect = create(particleId, x, y, z, xSpeed, ySpeed, zSpeed, parameters);
        if (effect != null) addEffect(effect);
        return effect;
    }

    private EntityFX create(int id, double x, double y, double z, double vx, double vy, double vz, int[] parameters) {
        switch (id) {
            case 0: return new EntityExplodeFX(worldObj, x, y, z, vx, vy, vz);
            case 1: return new EntityLargeExplodeFX(worldObj, x, y, z, vx, vy, vz);
            case 2: return new EntityHugeExplodeFX(worldObj, x, y, z, vx, vy, vz);
            case 9: case 10: return new EntityCrit2FX(worldObj, x, y, z, vx, vy, vz, id == 10);
            case 11: return new EntitySmokeFX(worldObj, x, y, z, vx, vy, vz);
            case 15: case 30: {
                EntityFX effect = new EntityFX(worldObj, x, y, z, 0, id == 15 ? 0.05 : 0, 0);
                if (id == 15) effect.setRBGColorF((float) vx, (float) vy, (float) vz);
                else effect.setRBGColorF(1.0F, 0.0F, 0.0F);
                return effect;
            }
            case 37: {
                Block block = parameters.length > 0 ? Block.blockRegistry.getObjectById(parameters[0]) : null;
                return block == null ? null : new EntityDiggingFX(worldObj, x, y, z, vx, vy, vz, block.getDefaultState());
            }
            default: return null;
        }
    }

    /** Sixteen particles of the kind at random places in the entity's box, flying outwards. */
    public void emitParticleAtEntity(Entity entity, int particleId) {
        for (int i = 0; i < 16; i++) {
            double dx = rand.nextFloat() * 2.0F - 1.0F, dy = rand.nextFloat() * 2.0F - 1.0F, dz = rand.nextFloat() * 2.0F - 1.0F;
            spawnEffectParticle(particleId, entity.posX + dx * entity.width / 4.0, entity.posY + entity.height / 2.0
                    + dy * entity.height / 4.0, entity.posZ + dz * entity.width / 4.0, dx * 0.2, dy * 0.2 + 0.1, dz * 0.2);
        }
    }

    /** A few bits of debris off the side of the block being hit. */
    public void addBlockHitEffects(BlockPos pos, EnumFacing side) {
        IBlockState state = worldObj.getBlockState(pos);
        for (int i = 0; i < 4; i++) {
            double x = pos.getX() + 0.5 + side.getFrontOffsetX() * 0.55 + (side.getFrontOffsetX() == 0 ? rand.nextFloat() - 0.5 : 0);
            double y = pos.getY() + 0.5 + side.getFrontOffsetY() * 0.55 + (side.getFrontOffsetY() == 0 ? rand.nextFloat() - 0.5 : 0);
            double z = pos.getZ() + 0.5 + side.getFrontOffsetZ() * 0.55 + (side.getFrontOffsetZ() == 0 ? rand.nextFloat() - 0.5 : 0);
            addEffect(new EntityDiggingFX(worldObj, x, y, z, 0, 0, 0, state));
        }
    }

    /** One tick of every particle; dead ones leave. */
    public void updateEffects() {
        for (List<EntityFX>[] layer : fxLayers) {
            for (List<EntityFX> list : layer) {
                for (EntityFX effect : list) effect.onUpdate();
                list.removeIf(effect -> effect.isDead);
            }
        }
    }

    /** Layers 0 to 2, facing the camera of the entity. */
    public void renderParticles(Entity entity, float partialTicks) {
        float[] rotation = rotation(entity);
        float rotX = rotation[0], rotZ = rotation[1], rotYZ = rotation[2], rotXY = rotation[3], rotXZ = rotation[4];
        WorldRenderer worldRenderer = Tessellator.getInstance().getWorldRenderer();
        begin(entity, partialTicks);
        for (int layer = 0; layer < 3; layer++) {
            for (int alpha = 0; alpha < 2; alpha++) {
                List<EntityFX> list = fxLayers[layer][alpha];
                worldRenderer.begin(GL11.GL_QUADS, DefaultVertexFormats.POSITION_TEX_COLOR);
                for (int i = 0; i < list.size(); i++) {
                    EntityFX effect = list.get(i);
                    effect.renderParticle(worldRenderer, entity, partialTicks, rotX, rotZ, rotYZ, rotXY, rotXZ);
                }
                Tessellator.getInstance().draw();
            }
        }
        GL11.glPopMatrix();
    }

    /** Layer 3, the particles lit by the world's light. */
    public void renderLitParticles(Entity entity, float partialTicks) {
        float[] rotation = rotation(entity);
        float rotX = rotation[0], rotZ = rotation[1], rotYZ = rotation[2], rotXY = rotation[3], rotXZ = rotation[4];
        WorldRenderer worldRenderer = Tessellator.getInstance().getWorldRenderer();
        begin(entity, partialTicks);
        worldRenderer.begin(GL11.GL_QUADS, DefaultVertexFormats.POSITION_TEX_COLOR);
        for (List<EntityFX> list : fxLayers[3]) {
            for (int i = 0; i < list.size(); i++) {
                EntityFX effect = list.get(i);
                effect.renderParticle(worldRenderer, entity, partialTicks, rotX, rotZ, rotYZ, rotXY, rotXZ);
            }
        }
        Tessellator.getInstance().draw();
        GL11.glPopMatrix();
    }

    /** World coordinates from here on (the view is relative to the entity's feet). */
    private static void begin(Entity entity, float partialTicks) {
        GL11.glDisable(GL11.GL_TEXTURE_2D);
        GL11.glPushMatrix();
        GL11.glTranslated(-(entity.lastTickPosX + (entity.posX - entity.lastTickPosX) * partialTicks),
                -(entity.lastTickPosY + (entity.posY - entity.lastTickPosY) * partialTicks),
                -(entity.lastTickPosZ + (entity.posZ - entity.lastTickPosZ) * partialTicks));
    }

    /** The camera's right (x, z) and up (x, y, z as rotYZ, rotXZ, rotXY) from the entity's view angles. */
    private static float[] rotation(Entity entity) {
        double yaw = Math.toRadians(entity.rotationYaw), pitch = Math.toRadians(entity.rotationPitch);
        return new float[] {(float) Math.cos(yaw), (float) Math.sin(yaw), (float) (-Math.sin(yaw) * Math.sin(pitch)),
                (float) (Math.cos(yaw) * Math.sin(pitch)), (float) Math.cos(pitch)};
    }
}
