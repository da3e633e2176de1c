/*
 * Draws the configured crosshair at the centre of the scaled screen with immediate-mode OpenGL,
 * feeding the shared geometry through a sink that offsets every piece by the centre point. draw()
 * works out the centre and gap and calls drawAt(), which saves and restores GL state around an
 * optional black outline pass followed by the coloured fill pass.
 */
package neutron.core.module.render;

import neutron.core.features.crosshair.CrosshairGeometry;
import neutron.core.game.GameAccess;
import neutron.core.game.RenderAccess;
import neutron.core.module.Category;
import neutron.core.module.Module;
import neutron.core.module.settings.BoolSetting;
import neutron.core.module.settings.ColorSetting;
import neutron.core.module.settings.ModeSetting;
import neutron.core.module.settings.NumberSetting;
import neutron.core.ui.render.GlStateGuard;
import neutron.core.ui.theme.Theme;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL14;

/**
 * Its settings use the same names, ranges and defaults that the portable Crosshair reads from its
 * settings map.
 */
final class CrosshairModule extends Module {
    private final RenderAccess.Crosshair access;
    private final ModeSetting style = register(new ModeSetting("Style", new String[]{"Cross", "Dot", "Circle", "Arrow"}, "Cross"));
    private final NumberSetting size = register(new NumberSetting("Size", 1.0, 24.0, 0.5, 5.0));
    private final NumberSetting gap = register(new NumberSetting("Gap", 0.0, 16.0, 0.5, 2.0));
    private final NumberSetting thickness = register(new NumberSetting("Thickness", 0.5, 8.0, 0.5, 1.0));
    private final ColorSetting color = register(new ColorSetting("Color", 0xFFFFFF));
    private final BoolSetting outline = register(new BoolSetting("Outline", true));
    private final BoolSetting dynamic = register(new BoolSetting("Dynamic Gap", false));
    private final BoolSetting hideThirdPerson = register(new BoolSetting("Hide in Third Person", true));

    CrosshairModule(GameAccess game, RenderAccess.Crosshair access) {
        super(game, "Custom Crosshair", "Replace the vanilla reticle with a configurable shape", Category.RENDER);
        this.access = access;
    }

    void draw() {
        // With the hide option on, nothing is drawn while the game reports a third-person view.
        if (hideThirdPerson.isOn() && access.thirdPerson()) return;
        int[] resolution = game.scaledSize();
        float x = resolution[0] / 2F;
        float y = resolution[1] / 2F;
        // Dynamic Gap widens the gap by a fixed 2 units only while the player is moving, e.g. gap
        // 2 becomes 4.
        float separation = gap.getFloat() + (dynamic.isOn() && access.moving() ? 2 : 0);
        drawAt(x, y, separation);
    }

    void drawAt(float x, float y, float separation) {
        float width = thickness.getFloat();
        float length = size.getFloat();
        String shape = style.get();
        // The value returned here must be passed to end() in the finally block so the earlier GL
        // state comes back even if drawing throws.
        int program = GlStateGuard.beginUntextured();
        try {
            GL11.glDisable(GL11.GL_ALPHA_TEST);
            GL11.glDisable(GL11.GL_DEPTH_TEST);
            GL11.glDepthMask(false);
            GL11.glDisable(GL11.GL_CULL_FACE);
            GL11.glEnable(GL11.GL_BLEND);
            // Colour blends normally with source alpha, while the framebuffer's alpha is replaced
            // by the source alpha instead of being blended.
            GL14.glBlendFuncSeparate(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA, GL11.GL_ONE, GL11.GL_ZERO);
            // The outline must be drawn before the fill so the fill covers its inner part.
            if (outline.isOn()) {
                GL11.glColor4f(0F, 0F, 0F, 1F);
                drawShape(shape, x, y, length, separation, width, 1F);
            }
            int rgb = color.get();
            GL11.glColor4f(Theme.r(rgb), Theme.g(rgb), Theme.b(rgb), 1F);
            drawShape(shape, x, y, length, separation, width, 0F);
        } finally {
            GlStateGuard.end(program);
        }
    }

    private static void drawShape(String shape, float x, float y, float size, float gap, float width, float border) {
        CrosshairGeometry.draw(shape, size, gap, width, border, new CrosshairGeometry.Sink() {
            public void rect(float x1, float y1, float x2, float y2) {
                quad(x + x1, y + y1, x + x2, y + y2);
            }

            // Draws a band of width 2*half around the given radius as a 48-segment triangle strip.
            public void circle(float radius, float half) {
                // Clamped at zero so a band wider than the radius becomes a filled disc instead of
                // folding over the centre.
                float inner = Math.max(0F, radius - half);
                float outer = radius + half;
                GL11.glBegin(GL11.GL_TRIANGLE_STRIP);
                // The loop runs to 48 inclusive so the last vertex pair repeats angle 0 and closes
                // the ring.
                for (int i = 0; i <= 48; i++) {
                    double angle = i * (Math.PI * 2 / 48);
                    double ca = Math.cos(angle), sa = Math.sin(angle);
                    GL11.glVertex2d(x + outer * ca, y + outer * sa);
                    GL11.glVertex2d(x + inner * ca, y + inner * sa);
                }
                GL11.glEnd();
            }

            public void stroke(float x1, float y1, float x2, float y2, float thickness, float border) {
                CrosshairModule.stroke(x + x1, y + y1, x + x2, y + y2, thickness, border);
            }
        });
    }

    private static void quad(float left, float top, float right, float bottom) {
        GL11.glBegin(GL11.GL_QUADS);
        GL11.glVertex2f(left, top);
        GL11.glVertex2f(right, top);
        GL11.glVertex2f(right, bottom);
        GL11.glVertex2f(left, bottom);
        GL11.glEnd();
    }

    /**
     * Builds a quad along the segment: u is the unit direction and p the perpendicular scaled to
     * half the thickness plus the border, and both ends are pushed outward by the border along u.
     * For a=(0,0), b=(4,0), thickness 1, border 1 the corners are (-1,1.5), (5,1.5), (5,-1.5),
     * (-1,-1.5).
     */
    private static void stroke(float ax, float ay, float bx, float by, float thickness, float border) {
        double length = Math.hypot(bx - ax, by - ay);
        double ux = (bx - ax) / length;
        double uy = (by - ay) / length;
        double px = -uy * (thickness / 2F + border);
        double py = ux * (thickness / 2F + border);
        GL11.glBegin(GL11.GL_QUADS);
        GL11.glVertex2d(ax - ux * border + px, ay - uy * border + py);
        GL11.glVertex2d(bx + ux * border + px, by + uy * border + py);
        GL11.glVertex2d(bx + ux * border - px, by + uy * border - py);
        GL11.glVertex2d(ax - ux * border - px, ay - uy * border - py);
        GL11.glEnd();
    }
}
