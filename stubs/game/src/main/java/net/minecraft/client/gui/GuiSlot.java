/*
 * Stand-in for the game: a scrolling list of Minecraft 1.8.9's menus, between top and bottom and
 * from left to right. It draws its backdrop, the rows in view and, over the rows scrolled out of
 * view, strips of the screen's backdrop above and below; the wheel scrolls it and a click picks the
 * row under the mouse.
 */
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.WorldRenderer;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.util.MathHelper;
import org.lwjgl.input.Mouse;
import org.lwjgl.opengl.GL11;

public abstract class GuiSlot {
    protected final Minecraft mc;
    public int width;
    public int height;
    public int top;
    public int bottom;
    public int right;
    public int left;
    public final int slotHeight;
    protected int mouseX;
    protected int mouseY;
    protected float amountScrolled;

    public GuiSlot(Minecraft mc, int width, int height, int top, int bottom, int slotHeight) {
        this.mc = mc;
        this.width = width;
        this.height = height;
        this.top = top;
        this.bottom = bottom;
        this.slotHeight = slotHeight;
        this.left = 0;
        this.right = width;
    }

    protected abstract int getSize();

    protected abstract void elementClicked(int slotIndex, boolean isDoubleClick, int mouseX, int mouseY);

    protected abstract void drawSlot(int slotIndex, int x, int y, int slotHeight, int mouseX, int mouseY);

    public int getListWidth() { return 220; }

    public void setSlotXBoundsFromLeft(int left) {
        this.left = left;
        this.right = left + width;
    }

    /** How far the rows can scroll: their height past the list's. */
    public int func_148135_f() {
        return Math.max(0, getSize() * slotHeight + 8 - (bottom - top));
    }

    /** The row at that place, or -1. */
    public int getSlotIndexFromScreenCoords(int x, int y) {
        int rowLeft = left + width / 2 - getListWidth() / 2;
        int index = (y - top - 4 + (int) amountScrolled) / slotHeight;
        boolean inside = x >= rowLeft && x < rowLeft + getListWidth() && y >= top && y < bottom && y - top - 4 + (int) amountScrolled >= 0;
        return inside && index < getSize() ? index : -1;
    }

    public void drawScreen(int mouseX, int mouseY, float partialTicks) {
        this.mouseX = mouseX;
        this.mouseY = mouseY;
        amountScrolled = MathHelper.clamp_float(amountScrolled, 0, func_148135_f());
        Tessellator tessellator = Tessellator.getInstance();
        WorldRenderer worldRenderer = tessellator.getWorldRenderer();
        mc.getTextureManager().bindTexture(Gui.optionsBackground);
        worldRenderer.begin(GL11.GL_QUADS, DefaultVertexFormats.POSITION_TEX_COLOR);
        Gui.backdrop(worldRenderer, left, top, right, bottom, (int) amountScrolled, 32, 255);
        tessellator.draw();
        int rowLeft = left + width / 2 - getListWidth() / 2 + 2;
        int rowTop = top + 4 - (int) amountScrolled;
        for (int i = 0; i < getSize(); i++) {
            int y = rowTop + i * slotHeight;
            if (y + slotHeight - 4 >= top && y <= bottom) drawSlot(i, rowLeft, y, slotHeight - 4, mouseX, mouseY);
        }
        overlayBackground(0, top, 255, 255);
        overlayBackground(bottom, height, 255, 255);
        int scroll = func_148135_f();
        if (scroll > 0) {
            int bar = MathHelper.clamp_int((bottom - top) * (bottom - top) / (getSize() * slotHeight + 8), 32, bottom - top - 8);
            int barTop = top + (int) amountScrolled * (bottom - top - bar) / scroll;
            Gui.drawRect(right - 6, top, right, bottom, 0xFF000000);
            Gui.drawRect(right - 6, barTop, right, barTop + bar, 0xFF808080);
        }
    }

    /** A strip of the screen's backdrop from startY to endY across the list, fading from startAlpha to endAlpha. */
    protected void overlayBackground(int startY, int endY, int startAlpha, int endAlpha) {
        Tessellator tessellator = Tessellator.getInstance();
        WorldRenderer worldRenderer = tessellator.getWorldRenderer();
        mc.getTextureManager().bindTexture(Gui.optionsBackground);
        GL11.glEnable(GL11.GL_BLEND);
        worldRenderer.begin(GL11.GL_QUADS, DefaultVertexFormats.POSITION_TEX_COLOR);
        worldRenderer.pos(left, endY, 0).tex(0, endY / 32F).color(64, 64, 64, endAlpha).endVertex();
        worldRenderer.pos(right, endY, 0).tex(width / 32F, endY / 32F).color(64, 64, 64, endAlpha).endVertex();
        worldRenderer.pos(right, startY, 0).tex(width / 32F, startY / 32F).color(64, 64, 64, startAlpha).endVertex();
        worldRenderer.pos(left, startY, 0).tex(0, startY / 32F).color(64, 64, 64, startAlpha).endVertex();
        tessellator.draw();
        GL11.glDisable(GL11.GL_BLEND);
    }

    /** A press on a row picks it. */
    public boolean mouseClicked(int mouseX, int mouseY, int mouseButton) {
        int index = getSlotIndexFromScreenCoords(mouseX, mouseY);
        if (mouseButton != 0 || index < 0) return false;
        elementClicked(index, false, mouseX, mouseY);
        return true;
    }

    /** The wheel scrolls the list while the mouse is over it. */
    public void handleMouseInput() {
        int wheel = Mouse.getEventDWheel();
        if (wheel != 0 && mouseX >= left && mouseX < right && mouseY >= top && mouseY < bottom) {
            amountScrolled += (wheel > 0 ? -1 : 1) * slotHeight / 2F;
        }
    }
}
