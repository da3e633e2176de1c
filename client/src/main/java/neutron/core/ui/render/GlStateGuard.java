/*
 * Brackets plain coloured GL drawing that modules do inside the game's frame (crosshair, tab
 * ping, world lines): saves the enable, colour, depth, line and texture state and the bound
 * shader program (shader packs may leave one bound), unbinds the program and texturing, and puts
 * everything back at end().
 */
package neutron.core.ui.render;

import org.lwjgl.opengl.ContextCapabilities;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GLContext;

/** Save and restore around untextured drawing. */
public final class GlStateGuard {
    private static final int BITS = GL11.GL_ENABLE_BIT | GL11.GL_COLOR_BUFFER_BIT
            | GL11.GL_CURRENT_BIT | GL11.GL_DEPTH_BUFFER_BIT | GL11.GL_LINE_BIT
            | GL11.GL_TEXTURE_BIT | GL11.GL_LIGHTING_BIT | GL11.GL_POLYGON_BIT;

    private GlStateGuard() {}

    /**
     * Saves the state, unbinds any shader program and disables texturing; returns the program
     * that was bound, which must be passed to end().
     */
    public static int beginUntextured() {
        GL11.glPushAttrib(BITS);
        int program = 0;
        if (shaders()) {
            program = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
            if (program != 0) GL20.glUseProgram(0);
        }
        GL11.glDisable(GL11.GL_TEXTURE_2D);
        GL11.glDisable(GL11.GL_LIGHTING);
        return program;
    }

    /** Restores what beginUntextured() saved and rebinds its program. */
    public static void end(int program) {
        GL11.glPopAttrib();
        if (program != 0 && shaders()) GL20.glUseProgram(program);
    }

    private static boolean shaders() {
        ContextCapabilities capabilities = GLContext.getCapabilities();
        return capabilities != null && capabilities.OpenGL20;
    }
}
