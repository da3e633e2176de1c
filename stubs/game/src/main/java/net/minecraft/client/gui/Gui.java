/*
 * Stand-in for the game: the drawing helpers every GUI element of Minecraft 1.8.9 inherits
 * (filled rectangles, gradients, text).
 */
package net.minecraft.client.gui;

import net.minecraft.client.renderer.WorldRenderer;
import net.minecraft.util.ResourceLocation;
import org.lwjgl.opengl.GL11;

public class Gui {
    /** The tiled backdrop of menus and lists (a blank placeholder texture, tinted by the vertex colour). */
    public static final ResourceLocation optionsBackground = new ResourceLocation("textures/gui/options_background.png");
    protected float zLevel;

    /** Fills the rectangle with an ARGB colour; the corners may come in either order. */
    public static void drawRect(int left, int top, int right, int bottom, int color) {
        if (left < right) {
            int swap = left;
            left = right;
            right = swap;
        }
        if (top < bottom) {
            int swap = top;
            top = bottom;
            bottom = swap;
        }
        GL11.glEnable(GL11.GL_BLEND);
        GL11.glDisable(GL11.GL_TEXTURE_2D);
        GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
        color(color);
        GL11.glBegin(GL11.GL_QUADS);
        GL11.glVertex3f(left, bottom, 0);
        GL11.glVertex3f(right, bottom, 0);
        GL11.glVertex3f(right, top, 0);
        GL11.glVertex3f(left, top, 0);
        GL11.glEnd();
        GL11.glEnable(GL11.GL_TEXTURE_2D);
        GL11.glDisable(GL11.GL_BLEND);
        GL11.glColor4f(1, 1, 1, 1);
    }

    static void color(int argb) {
        GL11.glColor4f((argb >> 16 & 255) / 255F, (argb >> 8 & 255) / 255F, (argb & 255) / 255F,
                (argb >>> 24) / 255F);
    }

    /** Fills the rectangle with a vertical gradient from startColor (top) to endColor (bottom). */
    protected void drawGradientRect(int left, int top, int right, int bottom, int startColor, int endColor) {
        GL11.glDisable(GL11.GL_TEXTURE_2D);
        GL11.glEnable(GL11.GL_BLEND);
        GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
        GL11.glShadeModel(GL11.GL_SMOOTH);
        GL11.glBegin(GL11.GL_QUADS);
        color(startColor);
        GL11.glVertex3f(right, top, zLevel);
        GL11.glVertex3f(left, top, zLevel);
        color(endColor);
        GL11.glVertex3f(left, bottom, zLevel);
        GL11.glVertex3f(right, bottom, zLevel);
        GL11.glEnd();
        GL11.glShadeModel(GL11.GL_FLAT);
        GL11.glDisable(GL11.GL_BLEND);
        GL11.glEnable(GL11.GL_TEXTURE_2D);
        GL11.glColor4f(1, 1, 1, 1);
    }

    public void drawCenteredString(FontRenderer font, String text, int x, int y, int color) {
        font.drawStringWithShadow(text, (float) (x - font.getStringWidth(text) / 2), (float) y, color);
    }

    public void drawString(FontRenderer font, String text, int x, int y, int color) {
        font.drawStringWithShadow(text, (float) x, (float) y, color);
    }

    /** A part of the bound texture (256x256 texels) at x, y, tinted by the current colour. */
    public void drawTexturedModalRect(int x, int y, int textureX, int textureY, int width, int height) {
        float texel = 1 / 256F;
        GL11.glBegin(GL11.GL_QUADS);
        GL11.glTexCoord2f(textureX * texel, (textureY + height) * texel);
        GL11.glVertex3f(x, y + height, zLevel);
        GL11.glTexCoord2f((textureX + width) * texel, (textureY + height) * texel);
        GL11.glVertex3f(x + width, y + height, zLevel);
        GL11.glTexCoord2f((textureX + width) * texel, textureY * texel);
        GL11.glVertex3f(x + width, y, zLevel);
        GL11.glTexCoord2f(textureX * texel, textureY * texel);
        GL11.glVertex3f(x, y, zLevel);
        GL11.glEnd();
    }

    /** The four vertices of a backdrop quad, its 32-unit tiles scrolled down by scroll units, in a grey shade. */
    static void backdrop(WorldRenderer renderer, int left, int top, int right, int bottom, float scroll, int shade, int alpha) {
        renderer.pos(left, bottom, 0).tex(left / 32F, (bottom + scroll) / 32F).color(shade, shade, shade, alpha).endVertex();
        renderer.pos(right, bottom, 0).tex(right / 32F, (bottom + scroll) / 32F).color(shade, shade, shade, alpha).endVertex();
        renderer.pos(right, top, 0).tex(right / 32F, (top + scroll) / 32F).color(shade, shade, shade, alpha).endVertex();
        renderer.pos(left, top, 0).tex(left / 32F, (top + scroll) / 32F).color(shade, shade, shade, alpha).endVertex();
    }
}
