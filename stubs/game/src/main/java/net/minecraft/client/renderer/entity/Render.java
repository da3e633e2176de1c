/*
 * Stand-in for the game: the base entity renderer. It draws the entity as a plain box of its
 * size in a colour of its kind, and its name tag (renderLivingLabel: the text on a dark quad,
 * faint through walls, turned to the camera) when canRenderName allows.
 */
package net.minecraft.client.renderer.entity;

import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.entity.Entity;
import org.lwjgl.opengl.GL11;

/**
 * Unlike the game's Render, which is abstract and leaves drawing to its subclasses, this stub can
 * be made directly, and doRender draws a plain box of the entity's width and height in boxColor.
 */
public class Render<T extends Entity> {
    protected final RenderManager renderManager;

    protected Render(RenderManager renderManager) {
        this.renderManager = renderManager;
    }

    public void doRender(T entity, double x, double y, double z, float yaw, float partialTicks) {
        drawBox(x, y, z, entity.width, entity.height, boxColor(entity));
        if (canRenderName(entity)) renderName(entity, x, y, z);
    }

    /** The box colour (RGB) of this kind of entity, a stable colour from its class name. */
    protected int boxColor(T entity) {
        int hash = entity.getClass().getSimpleName().hashCode();
        return 0x404040 + (hash & 0x7F7F7F);
    }

    /**
     * The game also requires the entity's always-render-name-tag flag here; this stub checks only
     * for a custom name, so any named entity gets a tag.
     */
    protected boolean canRenderName(T entity) {
        return entity.hasCustomName();
    }

    protected void renderName(T entity, double x, double y, double z) {
        renderLivingLabel(entity, entity.getDisplayName().getFormattedText(), x, y, z, 64);
    }

    protected void renderOffsetLivingLabel(T entity, double x, double y, double z, String text, float scale, double distanceSq) {
        renderLivingLabel(entity, text, x, y, z, 64);
    }

    /**
     * The entity's shadow: a dark square twice its width on the top of the solid block under it,
     * fainter the higher the entity is above it, none from 4 blocks up.
     */
    public void doRenderShadowAndFire(Entity entity, double x, double y, double z, float yaw, float partialTicks) {
        // Only the shadow is drawn here; unlike the game, this stub never draws the flames over a
        // burning entity.
        for (int drop = 0; drop < 4; drop++) {
            net.minecraft.util.BlockPos below = new net.minecraft.util.BlockPos(entity.posX, entity.posY - 0.01 - drop, entity.posZ);
            if (renderManager.worldObj.isAirBlock(below)) continue;
            double height = entity.posY - (below.getY() + 1), top = y - height + 0.01, half = entity.width;
            GlStateManager.enableBlend();
            GlStateManager.blendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
            GlStateManager.disableTexture2D();
            GlStateManager.depthMask(false);
            GL11.glBegin(GL11.GL_QUADS);
            GL11.glColor4f(0.0F, 0.0F, 0.0F, 0.6F * (float) (1.0 - height / 4.0));
            GL11.glVertex3d(x - half, top, z - half);
            GL11.glVertex3d(x - half, top, z + half);
            GL11.glVertex3d(x + half, top, z + half);
            GL11.glVertex3d(x + half, top, z - half);
            GL11.glEnd();
            GlStateManager.depthMask(true);
            GlStateManager.enableTexture2D();
            GlStateManager.disableBlend();
            GlStateManager.color(1.0F, 1.0F, 1.0F, 1.0F);
            return;
        }
    }

