/*
 * Stand-in for the game: the world renderer's entity pass: every loaded entity but the view
 * entity in first person is drawn through the RenderManager.
 */
package net.minecraft.client.renderer;

import java.util.ArrayList;

import net.minecraft.block.Block;
import net.minecraft.block.material.Material;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.culling.ICamera;
import net.minecraft.client.renderer.entity.RenderManager;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.util.AxisAlignedBB;
import net.minecraft.util.BlockPos;
import net.minecraft.util.MathHelper;
import net.minecraft.util.MovingObjectPosition;
import org.lwjgl.opengl.GL11;
import org.lwjgl.util.vector.Vector3f;

public class RenderGlobal {
    private final Minecraft mc;
    private final RenderManager renderManager;

    public RenderGlobal(Minecraft mc) {
        this.mc = mc;
        this.renderManager = mc.getRenderManager();
    }

    /** The thin dark outline around the block the crosshair points at. */
    public void drawSelectionBox(EntityPlayer player, MovingObjectPosition hit, int execute, float partialTicks) {
        if (execute == 0 && hit.typeOfHit == MovingObjectPosition.MovingObjectType.BLOCK) {
            GlStateManager.enableBlend();
            GlStateManager.blendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
            GlStateManager.color(0.0F, 0.0F, 0.0F, 0.4F);
            GL11.glLineWidth(2.0F);
            GlStateManager.disableTexture2D();
            GlStateManager.depthMask(false);
            BlockPos pos = hit.getBlockPos();
            Block block = mc.theWorld.getBlockState(pos).getBlock();
            if (block.getMaterial() != Material.air && mc.theWorld.getWorldBorder().contains(pos)) {
                block.setBlockBoundsBasedOnState(mc.theWorld, pos);
                double x = player.lastTickPosX + (player.posX - player.lastTickPosX) * partialTicks;
                double y = player.lastTickPosY + (player.posY - player.lastTickPosY) * partialTicks;
                double z = player.lastTickPosZ + (player.posZ - player.lastTickPosZ) * partialTicks;
                drawSelectionBoundingBox(block.getSelectedBoundingBox(mc.theWorld, pos).expand(0.002, 0.002, 0.002)
                        .offset(-x, -y, -z));
            }
            GlStateManager.depthMask(true);
            GlStateManager.enableTexture2D();
            GlStateManager.disableBlend();
            GlStateManager.color(1.0F, 1.0F, 1.0F, 1.0F);
        }
    }

    /** The twelve edges of the box as lines. */
    public static void drawSelectionBoundingBox(AxisAlignedBB box) {
        GL11.glBegin(GL11.GL_LINE_STRIP);
        GL11.glVertex3d(box.minX, box.minY, box.minZ);
        GL11.glVertex3d(box.maxX, box.minY, box.minZ);
        GL11.glVertex3d(box.maxX, box.minY, box.maxZ);
        GL11.glVertex3d(box.minX, box.minY, box.maxZ);
        GL11.glVertex3d(box.minX, box.minY, box.minZ);
        GL11.glEnd();
        GL11.glBegin(GL11.GL_LINE_STRIP);
        GL11.glVertex3d(box.minX, box.maxY, box.minZ);
        GL11.glVertex3d(box.maxX, box.maxY, box.minZ);
        GL11.glVertex3d(box.maxX, box.maxY, box.maxZ);
        GL11.glVertex3d(box.minX, box.maxY, box.maxZ);
        GL11.glVertex3d(box.minX, box.maxY, box.minZ);
        GL11.glEnd();
        GL11.glBegin(GL11.GL_LINES);
        GL11.glVertex3d(box.minX, box.minY, box.minZ);
        GL11.glVertex3d(box.minX, box.maxY, box.minZ);
        GL11.glVertex3d(box.maxX, box.minY, box.minZ);
        GL11.glVertex3d(box.maxX, box.maxY, box.minZ);
        GL11.glVertex3d(box.maxX, box.minY, box.maxZ);
        GL11.glVertex3d(box.maxX, box.maxY, box.maxZ);
        GL11.glVertex3d(box.minX, box.minY, box.maxZ);
        GL11.glVertex3d(box.minX, box.maxY, box.maxZ);
        GL11.glEnd();
    }

    /** Draws the entities in range that the camera sees; the view entity itself only in third person. */
    public void renderEntities(Entity renderViewEntity, ICamera camera, float partialTicks) {
        renderManager.cacheActiveRenderInfo(mc.theWorld, mc.fontRendererObj, renderViewEntity,
                mc.objectMouseOver == null ? null : mc.objectMouseOver.entityHit, mc.gameSettings, partialTicks);
        for (Entity entity : new ArrayList<>(mc.theWorld.getLoadedEntityList())) {
            boolean self = entity == renderViewEntity && mc.gameSettings.thirdPersonView == 0;
            if (self || !entity.isInRangeToRender3d(renderManager.renderPosX, renderManager.renderPosY, renderManager.renderPosZ)
                    || !camera.isBoundingBoxInFrustum(entity.getEntityBoundingBox())) {
                continue;
            }
            renderManager.renderEntityStatic(entity, partialTicks, false);
        }
    }

    /** The direction the camera looks, from the entity's view angles (turned round for the front view). */
    public Vector3f getViewVector(Entity entity, double partialTicks) {
        float pitch = (float) (entity.prevRotationPitch + (entity.rotationPitch - entity.prevRotationPitch) * partialTicks);
        float yaw = (float) (entity.prevRotationYaw + (entity.rotationYaw - entity.prevRotationYaw) * partialTicks);
        if (Minecraft.getMinecraft().gameSettings.thirdPersonView == 2) pitch += 180.0F;
        float cosYaw = MathHelper.cos(-yaw * 0.017453292F - (float) Math.PI);
        float sinYaw = MathHelper.sin(-yaw * 0.017453292F - (float) Math.PI);
        float cosPitch = -MathHelper.cos(-pitch * 0.017453292F);
        float sinPitch = MathHelper.sin(-pitch * 0.017453292F);
        return new Vector3f(sinYaw * cosPitch, sinPitch, cosYaw * cosPitch);
    }

    /** Builds the terrain anew; the stand-in draws blocks afresh every frame, so there is nothing kept to drop. */
    public void loadRenderers() {
    }

    /** The stand-in draws the entities afresh every frame, so there is no list to renew. */
    public void setDisplayListEntitiesDirty() {
    }
}
