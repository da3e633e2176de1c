/*
 * Stand-in for the game: the buffer a shape's vertices (position and colour) are put into, one by
 * one, until the Tessellator draws them.
 */
package net.minecraft.client.renderer;

import java.util.ArrayList;
import java.util.List;

public class WorldRenderer {
    int drawMode;
    /** x, y, z, red, green, blue, alpha of each vertex put in. */
    final List<double[]> vertices = new ArrayList<>();
    private final double[] next = {0, 0, 0, 1, 1, 1, 1};

    /** Starts a shape of that GL mode (GL_QUADS, GL_LINES, ...). */
    public void begin(int glMode) {
        drawMode = glMode;
        vertices.clear();
    }

    public WorldRenderer pos(double x, double y, double z) {
        next[0] = x;
        next[1] = y;
        next[2] = z;
        return this;
    }

    public WorldRenderer color(float red, float green, float blue, float alpha) {
        next[3] = red;
        next[4] = green;
        next[5] = blue;
        next[6] = alpha;
        return this;
    }

    public void endVertex() { vertices.add(next.clone()); }
}
