/*
 * Stand-in for the game: the one shared WorldRenderer; draw ends what it began.
 */
package net.minecraft.client.renderer;

public class Tessellator {
    private static final Tessellator INSTANCE = new Tessellator();
    private final WorldRenderer worldRenderer = new WorldRenderer();

    public static Tessellator getInstance() { return INSTANCE; }

    public WorldRenderer getWorldRenderer() { return worldRenderer; }

    public void draw() { worldRenderer.finishDrawing(); }
}
