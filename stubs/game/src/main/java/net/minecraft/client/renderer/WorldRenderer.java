/*
 * Stand-in for the game: the vertex builder of Minecraft 1.8.9. begin opens a GL shape of that
 * mode; each vertex's texture position and colour go to GL before its position at endVertex.
 */
package net.minecraft.client.renderer;

import net.minecraft.client.renderer.vertex.VertexFormat;
import org.lwjgl.opengl.GL11;

public class WorldRenderer {
    private double x;
    private double y;
    private double z;

    public void begin(int glMode, VertexFormat format) {
        GL11.glBegin(glMode);
    }

    public WorldRenderer pos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
        return this;
    }

    public WorldRenderer tex(double u, double v) {
        GL11.glTexCoord2d(u, v);
        return this;
    }

    public WorldRenderer color(int red, int green, int blue, int alpha) {
        GL11.glColor4ub((byte) red, (byte) green, (byte) blue, (byte) alpha);
        return this;
    }

    public void endVertex() {
        GL11.glVertex3d(x, y, z);
    }

    public void finishDrawing() {
        GL11.glEnd();
        GL11.glColor4f(1, 1, 1, 1);
    }
}
