/*
 * Stand-in for the game: a menu button of Minecraft 1.8.9, drawn as a plain rectangle (the
 * widgets texture is a blank placeholder) with its label; lighter while the mouse is over it.
 */
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.audio.PositionedSoundRecord;
import net.minecraft.client.audio.SoundHandler;
import net.minecraft.util.ResourceLocation;
import org.lwjgl.opengl.GL11;

public class GuiButton extends Gui {
    protected static final ResourceLocation buttonTextures = new ResourceLocation("textures/gui/widgets.png");
    public int width;
    public int height;
    public int xPosition;
    public int yPosition;
    public String displayString;
    public int id;
    public boolean enabled = true;
    public boolean visible = true;
    protected boolean hovered;

    public GuiButton(int id, int x, int y, String text) {
        this(id, x, y, 200, 20, text);
    }

    public GuiButton(int id, int x, int y, int width, int height, String text) {
        this.id = id;
        this.xPosition = x;
        this.yPosition = y;
        this.width = width;
        this.height = height;
        this.displayString = text;
    }

    public void drawButton(Minecraft mc, int mouseX, int mouseY) {
        if (!visible) return;
        hovered = mouseX >= xPosition && mouseY >= yPosition && mouseX < xPosition + width && mouseY < yPosition + height;
        // The face from the widgets texture (a blank placeholder): dark when disabled, grey, blue-grey when hovered.
        mc.getTextureManager().bindTexture(buttonTextures);
        int state = getHoverState(hovered);
        Gui.color(state == 0 ? 0xFF2A2A2A : state == 2 ? 0xFF7E88BF : 0xFF6F6F6F);
        drawTexturedModalRect(xPosition, yPosition, 0, 46 + state * 20, width, height);
        GL11.glColor4f(1, 1, 1, 1);
        mouseDragged(mc, mouseX, mouseY);
        int text = !enabled ? 0xA0A0A0 : hovered ? 0xFFFFA0 : 0xE0E0E0;
        drawCenteredString(mc.fontRendererObj, displayString, xPosition + width / 2, yPosition + (height - 8) / 2, text);
    }

    /** 0 disabled, 1 normal, 2 under the mouse: which face of the widgets texture the button shows. */
    protected int getHoverState(boolean mouseOver) {
        return !enabled ? 0 : mouseOver ? 2 : 1;
    }

    /** Called on every draw; sliders follow the mouse here while held and draw their knob. */
    protected void mouseDragged(Minecraft mc, int mouseX, int mouseY) {
    }

    public void mouseReleased(int mouseX, int mouseY) {
    }

    public boolean mousePressed(Minecraft mc, int mouseX, int mouseY) {
        return enabled && visible && mouseX >= xPosition && mouseY >= yPosition && mouseX < xPosition + width
                && mouseY < yPosition + height;
    }

    public boolean isMouseOver() { return hovered; }

    /** The click every button makes when pressed. */
    public void playPressSound(SoundHandler soundHandler) {
        soundHandler.playSound(PositionedSoundRecord.create(new ResourceLocation("gui.button.press"), 1.0F));
    }
}
