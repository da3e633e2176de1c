/*
 * Stand-in for the game: the loading screen Minecraft 1.8.9 draws while a world loads, between
 * two frames of the game loop: a title, a line of text and a progress bar, shown at once.
 */
package net.minecraft.client;

import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.ScaledResolution;
import org.lwjgl.opengl.GL11;

public class LoadingScreenRenderer {
    private final Minecraft mc;
    private String message = "";
    private String currentlyDisplayedText = "";

    public LoadingScreenRenderer(Minecraft mc) {
        this.mc = mc;
    }

    /** The title, with no progress yet. */
    public void resetProgressAndMessage(String message) {
        this.message = message;
        setLoadingProgress(-1);
    }

    public void displayLoadingString(String text) {
        this.currentlyDisplayedText = text;
        setLoadingProgress(-1);
    }

    /** Draws the screen with the bar filled to progress percent (none below 0) and shows it. */
    public void setLoadingProgress(int progress) {
        ScaledResolution resolution = new ScaledResolution(mc);
        int width = resolution.getScaledWidth();
        int height = resolution.getScaledHeight();
        GL11.glViewport(0, 0, mc.displayWidth, mc.displayHeight);
        mc.entityRenderer.setupOverlayRendering();
        Gui.drawRect(0, 0, width, height, 0xFF404040);
        if (progress >= 0) {
            Gui.drawRect(width / 2 - 50, height / 2 + 16, width / 2 + 50, height / 2 + 18, 0xFF808080);
            Gui.drawRect(width / 2 - 50, height / 2 + 16, width / 2 - 50 + progress, height / 2 + 18, 0xFF80FF80);
        }
        mc.fontRendererObj.drawStringWithShadow(message, (width - mc.fontRendererObj.getStringWidth(message)) / 2, height / 2 - 4 - 16, 0xFFFFFF);
        mc.fontRendererObj.drawStringWithShadow(currentlyDisplayedText, (width - mc.fontRendererObj.getStringWidth(currentlyDisplayedText)) / 2, height / 2 - 4 + 8, 0xFFFFFF);
        mc.updateDisplay();
    }
}
