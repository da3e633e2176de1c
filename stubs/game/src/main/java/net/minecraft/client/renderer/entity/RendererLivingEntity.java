/*
 * Stand-in for the game: the renderer of living entities: their model in its texture (a plain box
 * for those without one), tinted red while hurt (setBrightness: a second texture unit blends the
 * tint colour over what is drawn), and the name tag of players and named mobs (renderName: a plain one through
 * renderOffsetLivingLabel, or, for a sneaking entity, a faint one that walls hide), with its layers
 * (renderLayers) drawn over the box.
 */
package net.minecraft.client.renderer.entity;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.model.ModelBase;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.entity.layers.LayerRenderer;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.util.ResourceLocation;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;

public class RendererLivingEntity<T extends EntityLivingBase> extends Render<T> {
    private static final float NAME_TAG_RANGE = 64.0F;
    private static final float NAME_TAG_RANGE_SNEAK = 32.0F;
    /** The model posed for each entity; null for entities drawn without one. */
    protected ModelBase mainModel;
    protected final List<LayerRenderer<T>> layerRenderers = new ArrayList<>();
    /** The tint colour (RGBA) setBrightness hands to GL. */
    protected FloatBuffer brightnessBuffer = BufferUtils.createFloatBuffer(4);
    private static final ResourceLocation WHITE = new ResourceLocation("textures/misc/white.png");

    public RendererLivingEntity(RenderManager renderManager) {
        super(renderManager);
    }

    /** A renderer whose layers are placed by the model's pose. */
    public RendererLivingEntity(RenderManager renderManager, ModelBase model) {
        super(renderManager);
        this.mainModel = model;
    }

    @Override
    public void doRender(T entity, double x, double y, double z, float yaw, float partialTicks) {
        GlStateManager.pushMatrix();
        GlStateManager.disableCull();
        GlStateManager.disableLighting();
        GlStateManager.translate((float) x, (float) y, (float) z);
        this.preRenderCallback(entity, partialTicks);
        boolean tinted = this.setBrightness(entity, partialTicks, true);
        if (this.mainModel == null) drawBox(0, 0, 0, entity.width, entity.height, boxColor(entity));
        // The model and its layers draw in the model's space, as the game's: turned with the body,
        // y down, from the neck 1.5 blocks up; the model is posed first (its head follows the view's pitch).
        GlStateManager.rotate(180.0F - yaw, 0.0F, 1.0F, 0.0F);
        GlStateManager.scale(-1.0F, -1.0F, 1.0F);
        GlStateManager.translate(0.0F, -1.5078125F, 0.0F);
        float pitch = entity.prevRotationPitch + (entity.rotationPitch - entity.prevRotationPitch) * partialTicks;
        float age = entity.ticksExisted + partialTicks;
        if (this.mainModel != null) {
            this.mainModel.setRotationAngles(0.0F, 0.0F, age, 0.0F, pitch, 0.0625F, entity);
            Minecraft.getMinecraft().getTextureManager().bindTexture(getEntityTexture(entity));
            GlStateManager.enableTexture2D();
            GlStateManager.enableAlpha();
            GL11.glAlphaFunc(GL11.GL_GREATER, 0.1F);
            GlStateManager.color(1.0F, 1.0F, 1.0F, 1.0F);
            this.mainModel.render(entity, 0.0F, 0.0F, age, 0.0F, pitch, 0.0625F);
        }
        if (tinted) this.unsetBrightness();
        this.renderLayers(entity, 0.0F, 0.0F, partialTicks, age, 0.0F, pitch, 0.0625F);
        GlStateManager.disableAlpha();
        GlStateManager.enableCull();
        GlStateManager.popMatrix();
        renderName(entity, x, y, z);
    }

    /** The texture of the entity's model. */
    protected ResourceLocation getEntityTexture(T entity) {
        return WHITE;
    }

    /** A colour the entity is overlaid with (ARGB, alpha 0 for none); the stand-in's mobs have none. */
    protected int getColorMultiplier(T entity, float partialTicks) {
        return 0;
    }

    /**
     * Sets up the tint of a hurt entity (or of its colour overlay): the second texture unit blends
     * the tint colour over the colour that reaches it, by the tint's alpha. Layers whose textures
     * do not combine (combineTextures false) are tinted only by an overlay. True when set up.
     */
    protected boolean setBrightness(T entity, float partialTicks, boolean combineTextures) {
        int overlay = this.getColorMultiplier(entity, partialTicks);
        float overlayAlpha = (float) (overlay >> 24 & 255) / 255.0F;
        boolean overlaid = overlayAlpha > 0.0F;
        boolean hurt = entity.hurtTime > 0;
        if (!overlaid && !hurt) return false;
        if (!overlaid && !combineTextures) return false;
        GL13.glActiveTexture(GL13.GL_TEXTURE1);
        GlStateManager.enableTexture2D();
        Minecraft.getMinecraft().getTextureManager().bindTexture(WHITE);
        GL11.glTexEnvi(GL11.GL_TEXTURE_ENV, GL11.GL_TEXTURE_ENV_MODE, GL13.GL_COMBINE);
        GL11.glTexEnvi(GL11.GL_TEXTURE_ENV, GL13.GL_COMBINE_RGB, GL13.GL_INTERPOLATE);
        GL11.glTexEnvi(GL11.GL_TEXTURE_ENV, GL13.GL_SOURCE0_RGB, GL13.GL_CONSTANT);
        GL11.glTexEnvi(GL11.GL_TEXTURE_ENV, GL13.GL_SOURCE1_RGB, GL13.GL_PREVIOUS);
        GL11.glTexEnvi(GL11.GL_TEXTURE_ENV, GL13.GL_SOURCE2_RGB, GL13.GL_CONSTANT);
        GL11.glTexEnvi(GL11.GL_TEXTURE_ENV, GL13.GL_OPERAND2_RGB, GL11.GL_SRC_ALPHA);
        GL11.glTexEnvi(GL11.GL_TEXTURE_ENV, GL13.GL_COMBINE_ALPHA, GL11.GL_REPLACE);
        GL11.glTexEnvi(GL11.GL_TEXTURE_ENV, GL13.GL_SOURCE0_ALPHA, GL13.GL_PREVIOUS);
        this.brightnessBuffer.clear();
        if (hurt) {
            this.brightnessBuffer.put(1.0F).put(0.0F).put(0.0F).put(0.3F);
        } else {
            this.brightnessBuffer.put((float) (overlay >> 16 & 255) / 255.0F).put((float) (overlay >> 8 & 255) / 255.0F)
                    .put((float) (overlay & 255) / 255.0F).put(overlayAlpha);
        }
        this.brightnessBuffer.flip();
        GL11.glTexEnv(GL11.GL_TEXTURE_ENV, GL11.GL_TEXTURE_ENV_COLOR, this.brightnessBuffer);
        GL13.glActiveTexture(GL13.GL_TEXTURE0);
        return true;
    }

