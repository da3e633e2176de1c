/*
 * Draws a low-health screen vignette. Each draw reads the health fraction from the access object
 * and turns it into an opacity with the shared vignette calculation. When that opacity is
 * positive, it draws a grid of smoothly coloured quads that covers the whole screen. GL state is
 * saved, forced to a plain untextured alpha-blend setup, and restored afterwards, so the overlay
 * neither depends on nor disturbs the surrounding rendering. Each vertex's alpha is the opacity
 * times an edge weight, and interpolation between vertices forms the gradient.
 */
package neutron.core.module.mods.damagetint;

import neutron.core.game.GameAccess;
import neutron.core.game.RenderAccess;
import neutron.core.module.Category;
import neutron.core.module.Module;
import neutron.core.module.settings.BoolSetting;
import neutron.core.module.settings.ColorSetting;
import neutron.core.module.settings.NumberSetting;
import neutron.core.render.DamageVignette;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL20;

/**
 * Draws a coloured full-screen vignette whose opacity grows towards the screen
 * edges once health falls below the configured threshold.
 */
public final class DamageTintModule extends Module {

    /**
     * All four settings are read again on every draw, so a changed value takes effect on the next
     * frame.
     */
    private final NumberSetting threshold = register(new NumberSetting("Health Threshold (%)", 0, 100, 1, 100));
    private final ColorSetting   color = register(new ColorSetting("Vignette Color", 0xFF0000));
    private final NumberSetting  intensity = register(new NumberSetting("Max Intensity", 0, 1, 0.01, 1));
    private final BoolSetting    pulse = register(new BoolSetting("Pulse When Critical", false));

    private final RenderAccess.DamageTint access;

    public DamageTintModule(GameAccess game, RenderAccess.DamageTint access) {
        super(game, "Damage Tint", "Tint the edges of the screen as your health drops.", Category.RENDER);
        this.access = access;
    }

    public void draw() {
        float health = access.healthFraction();
        // Because the time is a parameter of opacity, callers in the same package can evaluate it
        // for any fixed instant instead of the live clock.
        float opacity = opacity(health, System.nanoTime());
        // At zero or negative opacity nothing is drawn and no GL state is touched.
        if (opacity > 0f) {
            drawVignette((int) color.get(), opacity);
        }
    }

    float opacity(float health, long now) {
        return DamageVignette.opacity(health, threshold.getFloat(), intensity.getFloat(),
                pulse.isOn(), now);
    }

    /** Number of mesh cells along each screen axis. */
    private static final int SEGMENTS = 20;

