/*
 * Stand-in for the game: the shared vertex buffer of Minecraft 1.8.9. Its WorldRenderer sends the
 * vertices straight to GL (immediate mode); draw ends the shape.
 */
package net.minecraft.client.renderer;

public class Tessellator {
    private static final Tessellator instance = new Tessellator();
    private final WorldRenderer worldRenderer = new WorldRenderer();

    public static Tessellator getInstance() { return instance; }

    public WorldRenderer getWorldRenderer() { return worldRenderer; }

    public void draw() {
        worldRenderer.finishDrawing();
    }
}
