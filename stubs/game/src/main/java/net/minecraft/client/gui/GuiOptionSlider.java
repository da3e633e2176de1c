/*
 * Stand-in for the game: the slider of a numeric option (such as the field of view) in the
 * Options screen of Minecraft 1.8.9. A press sets the value under the mouse and the knob follows
 * the mouse while held; each change goes to the option at once.
 */
package net.minecraft.client.gui;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.util.MathHelper;
import org.lwjgl.opengl.GL11;

public class GuiOptionSlider extends GuiButton {
    /** The knob's place, 0 (left) to 1 (right). */
    private float sliderValue;
    public boolean dragging;
    private final String name;
    private final float minValue;
    private final float maxValue;
    private final Consumer<Float> option;

    public GuiOptionSlider(int id, int x, int y, String name, float minValue, float maxValue, float value, Consumer<Float> option) {
        super(id, x, y, 150, 20, "");
        this.name = name;
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.option = option;
        this.sliderValue = (value - minValue) / (maxValue - minValue);
        this.displayString = name + ": " + Math.round(value);
    }

    /** A slider's face stays the plain one; its knob shows the hover. */
    @Override
    protected int getHoverState(boolean mouseOver) {
        return 0;
    }

    @Override
    protected void mouseDragged(Minecraft mc, int mouseX, int mouseY) {
        if (!visible) return;
        if (dragging) slide(mouseX);
        mc.getTextureManager().bindTexture(buttonTextures);
        GL11.glColor4f(0.8F, 0.8F, 0.8F, 1);
        drawTexturedModalRect(xPosition + (int) (sliderValue * (width - 8)), yPosition, 0, 66, 8, 20);
        GL11.glColor4f(1, 1, 1, 1);
    }

    @Override
    public boolean mousePressed(Minecraft mc, int mouseX, int mouseY) {
        if (!super.mousePressed(mc, mouseX, mouseY)) return false;
        slide(mouseX);
        dragging = true;
        return true;
    }

    @Override
    public void mouseReleased(int mouseX, int mouseY) {
        dragging = false;
    }

    private void slide(int mouseX) {
        sliderValue = MathHelper.clamp_float((mouseX - (xPosition + 4)) / (float) (width - 8), 0F, 1F);
        float value = Math.round(minValue + (maxValue - minValue) * sliderValue);
        option.accept(value);
        displayString = name + ": " + Math.round(value);
    }
}