    /** The name tag over the entity, within maxDistance of the viewer. */
    protected void renderLivingLabel(T entity, String text, double x, double y, double z, int maxDistance) {
        double distanceSq = entity.getDistanceSqToEntity(renderManager.livingPlayer);
        if (distanceSq <= (double) (maxDistance * maxDistance)) {
            FontRenderer font = getFontRendererFromRenderManager();
            float scale = 0.016666668F * 1.6F;
            GlStateManager.pushMatrix();
            GlStateManager.translate((float) x + 0.0F, (float) y + entity.height + 0.5F, (float) z);
            GL11.glNormal3f(0.0F, 1.0F, 0.0F);
            GlStateManager.rotate(-renderManager.playerViewY, 0.0F, 1.0F, 0.0F);
            GlStateManager.rotate(renderManager.playerViewX, 1.0F, 0.0F, 0.0F);
            GlStateManager.scale(-scale, -scale, scale);
            GlStateManager.disableLighting();
            GlStateManager.depthMask(false);
            GlStateManager.disableDepth();
            GlStateManager.enableBlend();
            GlStateManager.blendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
            int half = font.getStringWidth(text) / 2;
            GlStateManager.disableTexture2D();
            GL11.glBegin(GL11.GL_QUADS);
            GL11.glColor4f(0.0F, 0.0F, 0.0F, 0.25F);
            GL11.glVertex3d(-half - 1, -1, 0.0D);
            GL11.glVertex3d(-half - 1, 8, 0.0D);
            GL11.glVertex3d(half + 1, 8, 0.0D);
            GL11.glVertex3d(half + 1, -1, 0.0D);
            GL11.glEnd();
            GlStateManager.enableTexture2D();
            font.drawString(text, -font.getStringWidth(text) / 2, 0, 0x20FFFFFF);
            GlStateManager.enableDepth();
            GlStateManager.depthMask(true);
            font.drawString(text, -font.getStringWidth(text) / 2, 0, -1);
            GlStateManager.enableLighting();
            GlStateManager.disableBlend();
            GlStateManager.color(1.0F, 1.0F, 1.0F, 1.0F);
            GlStateManager.popMatrix();
        }
    }

    public FontRenderer getFontRendererFromRenderManager() { return renderManager.getFontRenderer(); }

    public RenderManager getRenderManager() { return renderManager; }

    /** A box of the given width and height standing on x, y, z (camera-relative), sides shaded. */
    protected static void drawBox(double x, double y, double z, float width, float height, int rgb) {
        float r = (rgb >> 16 & 255) / 255F, g = (rgb >> 8 & 255) / 255F, b = (rgb & 255) / 255F;
        double x0 = x - width / 2, x1 = x + width / 2, z0 = z - width / 2, z1 = z + width / 2, y0 = y, y1 = y + height;
        GlStateManager.disableTexture2D();
        GlStateManager.disableLighting();
        GL11.glBegin(GL11.GL_QUADS);
        GL11.glColor3f(r, g, b);
        GL11.glVertex3d(x0, y1, z0); GL11.glVertex3d(x0, y1, z1); GL11.glVertex3d(x1, y1, z1); GL11.glVertex3d(x1, y1, z0);
        GL11.glColor3f(r * 0.5F, g * 0.5F, b * 0.5F);
        GL11.glVertex3d(x0, y0, z0); GL11.glVertex3d(x1, y0, z0); GL11.glVertex3d(x1, y0, z1); GL11.glVertex3d(x0, y0, z1);
        GL11.glColor3f(r * 0.8F, g * 0.8F, b * 0.8F);
        GL11.glVertex3d(x0, y0, z0); GL11.glVertex3d(x0, y1, z0); GL11.glVertex3d(x1, y1, z0); GL11.glVertex3d(x1, y0, z0);
        GL11.glVertex3d(x0, y0, z1); GL11.glVertex3d(x1, y0, z1); GL11.glVertex3d(x1, y1, z1); GL11.glVertex3d(x0, y1, z1);
        GL11.glColor3f(r * 0.65F, g * 0.65F, b * 0.65F);
        GL11.glVertex3d(x0, y0, z0); GL11.glVertex3d(x0, y0, z1); GL11.glVertex3d(x0, y1, z1); GL11.glVertex3d(x0, y1, z0);
        GL11.glVertex3d(x1, y0, z0); GL11.glVertex3d(x1, y1, z0); GL11.glVertex3d(x1, y1, z1); GL11.glVertex3d(x1, y0, z1);
        GL11.glEnd();
        GlStateManager.enableTexture2D();
        GlStateManager.color(1F, 1F, 1F, 1F);
    }
}
