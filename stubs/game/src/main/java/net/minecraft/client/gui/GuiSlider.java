/*
 * Stand-in for the game: the general slider of Minecraft 1.8.9's menus, between a least and a
 * greatest value; the Options screen uses one for the brightness. A press sets the value under
 * the mouse, the knob follows the mouse while held, and each change goes to the responder.
 */
package net.minecraft.client.gui;

import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.util.MathHelper;
import org.lwjgl.opengl.GL11;

public class GuiSlider extends GuiButton {
    /** The knob's place, 0 (left) to 1 (right). */
    private float sliderPosition;
    public boolean isMouseDown;
    private final String name;
    private final float min;
    private final float max;
    private final Consumer<Float> responder;

    public GuiSlider(Consumer<Float> responder, int id, int x, int y, String name, float min, float max, float value) {
        super(id, x, y, 150, 20, "");
        this.responder = responder;
        this.name = name;
        this.min = min;
        this.max = max;
        this.sliderPosition = (value - min) / (max - min);
        this.displayString = label();
    }

    public float getSliderValue() {
        return min + (max - min) * sliderPosition;
    }

    private String label() {
        return String.format(Locale.ROOT, "%s: %.2f", name, getSliderValue());
    }

    @Override
    protected int getHoverState(boolean mouseOver) {
        return 0;
    }

    @Override
    protected void mouseDragged(Minecraft mc, int mouseX, int mouseY) {
        if (!visible) return;
        if (isMouseDown) slide(mouseX);
        mc.getTextureManager().bindTexture(buttonTextures);
        GL11.glColor4f(0.8F, 0.8F, 0.8F, 1);
        drawTexturedModalRect(xPosition + (int) (sliderPosition * (width - 8)), yPosition, 0, 66, 8, 20);
        GL11.glColor4f(1, 1, 1, 1);
    }

    @Override
    public boolean mousePressed(Minecraft mc, int mouseX, int mouseY) {
        if (!super.mousePressed(mc, mouseX, mouseY)) return false;
        slide(mouseX);
        isMouseDown = true;
        return true;
    }

    @Override
    public void mouseReleased(int mouseX, int mouseY) {
        isMouseDown = false;
    }

    private void slide(int mouseX) {
        sliderPosition = MathHelper.clamp_float((mouseX - (xPosition + 4)) / (float) (width - 8), 0F, 1F);
        displayString = label();
        responder.accept(getSliderValue());
    }
}
