/*
 * Stand-in for the game: the renderer of dropped items: a small cube that bobs and turns over
 * the ground, in a colour of the item's name.
 */
package net.minecraft.client.renderer.entity;

import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.entity.item.EntityItem;
import net.minecraft.util.MathHelper;

public class RenderEntityItem extends Render<EntityItem> {
    public RenderEntityItem(RenderManager renderManager) {
        super(renderManager);
    }

    @Override
    public void doRender(EntityItem entity, double x, double y, double z, float yaw, float partialTicks) {
        float age = entity.getAge() + partialTicks;
        float bob = MathHelper.sin(age / 10.0F + entity.hoverStart) * 0.1F + 0.1F;
        GlStateManager.pushMatrix();
        GlStateManager.translate((float) x, (float) y + bob + 0.1F, (float) z);
        GlStateManager.rotate((age / 20.0F + entity.hoverStart) * (180F / (float) Math.PI), 0.0F, 1.0F, 0.0F);
        int rgb = 0x404040 + (entity.getEntityItem().getDisplayName().hashCode() & 0xBFBFBF);
        drawBox(0, 0, 0, 0.25F, 0.25F, rgb);
        GlStateManager.popMatrix();
        if (canRenderName(entity)) renderName(entity, x, y, z);
    }
}
