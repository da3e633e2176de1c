/*
 * Stand-in for the game: the layer that draws worn armour over a living entity's model: each
 * piece on a grown copy of the model, in its material's (placeholder) texture, and with the
 * enchantment glint (renderGlint: the glint stripes, sliding with time, added over the piece) when
 * it is enchanted.
 */
package net.minecraft.client.renderer.entity.layers;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.ModelBase;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.entity.RendererLivingEntity;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.item.ItemArmor;
import net.minecraft.item.ItemStack;
import net.minecraft.util.ResourceLocation;
import org.lwjgl.opengl.GL11;

public abstract class LayerArmorBase<T extends ModelBase> implements LayerRenderer<EntityLivingBase> {
    protected static final ResourceLocation ENCHANTED_ITEM_GLINT_RES = new ResourceLocation("textures/misc/enchanted_item_glint.png");
    protected T modelLeggings;
    protected T modelArmor;
    private final RendererLivingEntity<?> renderer;

    public LayerArmorBase(RendererLivingEntity<?> renderer) {
        this.renderer = renderer;
        this.initArmor();
    }

    protected abstract void initArmor();

    /** Shows only the parts of the model the piece in that slot covers (4 helmet ... 1 boots). */
    protected abstract void setModelPartVisible(T model, int armorSlot);

    @Override
    public void doRenderLayer(EntityLivingBase entity, float limbSwing, float limbSwingAmount, float partialTicks,
            float ageInTicks, float netHeadYaw, float headPitch, float scale) {
        for (int slot = 4; slot >= 1; slot--) {
            renderLayer(entity, limbSwing, limbSwingAmount, partialTicks, ageInTicks, netHeadYaw, headPitch, scale, slot);
        }
    }

    @Override
    public boolean shouldCombineTextures() {
        return false;
    }

    private void renderLayer(EntityLivingBase entity, float limbSwing, float limbSwingAmount, float partialTicks,
            float ageInTicks, float netHeadYaw, float headPitch, float scale, int armorSlot) {
        ItemStack stack = entity.getCurrentArmor(armorSlot - 1);
        if (stack == null || !(stack.getItem() instanceof ItemArmor)) return;
        ItemArmor armor = (ItemArmor) stack.getItem();
        T model = armorSlot == 2 ? modelLeggings : modelArmor;
        setModelPartVisible(model, armorSlot);
        Minecraft.getMinecraft().getTextureManager().bindTexture(new ResourceLocation("textures/models/armor/"
                + armor.getArmorMaterial().getName() + "_layer_" + (armorSlot == 2 ? 2 : 1) + ".png"));
        GlStateManager.enableTexture2D();
        GlStateManager.color(1.0F, 1.0F, 1.0F, 1.0F);
        model.render(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch, scale);
        if (stack.hasEffect()) renderGlint(entity, model, limbSwing, limbSwingAmount, partialTicks, ageInTicks, netHeadYaw, headPitch, scale);
    }

    /** The glint over the piece just drawn: the stripes in the glint colour, a third of their size, sliding up with time. */
    private void renderGlint(EntityLivingBase entity, T model, float limbSwing, float limbSwingAmount, float partialTicks,
            float ageInTicks, float netHeadYaw, float headPitch, float scale) {
        float time = entity.ticksExisted + partialTicks;
        Minecraft.getMinecraft().getTextureManager().bindTexture(ENCHANTED_ITEM_GLINT_RES);
        GlStateManager.enableBlend();
        GL11.glDepthFunc(GL11.GL_EQUAL);
        GlStateManager.depthMask(false);
        GlStateManager.blendFunc(GL11.GL_SRC_COLOR, GL11.GL_ONE);
        float intensity = 0.76F;
        GlStateManager.color(0.5F * intensity, 0.25F * intensity, 0.8F * intensity, 1.0F);
        GlStateManager.matrixMode(GL11.GL_TEXTURE);
        GlStateManager.pushMatrix();
        GlStateManager.scale(0.33333334F, 0.33333334F, 0.33333334F);
        GlStateManager.rotate(30.0F, 0.0F, 0.0F, 1.0F);
        GlStateManager.translate(0.0F, time / 1000.0F * 20.0F, 0.0F);
        GlStateManager.matrixMode(GL11.GL_MODELVIEW);
        model.render(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch, scale);
        GlStateManager.matrixMode(GL11.GL_TEXTURE);
        GlStateManager.popMatrix();
        GlStateManager.matrixMode(GL11.GL_MODELVIEW);
        GlStateManager.color(1.0F, 1.0F, 1.0F, 1.0F);
        GlStateManager.depthMask(true);
        GL11.glDepthFunc(GL11.GL_LEQUAL);
        GlStateManager.blendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
        GlStateManager.disableBlend();
    }
}
