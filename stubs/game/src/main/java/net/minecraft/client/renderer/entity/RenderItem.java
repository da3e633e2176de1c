/*
 * Stand-in for the game: draws item stacks: as GUI icons (a 16 by 16 square in a colour of the
 * item's name, a smaller inner square for blocks) and, in the world, their models (see
 * SimpleBakedModel) over the placeholder item sprites. An enchanted stack shimmers with the glint
 * (renderEffect): the placeholder stripes in the glint colour, added over the model and moving
 * with the time.
 */
package net.minecraft.client.renderer.entity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.IBakedModel;
import net.minecraft.client.resources.model.SimpleBakedModel;
import net.minecraft.item.ItemBlock;
import net.minecraft.item.ItemStack;
import net.minecraft.item.Items;
import net.minecraft.util.ResourceLocation;
import org.lwjgl.opengl.GL11;

public class RenderItem {
    private static final ResourceLocation RES_ITEM_GLINT = new ResourceLocation("textures/misc/enchanted_item_glint.png");

    public void renderItemAndEffectIntoGUI(ItemStack stack, int x, int y) {
        if (stack == null || stack.getItem() == null) return;
        int rgb = 0xFF000000 | 0x404040 + (stack.getDisplayName().hashCode() & 0xBFBFBF);
        if (stack.getItem() instanceof ItemBlock) {
            Gui.drawRect(x + 1, y + 1, x + 15, y + 15, 0xFF202020);
            Gui.drawRect(x + 2, y + 2, x + 14, y + 14, rgb);
        } else {
            Gui.drawRect(x + 6, y + 1, x + 10, y + 15, rgb);
            Gui.drawRect(x + 3, y + 10, x + 13, y + 12, rgb);
        }
        // The glint over the icon's square: the model's front, 16 GUI pixels on a side.
        if (stack.hasEffect()) {
            GL11.glPushAttrib(GL11.GL_ENABLE_BIT | GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);
            GlStateManager.pushMatrix();
            GlStateManager.translate((float) x, (float) y + 16F, 0F);
            GlStateManager.scale(16F, -16F, 1F);
            GlStateManager.enableTexture2D();
            renderEffect(SimpleBakedModel.FLAT_ITEM);
            GlStateManager.popMatrix();
            GL11.glPopAttrib();
        }
    }

    /** The model of a stack: a chest's, a cube for other blocks, a flat sprite for other items. */
    public IBakedModel getItemModel(ItemStack stack) {
        if (stack.getItem() == Items.chest) return SimpleBakedModel.CHEST_ITEM;
        return stack.getItem() instanceof ItemBlock ? SimpleBakedModel.BLOCK_ITEM : SimpleBakedModel.FLAT_ITEM;
    }

    /** Draws the stack's model (its quads, centred on the origin) over the bound item sprites, then its glint. */
    public void renderItem(ItemStack stack, IBakedModel model) {
        GlStateManager.pushMatrix();
        GlStateManager.translate(-0.5F, -0.5F, -0.5F);
        // The chest renderer draws a chest, here as the block cube.
        renderModel(model == SimpleBakedModel.CHEST_ITEM ? SimpleBakedModel.BLOCK_ITEM : model, -1, stack);
        if (stack.hasEffect()) renderEffect(model);
        GlStateManager.popMatrix();
    }

    /** The glint: the stripes, scaled and sliding with the time, added over the model in the glint colour. */
    public void renderEffect(IBakedModel model) {
        GlStateManager.depthMask(false);
        GlStateManager.enableBlend();
        GlStateManager.blendFunc(GL11.GL_SRC_COLOR, GL11.GL_ONE);
        Minecraft.getMinecraft().getTextureManager().bindTexture(RES_ITEM_GLINT);
        GlStateManager.matrixMode(GL11.GL_TEXTURE);
        GlStateManager.pushMatrix();
        GlStateManager.scale(8.0F, 8.0F, 8.0F);
        float slide = (float) (Minecraft.getSystemTime() % 3000L) / 3000.0F / 8.0F;
        GlStateManager.translate(slide, 0.0F, 0.0F);
        GlStateManager.rotate(-50.0F, 0.0F, 0.0F, 1.0F);
        renderModel(model, 0xFF8040CC, null);
        GlStateManager.popMatrix();
        GlStateManager.matrixMode(GL11.GL_MODELVIEW);
        GlStateManager.blendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
        GlStateManager.depthMask(true);
        Minecraft.getMinecraft().getTextureManager().bindTexture(new ResourceLocation("textures/atlas/blocks.png"));
    }

    /** The quads in one colour (ARGB), or, with a stack, tinted quads in the item's colour. */
    private void renderModel(IBakedModel model, int color, ItemStack stack) {
        GL11.glBegin(GL11.GL_QUADS);
        for (BakedQuad quad : model.getGeneralQuads()) {
            int argb = stack != null && quad.hasTintIndex()
                    ? 0xFF000000 | stack.getItem().getColorFromItemStack(stack, quad.getTintIndex()) : color;
            GL11.glColor4ub((byte) (argb >> 16), (byte) (argb >> 8), (byte) argb, (byte) (argb >>> 24));
            int[] data = quad.getVertexData();
            for (int at = 0; at < data.length; at += 7) {
                GL11.glTexCoord2f(Float.intBitsToFloat(data[at + 4]), Float.intBitsToFloat(data[at + 5]));
                GL11.glVertex3f(Float.intBitsToFloat(data[at]), Float.intBitsToFloat(data[at + 1]), Float.intBitsToFloat(data[at + 2]));
            }
        }
        GL11.glEnd();
        GlStateManager.color(1F, 1F, 1F, 1F);
    }
}
