/*
 * Stand-in for the game: the vertex builder of Minecraft 1.8.9. begin opens a GL shape of that
 * mode; each vertex goes straight to GL (immediate mode) at endVertex, with its texture position
 * and, once color was given, its colour; Tessellator.draw ends the shape.
 */
package net.minecraft.client.renderer;

import net.minecraft.client.renderer.vertex.VertexFormat;
import org.lwjgl.opengl.GL11;

public class WorldRenderer {
    private double x, y, z, u, v;
    private double xOffset, yOffset, zOffset;
    private float red = 1, green = 1, blue = 1, alpha = 1;
    private boolean colored;

    public void begin(int glMode, VertexFormat format) {
        colored = false;
        GL11.glBegin(glMode);
    }

    /** Added to every position from now on. */
    public void setTranslation(double x, double y, double z) {
        xOffset = x;
        yOffset = y;
        zOffset = z;
    }

    public WorldRenderer pos(double x, double y, double z) {
        this.x = x + xOffset;
        this.y = y + yOffset;
        this.z = z + zOffset;
        return this;
    }

    public WorldRenderer tex(double u, double v) {
        this.u = u;
        this.v = v;
        return this;
    }

    public WorldRenderer color(float red, float green, float blue, float alpha) {
        this.red = red;
        this.green = green;
        this.blue = blue;
        this.alpha = alpha;
        colored = true;
        return this;
    }

    public WorldRenderer color(int red, int green, int blue, int alpha) {
        return color(red / 255F, green / 255F, blue / 255F, alpha / 255F);
    }

    public void endVertex() {
        if (colored) GL11.glColor4f(red, green, blue, alpha);
        GL11.glTexCoord2d(u, v);
        GL11.glVertex3d(x, y, z);
    }

    /** A baked quad's four vertices, each x, y, z (float bits), colour (ARGB), u, v (float bits), ... */
    public void addVertexData(int[] data) {
        int stride = data.length / 4;
        for (int i = 0; i < 4; i++) {
            int at = i * stride, c = data[at + 3];
            pos(Float.intBitsToFloat(data[at]), Float.intBitsToFloat(data[at + 1]), Float.intBitsToFloat(data[at + 2]))
                    .color((c >> 16 & 255) / 255F, (c >> 8 & 255) / 255F, (c & 255) / 255F, (c >>> 24) / 255F)
                    .tex(Float.intBitsToFloat(data[at + 4]), Float.intBitsToFloat(data[at + 5])).endVertex();
        }
    }

    public void finishDrawing() {
        GL11.glEnd();
        if (colored) GL11.glColor4f(1, 1, 1, 1);
    }
}
