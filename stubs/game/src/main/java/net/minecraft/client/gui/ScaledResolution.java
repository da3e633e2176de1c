/*
 * Stand-in for the game: the GUI scale of Minecraft 1.8.9. The factor grows while the window stays
 * at least 320x240 scaled pixels, up to the guiScale option (0 = as large as fits).
 */
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;

public class ScaledResolution {
    private final double scaledWidthD;
    private final double scaledHeightD;
    private final int scaledWidth;
    private final int scaledHeight;
    private int scaleFactor;

    public ScaledResolution(Minecraft mc) {
        int width = mc.displayWidth;
        int height = mc.displayHeight;
        scaleFactor = 1;
        int limit = mc.gameSettings.guiScale == 0 ? 1000 : mc.gameSettings.guiScale;
        while (scaleFactor < limit && width / (scaleFactor + 1) >= 320 && height / (scaleFactor + 1) >= 240) {
            ++scaleFactor;
        }
        scaledWidthD = (double) width / scaleFactor;
        scaledHeightD = (double) height / scaleFactor;
        scaledWidth = (int) Math.ceil(scaledWidthD);
        scaledHeight = (int) Math.ceil(scaledHeightD);
    }

    public int getScaledWidth() { return scaledWidth; }

    public int getScaledHeight() { return scaledHeight; }

    public double getScaledWidth_double() { return scaledWidthD; }

    public double getScaledHeight_double() { return scaledHeightD; }

    public int getScaleFactor() { return scaleFactor; }
}
