/*
 * Stand-in for the game: the one Tessellator that draws what was put into its WorldRenderer.
 */
package net.minecraft.client.renderer;

import org.lwjgl.opengl.GL11;

public class Tessellator {
    private static final Tessellator instance = new Tessellator();
    private final WorldRenderer worldRenderer = new WorldRenderer();

    public static Tessellator getInstance() { return instance; }

    public WorldRenderer getWorldRenderer() { return worldRenderer; }

    /** Draws the buffered vertices in their colours and empties the buffer. */
    public void draw() {
        GL11.glBegin(worldRenderer.drawMode);
        for (double[] vertex : worldRenderer.vertices) {
            GL11.glColor4d(vertex[3], vertex[4], vertex[5], vertex[6]);
            GL11.glVertex3d(vertex[0], vertex[1], vertex[2]);
        }
        GL11.glEnd();
        worldRenderer.vertices.clear();
    }
}