    /** Takes the tint off again. */
    protected void unsetBrightness() {
        GL13.glActiveTexture(GL13.GL_TEXTURE1);
        GL11.glTexEnvi(GL11.GL_TEXTURE_ENV, GL11.GL_TEXTURE_ENV_MODE, GL11.GL_MODULATE);
        GlStateManager.disableTexture2D();
        GL13.glActiveTexture(GL13.GL_TEXTURE0);
    }

    @SuppressWarnings("unchecked")
    public <V extends EntityLivingBase, U extends LayerRenderer<V>> boolean addLayer(U layer) {
        return this.layerRenderers.add((LayerRenderer<T>) layer);
    }

    /** Draws the layers (cape, ...) over the model, in the order they were added. */
    protected void renderLayers(T entity, float limbSwing, float limbSwingAmount, float partialTicks, float ageInTicks,
            float netHeadYaw, float headPitch, float scale) {
        for (LayerRenderer<T> layer : this.layerRenderers) {
            boolean tinted = this.setBrightness(entity, partialTicks, layer.shouldCombineTextures());
            layer.doRenderLayer(entity, limbSwing, limbSwingAmount, partialTicks, ageInTicks, netHeadYaw, headPitch, scale);
            if (tinted) this.unsetBrightness();
        }
    }

    /** Scales or turns the model before it is drawn (giant, baby or squashed mobs); none by default. */
    protected void preRenderCallback(T entity, float partialTicks) {
    }

    /** Players' names show unless invisible; mobs' only when they have a custom name. */
    @Override
    protected boolean canRenderName(T entity) {
        EntityPlayer viewer = Minecraft.getMinecraft().thePlayer;
        if (entity == renderManager.livingPlayer || entity.isInvisibleToPlayer(viewer)) return false;
        return entity instanceof EntityPlayer || entity.hasCustomName();
    }

    @Override
    public void renderName(T entity, double x, double y, double z) {
        if (this.canRenderName(entity)) {
            double distanceSq = entity.getDistanceSqToEntity(renderManager.livingPlayer);
            float range = entity.isSneaking() ? NAME_TAG_RANGE_SNEAK : NAME_TAG_RANGE;
            if (distanceSq < (double) (range * range)) {
                String text = entity.getDisplayName().getFormattedText();
                if (entity.isSneaking()) {
                    FontRenderer font = getFontRendererFromRenderManager();
                    GlStateManager.pushMatrix();
                    GlStateManager.translate((float) x, (float) y + entity.height + 0.5F, (float) z);
                    GL11.glNormal3f(0.0F, 1.0F, 0.0F);
                    GlStateManager.rotate(-renderManager.playerViewY, 0.0F, 1.0F, 0.0F);
                    GlStateManager.rotate(renderManager.playerViewX, 1.0F, 0.0F, 0.0F);
                    GlStateManager.scale(-0.02666667F, -0.02666667F, 0.02666667F);
                    GlStateManager.translate(0.0F, 9.374999F, 0.0F);
                    GlStateManager.disableLighting();
                    GlStateManager.depthMask(false);
                    GlStateManager.enableBlend();
                    GlStateManager.disableTexture2D();
                    GlStateManager.blendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
                    int half = font.getStringWidth(text) / 2;
                    GL11.glBegin(GL11.GL_QUADS);
                    GL11.glColor4f(0.0F, 0.0F, 0.0F, 0.25F);
                    GL11.glVertex3d(-half - 1, -1, 0.0D);
                    GL11.glVertex3d(-half - 1, 8, 0.0D);
                    GL11.glVertex3d(half + 1, 8, 0.0D);
                    GL11.glVertex3d(half + 1, -1, 0.0D);
                    GL11.glEnd();
                    GlStateManager.enableTexture2D();
                    GlStateManager.depthMask(true);
                    font.drawString(text, -font.getStringWidth(text) / 2, 0, 0x20FFFFFF);
                    GlStateManager.enableLighting();
                    GlStateManager.disableBlend();
                    GlStateManager.color(1.0F, 1.0F, 1.0F, 1.0F);
                    GlStateManager.popMatrix();
                } else {
                    renderOffsetLivingLabel(entity, x, y, z, text, 0.02666667F, distanceSq);
                }
            }
        }
    }
}
