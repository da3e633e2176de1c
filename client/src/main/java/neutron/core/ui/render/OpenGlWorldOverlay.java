/*
 * Lines drawn into the 3D world pass: entity hitboxes as box outlines and, when given, a look
 * line two blocks long from the eyes in the look direction. Positions arrive camera-relative, so
 * they are drawn as they are under the game's camera matrices.
 */
package neutron.core.ui.render;

import java.util.function.Consumer;

import neutron.core.game.RenderAccess;

import org.lwjgl.opengl.GL11;

/** World-space line overlays. */
public final class OpenGlWorldOverlay {
    /** Length of the look line in blocks. */
    private static final double LOOK_LENGTH = 2.0;

    private OpenGlWorldOverlay() {}

    /**
     * Outlines every box the feed passes to its consumer in the colour (RGB, or ARGB with a
     * non-zero alpha) and line width; look lines are drawn in blue like the game's own.
     */
    public static void hitboxes(int color, float lineWidth,
                                Consumer<RenderAccess.EntityBoxConsumer> feed) {
        int program = GlStateGuard.beginUntextured();
        try {
            GL11.glEnable(GL11.GL_BLEND);
            GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
            GL11.glDisable(GL11.GL_ALPHA_TEST);
            GL11.glDisable(GL11.GL_CULL_FACE);
            GL11.glDepthMask(false);
            GL11.glLineWidth(Math.max(0.5f, lineWidth));
            int alpha = color >>> 24 == 0 ? 0xff : color >>> 24;
            feed.accept((box, lookStart, lookDirection) -> {
                GL11.glColor4ub((byte) (color >> 16), (byte) (color >> 8), (byte) color, (byte) alpha);
                outline(box);
                if (lookStart != null && lookDirection != null) {
                    GL11.glColor4f(0f, 0f, 1f, 1f);
                    GL11.glBegin(GL11.GL_LINES);
                    GL11.glVertex3d(lookStart.x, lookStart.y, lookStart.z);
                    GL11.glVertex3d(lookStart.x + lookDirection.x * LOOK_LENGTH,
                            lookStart.y + lookDirection.y * LOOK_LENGTH,
                            lookStart.z + lookDirection.z * LOOK_LENGTH);
                    GL11.glEnd();
                }
            });
        } finally {
            GlStateGuard.end(program);
        }
    }

    private static void outline(RenderAccess.Box box) {
        double[] xs = {box.minX, box.maxX};
        double[] zs = {box.minZ, box.maxZ};
        GL11.glBegin(GL11.GL_LINES);
        // Bottom and top rectangles, then the four verticals.
        for (double y : new double[] {box.minY, box.maxY}) {
            GL11.glVertex3d(xs[0], y, zs[0]); GL11.glVertex3d(xs[1], y, zs[0]);
            GL11.glVertex3d(xs[1], y, zs[0]); GL11.glVertex3d(xs[1], y, zs[1]);
            GL11.glVertex3d(xs[1], y, zs[1]); GL11.glVertex3d(xs[0], y, zs[1]);
            GL11.glVertex3d(xs[0], y, zs[1]); GL11.glVertex3d(xs[0], y, zs[0]);
        }
        for (double x : xs) {
            for (double z : zs) {
                GL11.glVertex3d(x, box.minY, z);
                GL11.glVertex3d(x, box.maxY, z);
            }
        }
        GL11.glEnd();
    }
}
