/*
 * Stand-in for the game: the world renderer's entity pass: every loaded entity but the view
 * entity in first person is drawn through the RenderManager.
 */
package net.minecraft.client.renderer;

import java.util.ArrayList;

import net.minecraft.block.Block;
import net.minecraft.block.material.Material;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.RenderManager;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.util.AxisAlignedBB;
import net.minecraft.util.BlockPos;
import net.minecraft.util.MovingObjectPosition;
import org.lwjgl.opengl.GL11;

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

    public void renderEntities(Entity renderViewEntity, float partialTicks) {
        renderManager.cacheActiveRenderInfo(mc.theWorld, mc.fontRendererObj, renderViewEntity, mc.gameSettings, partialTicks);
        for (Entity entity : new ArrayList<>(mc.theWorld.getLoadedEntityList())) {
            boolean self = entity == renderViewEntity && mc.gameSettings.thirdPersonView == 0;
            if (self || !entity.isInRangeToRender3d(renderManager.renderPosX, renderManager.renderPosY, renderManager.renderPosZ)) {
                continue;
            }
            renderManager.renderEntityStatic(entity, partialTicks, false);
        }
    }

    /** The stand-in draws the entities afresh every frame, so there is no list to renew. */
    public void setDisplayListEntitiesDirty() {
    }
}
