/*
 * Stand-in for the game: the frame buffer the game draws into in Minecraft 1.8.9. The stand-in
 * draws straight into the window and, when the frame is done, copies it into this buffer's
 * texture, which so holds the last frame drawn (what a screenshot reads).
 */
package net.minecraft.client.shader;

import org.lwjgl.opengl.GL11;

public class Framebuffer {
    public int framebufferWidth;
    public int framebufferHeight;
    public int framebufferTexture;

    public Framebuffer(int width, int height) {
        this.framebufferWidth = width;
        this.framebufferHeight = height;
        this.framebufferTexture = GL11.glGenTextures();
    }

    /** Binds the window, which is where the stand-in draws; the viewport is left as it is when false. */
    public void bindFramebuffer(boolean viewport) {
        if (viewport) GL11.glViewport(0, 0, framebufferWidth, framebufferHeight);
    }

    /** The frame is done: the window's back buffer, before it is shown, goes into the texture. */
    public void unbindFramebuffer() {
        int bound = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, framebufferTexture);
        GL11.glCopyTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, 0, 0, framebufferWidth, framebufferHeight, 0);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, bound);
    }

    public void deleteFramebuffer() {
        GL11.glDeleteTextures(framebufferTexture);
    }
}
