/*
 * Stand-in for the game: the frame buffer the game draws into in Minecraft 1.8.9. The stand-in
 * draws straight into the window, so this only names the window's size.
 */
package net.minecraft.client.shader;

import org.lwjgl.opengl.GL11;

public class Framebuffer {
    public int framebufferWidth;
    public int framebufferHeight;

    public Framebuffer(int width, int height) {
        this.framebufferWidth = width;
        this.framebufferHeight = height;
    }

    /** Binds the window, which is where the stand-in draws; the viewport is left as it is when false. */
    public void bindFramebuffer(boolean viewport) {
        if (viewport) GL11.glViewport(0, 0, framebufferWidth, framebufferHeight);
    }
}
