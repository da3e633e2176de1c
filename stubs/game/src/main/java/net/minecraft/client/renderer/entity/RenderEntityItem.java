/*
 * Stand-in for the game: the renderer of dropped items: the item's model (a flat sprite, or a
 * small cube for blocks) bobbing and turning over the ground, one copy or a few for a bigger
 * stack.
 */
package net.minecraft.client.renderer.entity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.block.model.ItemTransformVec3f;
import net.minecraft.client.resources.model.IBakedModel;
import net.minecraft.entity.item.EntityItem;
import net.minecraft.item.ItemStack;
import net.minecraft.util.MathHelper;
import net.minecraft.util.ResourceLocation;
import org.lwjgl.opengl.GL11;

public class RenderEntityItem extends Render<EntityItem> {
    private static final ResourceLocation ITEM_SPRITES = new ResourceLocation("textures/atlas/blocks.png");

    public RenderEntityItem(RenderManager renderManager) {
        super(renderManager);
    }

    @Override
    public void doRender(EntityItem entity, double x, double y, double z, float yaw, float partialTicks) {
        ItemStack stack = entity.getEntityItem();
        RenderItem itemRenderer = Minecraft.getMinecraft().getRenderItem();
        IBakedModel model = itemRenderer.getItemModel(stack);
        Minecraft.getMinecraft().getTextureManager().bindTexture(ITEM_SPRITES);
        GlStateManager.enableTexture2D();
        GlStateManager.disableLighting();
        GlStateManager.disableCull();
        GlStateManager.enableAlpha();
        GL11.glAlphaFunc(GL11.GL_GREATER, 0.1F);
        GlStateManager.pushMatrix();
        int copies = func_177077_a(entity, x, y, z, partialTicks, model);
        ItemTransformVec3f ground = model.getItemCameraTransforms().ground;
        for (int i = 0; i < copies; i++) {
            GlStateManager.pushMatrix();
            // Copies of a flat item lie one behind the other, of a block a little apart.
            if (model.isGui3d()) GlStateManager.translate(i * 0.07F, i * 0.05F, i * -0.06F);
            else GlStateManager.translate(0.0F, 0.0F, i * 0.046875F);
            GlStateManager.scale(ground.scale.x, ground.scale.y, ground.scale.z);
            itemRenderer.renderItem(stack, model);
            GlStateManager.popMatrix();
        }
        GlStateManager.popMatrix();
        GlStateManager.enableCull();
        GlStateManager.disableAlpha();
        if (canRenderName(entity)) renderName(entity, x, y, z);
    }

    /** Places the dropped item: bobbing over its place and turning; returns how many copies show its stack. */
    private int func_177077_a(EntityItem entity, double x, double y, double z, float partialTicks, IBakedModel model) {
        int count = entity.getEntityItem().stackSize;
        int copies = count > 48 ? 5 : count > 32 ? 4 : count > 16 ? 3 : count > 1 ? 2 : 1;
        float age = entity.getAge() + partialTicks;
        float bob = MathHelper.sin(age / 10.0F + entity.hoverStart) * 0.1F + 0.1F;
        float lift = model.getItemCameraTransforms().ground.scale.y;
        GlStateManager.translate((float) x, (float) y + bob + 0.5F * lift, (float) z);
        GlStateManager.rotate((age / 20.0F + entity.hoverStart) * (180F / (float) Math.PI), 0.0F, 1.0F, 0.0F);
        return copies;
    }
}
