/*
 * Stand-in for the game: draws the held item in first person (renderItemInFirstPerson): the
 * stack the hand holds (itemToRender, taken from the hotbar each tick) as a block in the lower
 * right of the view, or the bare arm when the hand is empty.
 */
package net.minecraft.client.renderer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.AbstractClientPlayer;
import net.minecraft.client.renderer.block.model.ItemCameraTransforms;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.item.ItemBlock;
import net.minecraft.item.ItemStack;
import org.lwjgl.opengl.GL11;

public class ItemRenderer {
    private final Minecraft mc;
    private ItemStack itemToRender;

    public ItemRenderer(Minecraft mc) {
        this.mc = mc;
    }

    public void renderItemInFirstPerson(float partialTicks) {
        AbstractClientPlayer player = mc.thePlayer;
        GlStateManager.pushMatrix();
        if (this.itemToRender != null) {
            GlStateManager.translate(0.56F, -0.52F, -0.72F);
            this.renderItem(player, this.itemToRender, ItemCameraTransforms.TransformType.FIRST_PERSON);
        } else if (!player.isInvisible()) {
            GlStateManager.translate(0.64F, -0.6F, -0.72F);
            drawCuboid(0.18F, 0.18F, 0.5F, 0xD8A077);
        }
        GlStateManager.popMatrix();
    }

    /** The item as a cube (blocks) or a flat blade (other items) in a colour of its name. */
    public void renderItem(EntityLivingBase entity, ItemStack stack, ItemCameraTransforms.TransformType transform) {
        if (stack == null) return;
        int rgb = 0x404040 + (stack.getDisplayName().hashCode() & 0xBFBFBF);
        GlStateManager.rotate(-20F, 0F, 1F, 0F);
        if (stack.getItem() instanceof ItemBlock) {
            drawCuboid(0.3F, 0.3F, 0.3F, rgb);
        } else {
            GlStateManager.rotate(35F, 1F, 0F, 0F);
            drawCuboid(0.06F, 0.5F, 0.06F, rgb);
        }
    }

    /** Called every tick: the hand takes up the hotbar's selected stack. */
    public void updateEquippedItem() {
        itemToRender = mc.thePlayer == null ? null : mc.thePlayer.inventory.getCurrentItem();
    }

    private static void drawCuboid(float width, float height, float depth, int rgb) {
        float r = (rgb >> 16 & 255) / 255F, g = (rgb >> 8 & 255) / 255F, b = (rgb & 255) / 255F;
        float x0 = -width / 2, x1 = width / 2, y0 = -height / 2, y1 = height / 2, z0 = -depth / 2, z1 = depth / 2;
        GlStateManager.disableTexture2D();
        GlStateManager.enableDepth();
        GlStateManager.disableLighting();
        GL11.glBegin(GL11.GL_QUADS);
        GL11.glColor3f(r, g, b);
        GL11.glVertex3f(x0, y1, z0); GL11.glVertex3f(x0, y1, z1); GL11.glVertex3f(x1, y1, z1); GL11.glVertex3f(x1, y1, z0);
        GL11.glColor3f(r * 0.5F, g * 0.5F, b * 0.5F);
        GL11.glVertex3f(x0, y0, z0); GL11.glVertex3f(x1, y0, z0); GL11.glVertex3f(x1, y0, z1); GL11.glVertex3f(x0, y0, z1);
        GL11.glColor3f(r * 0.8F, g * 0.8F, b * 0.8F);
        GL11.glVertex3f(x0, y0, z0); GL11.glVertex3f(x0, y1, z0); GL11.glVertex3f(x1, y1, z0); GL11.glVertex3f(x1, y0, z0);
        GL11.glVertex3f(x0, y0, z1); GL11.glVertex3f(x1, y0, z1); GL11.glVertex3f(x1, y1, z1); GL11.glVertex3f(x0, y1, z1);
        GL11.glColor3f(r * 0.65F, g * 0.65F, b * 0.65F);
        GL11.glVertex3f(x0, y0, z0); GL11.glVertex3f(x0, y0, z1); GL11.glVertex3f(x0, y1, z1); GL11.glVertex3f(x0, y1, z0);
        GL11.glVertex3f(x1, y0, z0); GL11.glVertex3f(x1, y1, z0); GL11.glVertex3f(x1, y1, z1); GL11.glVertex3f(x1, y0, z1);
        GL11.glEnd();
        GlStateManager.enableTexture2D();
        GlStateManager.color(1F, 1F, 1F, 1F);
    }
}