    private static void drawVignette(int rgb, float opacity) {
        // glPushAttrib does not save the bound shader program, so it is read here and restored in
        // the outer finally.
        int program = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
        // Both attribute stacks are pushed together and popped in reverse order at the end,
        // whatever happens in between.
        GL11.glPushAttrib(GL11.GL_ALL_ATTRIB_BITS);
        GL11.glPushClientAttrib(GL11.GL_ALL_CLIENT_ATTRIB_BITS);
        try {
            GL11.glDisableClientState(GL11.GL_VERTEX_ARRAY);
            GL11.glDisableClientState(GL11.GL_COLOR_ARRAY);
            GL11.glDisableClientState(GL11.GL_TEXTURE_COORD_ARRAY);
            GL11.glDisableClientState(GL11.GL_NORMAL_ARRAY);
            GL20.glUseProgram(0);

            // Turn off every texture target on every texture unit.
            int units = GL11.glGetInteger(GL13.GL_MAX_TEXTURE_UNITS);
            // Counting down leaves texture unit 0 active while the mesh is drawn.
            for (int i = units - 1; i >= 0; i--) {
                GL13.glActiveTexture(GL13.GL_TEXTURE0 + i);
                GL11.glDisable(GL11.GL_TEXTURE_1D);
                GL11.glDisable(GL11.GL_TEXTURE_2D);
                GL11.glDisable(GL12.GL_TEXTURE_3D);
                GL11.glDisable(GL13.GL_TEXTURE_CUBE_MAP);
            }

            GL11.glDisable(GL11.GL_DEPTH_TEST);
            GL11.glDepthMask(false);
            GL11.glDisable(GL11.GL_CULL_FACE);
            GL11.glDisable(GL11.GL_LIGHTING);
            GL11.glDisable(GL11.GL_COLOR_MATERIAL);
            GL11.glDisable(GL11.GL_FOG);
            GL11.glDisable(GL11.GL_ALPHA_TEST);
            GL11.glDisable(GL11.GL_STENCIL_TEST);
            GL11.glDisable(GL11.GL_SCISSOR_TEST);
            GL11.glDisable(GL11.GL_COLOR_LOGIC_OP);
            GL11.glDisable(GL11.GL_POLYGON_SMOOTH);
            GL11.glDisable(GL11.GL_POLYGON_STIPPLE);
            // Fill mode stops an earlier line or point polygon mode from turning the quads into
            // outlines.
            GL11.glPolygonMode(GL11.GL_FRONT_AND_BACK, GL11.GL_FILL);
            // Smooth shading lets each quad interpolate its per-vertex alphas; flat shading would
            // give blocky steps instead of a gradient.
            GL11.glShadeModel(GL11.GL_SMOOTH);

            // Alpha-blend over the frame without writing destination alpha.
            GL11.glEnable(GL11.GL_BLEND);
            GL14.glBlendEquation(GL14.GL_FUNC_ADD);
            GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
            // The colour mask leaves the frame's destination alpha unchanged.
            GL11.glColorMask(true, true, true, false);

            // With identity projection and modelview matrices, vertex coordinates are clip
            // coordinates, so -1 to 1 spans the whole viewport.
            GL11.glMatrixMode(GL11.GL_PROJECTION);
            GL11.glPushMatrix();
            GL11.glLoadIdentity();
            GL11.glMatrixMode(GL11.GL_MODELVIEW);
            GL11.glPushMatrix();
            // The inner finally pops both matrix stacks even if drawing throws; PopAttrib later
            // restores the saved matrix mode.
            try {
                GL11.glLoadIdentity();
                drawMesh(rgb, opacity);
            } finally {
                GL11.glPopMatrix();
                GL11.glMatrixMode(GL11.GL_PROJECTION);
                GL11.glPopMatrix();
            }
        } finally {
            GL20.glUseProgram(program);
            GL11.glPopClientAttrib();
            GL11.glPopAttrib();
        }
    }

    /**
     * The screen is split into SEGMENTS horizontal quad strips. With 20 segments, band 0 spans y
     * from -1 to -0.9, and each strip emits 21 vertex pairs at x = -1, -0.9 … 1.
     */
    private static void drawMesh(int rgb, float opacity) {
        // Masking keeps only the low 24 bits, so any alpha byte in the colour is ignored and the
        // computed opacity alone sets transparency.
        float r = ((rgb >> 16) & 255) / 255f;
        float g = ((rgb >> 8) & 255) / 255f;
        float b = (rgb & 255) / 255f;
        for (int band = 0; band < SEGMENTS; band++) {
            float y0 = (2f * band / SEGMENTS) - 1f;
            float y1 = (2f * (band + 1) / SEGMENTS) - 1f;
            GL11.glBegin(GL11.GL_QUAD_STRIP);
            for (int step = 0; step <= SEGMENTS; step++) {
                float x = (2f * step / SEGMENTS) - 1f;
                GL11.glColor4f(r, g, b, opacity * edgeWeight(x, y0));
                GL11.glVertex2f(x, y0);
                GL11.glColor4f(r, g, b, opacity * edgeWeight(x, y1));
                GL11.glVertex2f(x, y1);
            }
            GL11.glEnd();
        }
    }

    static float edgeWeight(float x, float y) {
        return DamageVignette.edgeWeight(x, y);
    }
}
