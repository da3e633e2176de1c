/*
 * Stand-in for the game: Minecraft 1.8.9's wrapper of GL state calls. The real one caches state
 * to skip repeated calls; this one passes every call straight to GL.
 */
package net.minecraft.client.renderer;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;

/**
 * Passes each call to GL at once, even when the state already has that value, whereas the game's
 * GlStateManager skips enable, disable and similar calls that match its cached state, so raw GL11
 * calls mixed in here cannot leave it out of step.
 */
public final class GlStateManager {
    private GlStateManager() {
    }

    public static void pushMatrix() { GL11.glPushMatrix(); }

    public static void popMatrix() { GL11.glPopMatrix(); }

    public static void translate(float x, float y, float z) { GL11.glTranslatef(x, y, z); }

    public static void translate(double x, double y, double z) { GL11.glTranslated(x, y, z); }

    public static void scale(float x, float y, float z) { GL11.glScalef(x, y, z); }

    public static void rotate(float angle, float x, float y, float z) { GL11.glRotatef(angle, x, y, z); }

    public static void color(float red, float green, float blue, float alpha) { GL11.glColor4f(red, green, blue, alpha); }

    public static void color(float red, float green, float blue) { GL11.glColor4f(red, green, blue, 1F); }

    public static void bindTexture(int texture) { GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture); }

    public static void enableTexture2D() { GL11.glEnable(GL11.GL_TEXTURE_2D); }

    public static void disableTexture2D() { GL11.glDisable(GL11.GL_TEXTURE_2D); }

    public static void enableBlend() { GL11.glEnable(GL11.GL_BLEND); }

    public static void disableBlend() { GL11.glDisable(GL11.GL_BLEND); }

    public static void blendFunc(int source, int destination) { GL11.glBlendFunc(source, destination); }

    public static void enableLighting() { GL11.glEnable(GL11.GL_LIGHTING); }

    public static void disableLighting() { GL11.glDisable(GL11.GL_LIGHTING); }

    public static void enableDepth() { GL11.glEnable(GL11.GL_DEPTH_TEST); }

    public static void disableDepth() { GL11.glDisable(GL11.GL_DEPTH_TEST); }

    public static void depthMask(boolean flag) { GL11.glDepthMask(flag); }

    public static void enableAlpha() { GL11.glEnable(GL11.GL_ALPHA_TEST); }

    public static void disableAlpha() { GL11.glDisable(GL11.GL_ALPHA_TEST); }

    public static void enableCull() { GL11.glEnable(GL11.GL_CULL_FACE); }

    public static void disableCull() { GL11.glDisable(GL11.GL_CULL_FACE); }

    public static void enableFog() { GL11.glEnable(GL11.GL_FOG); }

    public static void disableFog() { GL11.glDisable(GL11.GL_FOG); }

    public static void setFogStart(float start) { GL11.glFogf(GL11.GL_FOG_START, start); }

    public static void setFogEnd(float end) { GL11.glFogf(GL11.GL_FOG_END, end); }

    public static void setFog(int mode) { GL11.glFogi(GL11.GL_FOG_MODE, mode); }

    public static void setFogDensity(float density) { GL11.glFogf(GL11.GL_FOG_DENSITY, density); }

    public static void clearColor(float red, float green, float blue, float alpha) { GL11.glClearColor(red, green, blue, alpha); }

    public static void matrixMode(int mode) { GL11.glMatrixMode(mode); }

    public static void loadIdentity() { GL11.glLoadIdentity(); }

    public static void enableRescaleNormal() { GL11.glEnable(GL12.GL_RESCALE_NORMAL); }

    public static void disableRescaleNormal() { GL11.glDisable(GL12.GL_RESCALE_NORMAL); }
}
