/*
 * Stand-in for the game: switches the lighting item icons are drawn with; the stand-in draws
 * icons unlit, so it turns lighting off.
 */
package net.minecraft.client.renderer;

public final class RenderHelper {
    private RenderHelper() {
    }

    public static void enableGUIStandardItemLighting() { GlStateManager.disableLighting(); }

    public static void disableStandardItemLighting() { GlStateManager.disableLighting(); }
}
