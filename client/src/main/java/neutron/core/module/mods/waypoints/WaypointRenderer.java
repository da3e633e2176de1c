/*
 * Draws the waypoints in the world pass: a translucent beam rising from each point, an outline of
 * the block it stands on, and a label facing the camera with its name and distance, styled by the
 * waypoints module's settings. Positions are made camera-relative with the origin the module
 * passes. Labels are seen through walls and keep their screen size with distance; farther labels
 * are drawn first. The label drawing is public, so the other world overlays (TNT countdown, team
 * view, markers) draw their labels the same way.
 */
package neutron.core.module.mods.waypoints;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import neutron.core.features.waypoints.Waypoint;
import neutron.core.game.GameAccess;
import neutron.core.game.RenderAccess;
import neutron.core.ui.render.GlStateGuard;
import neutron.spi.GameText;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;

/** World-pass drawing of waypoints, and camera-facing labels for world overlays. */
public final class WaypointRenderer {
    /** Labels sit this far above the point. */
    static final double LABEL_LIFT = 2.4;
    /** Label size per block of distance at Label Scale 1; closer than MIN_DISTANCE keeps that size. */
    static final float SIZE_PER_BLOCK = 0.0025f, MIN_DISTANCE = 6f;
    /** Cosine of the largest angle off the view direction that counts as looking near. */
    static final double NEAR_COSINE = Math.cos(Math.toRadians(10));

    private final GameAccess game;
    private final FloatBuffer matrix = BufferUtils.createFloatBuffer(16);

    public WaypointRenderer(GameAccess game) {
        this.game = game;
    }

    /** Draws points seen from origin (the camera) with the player at player. */
    public void draw(List<Waypoint> points, RenderAccess.Vec origin, RenderAccess.Vec player,
            WaypointsModule module) {
        double[] forward = forward();
        boolean near = module.near.isOn();
        List<Waypoint> labels = new ArrayList<>();
        int program = GlStateGuard.beginUntextured();
        try {
            GL11.glEnable(GL11.GL_BLEND);
            GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
            GL11.glDisable(GL11.GL_ALPHA_TEST);
            GL11.glDisable(GL11.GL_CULL_FACE);
            GL11.glDepthMask(false);
            for (Waypoint point : points) {
                double x = point.x() - origin.x, y = point.y() - origin.y, z = point.z() - origin.z;
                boolean looking = lookingAt(forward, x, y + LABEL_LIFT, z);
                // With Only When Looking Near on, a point off to the side gets no beam or box.
                if (near && !looking) continue;
                int rgb = point.color() & 0xFFFFFF;
                if (module.beams.isOn()) {
                    // Up to height 256, or 64 blocks above a point higher than 192.
                    double top = Math.max(256.0, point.y() + 64.0) - origin.y;
                    GL11.glLineWidth(4f);
                    color(0x66000000 | rgb);
                    GL11.glBegin(GL11.GL_LINES);
                    GL11.glVertex3d(x, y, z);
                    GL11.glVertex3d(x, top, z);
                    GL11.glEnd();
                }
                if (module.highlight.isOn()) {
                    // The small offset picks the block under a point standing on its top face.
                    double bx = Math.floor(point.x()) - origin.x;
                    double by = Math.floor(point.y() - 0.01) - origin.y;
                    double bz = Math.floor(point.z()) - origin.z;
                    GL11.glLineWidth(module.lineWidth.getFloat());
                    color(0xFF000000 | rgb);
                    box(bx, by, bz, bx + 1, by + 1, bz + 1);
                }
                if (!near || looking) labels.add(point);
            }
        } finally {
            GlStateGuard.end(program);
        }
        GameText text = game == null ? null : game.gameText();
        if (text == null) return;
        // Farther labels first, so nearer ones end up on top.
        labels.sort(Comparator.comparingDouble(
                (Waypoint p) -> p.distanceSquared(player.x, player.y, player.z)).reversed());
        for (Waypoint point : labels) {
            String name = point.name();
            if (module.distance.isOn()) {
                name += "  " + Math.round(Math.sqrt(point.distanceSquared(player.x, player.y, player.z))) + " m";
            }
            int border = module.border.isOn() ? 0xFF000000 | point.color() : 0;
            label(text, point.x() - origin.x, point.y() + LABEL_LIFT - origin.y, point.z() - origin.z,
                    name, 0xFF000000 | point.color(), module.scale.getFloat(), module.shadow.isOn(),
                    module.background.isOn() ? 0x80000000 : 0, border,
                    module.padding.getFloat(), module.icons.isOn() ? module.iconScale.getFloat() : 0f);
        }
    }

    /** Nothing to release: the renderer holds no GL objects of its own. */
    public void dispose() {
    }

    /**
     * Draws text centred on the camera-relative point, facing the camera and seen through walls.
     * Its size grows with distance (times scale) so it keeps its size on screen. background and
     * border are ARGB, 0 for none; padding is in text units; an icon scale above 0 adds a diamond
     * in the text colour above the text.
     */
    public static void label(GameText text, double x, double y, double z, String value, int argb,
            float scale, boolean shadow, int background, int border, float padding, float icon) {
        float distance = (float) Math.sqrt(x * x + y * y + z * z);
        float size = SIZE_PER_BLOCK * Math.max(MIN_DISTANCE, distance) * scale;
        float width = text.width(value);
        GL11.glPushMatrix();
        GL11.glPushAttrib(GL11.GL_ENABLE_BIT | GL11.GL_COLOR_BUFFER_BIT | GL11.GL_CURRENT_BIT
                | GL11.GL_DEPTH_BUFFER_BIT | GL11.GL_TEXTURE_BIT);
        try {
            GL11.glTranslated(x, y, z);
            billboard(size);
            GL11.glDisable(GL11.GL_DEPTH_TEST);
            GL11.glDepthMask(false);
            GL11.glDisable(GL11.GL_LIGHTING);
            GL11.glDisable(GL11.GL_CULL_FACE);
            GL11.glEnable(GL11.GL_BLEND);
            GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
            float left = -width / 2f - padding, top = -4.5f - padding;
            float right = width / 2f + padding, bottom = 4.5f + padding;
            GL11.glDisable(GL11.GL_TEXTURE_2D);
            if (background != 0) {
                color(background);
                quad(left, top, right, bottom);
            }
            if (border != 0) {
                color(border);
                GL11.glLineWidth(1f);
                GL11.glBegin(GL11.GL_LINE_LOOP);
                GL11.glVertex2f(left, top);
                GL11.glVertex2f(right, top);
                GL11.glVertex2f(right, bottom);
                GL11.glVertex2f(left, bottom);
                GL11.glEnd();
            }
            if (icon > 0f) {
                float r = 4f * icon, cy = top - 2f - r;
                color(argb);
                GL11.glBegin(GL11.GL_QUADS);
                GL11.glVertex2f(0f, cy - r);
                GL11.glVertex2f(-r, cy);
                GL11.glVertex2f(0f, cy + r);
                GL11.glVertex2f(r, cy);
                GL11.glEnd();
            }
            GL11.glEnable(GL11.GL_TEXTURE_2D);
            GL11.glColor4f(1f, 1f, 1f, 1f);
            GL11.glTranslatef(-width / 2f, -4f, 0f);
            text.draw(null, value, argb, shadow);
        } finally {
            GL11.glPopAttrib();
            GL11.glPopMatrix();
        }
    }

    /**
     * Replaces the rotation of the current matrix with a plain scale, so what follows faces the
     * camera with x to the right and y downwards, like screen text.
     */
    private static void billboard(float size) {
        FloatBuffer m = BufferUtils.createFloatBuffer(16);
        GL11.glGetFloat(GL11.GL_MODELVIEW_MATRIX, m);
        float[] values = new float[16];
        m.get(values);
        values[0] = size;
        values[1] = 0f;
        values[2] = 0f;
        values[4] = 0f;
        values[5] = -size;
        values[6] = 0f;
        values[8] = 0f;
        values[9] = 0f;
        values[10] = size;
        m.clear();
        m.put(values).flip();
        GL11.glLoadMatrix(m);
    }

    /** The camera's view direction in world axes, from the rotation of the modelview matrix. */
    private double[] forward() {
        matrix.clear();
        GL11.glGetFloat(GL11.GL_MODELVIEW_MATRIX, matrix);
        return new double[]{-matrix.get(2), -matrix.get(6), -matrix.get(10)};
    }

    /** True when the camera-relative point lies within NEAR_COSINE of the view direction. */
    static boolean lookingAt(double[] forward, double x, double y, double z) {
        double length = Math.sqrt(x * x + y * y + z * z);
        if (length < 1e-6) return true;
        double fl = Math.sqrt(forward[0] * forward[0] + forward[1] * forward[1] + forward[2] * forward[2]);
        if (fl < 1e-6) return true;
        return (forward[0] * x + forward[1] * y + forward[2] * z) / (length * fl) >= NEAR_COSINE;
    }

    private static void color(int argb) {
        GL11.glColor4ub((byte) (argb >> 16), (byte) (argb >> 8), (byte) argb, (byte) (argb >>> 24));
    }

    private static void quad(float left, float top, float right, float bottom) {
        GL11.glBegin(GL11.GL_QUADS);
        GL11.glVertex2f(left, top);
        GL11.glVertex2f(left, bottom);
        GL11.glVertex2f(right, bottom);
        GL11.glVertex2f(right, top);
        GL11.glEnd();
    }

    /** The twelve edges of a box. */
    public static void box(double x1, double y1, double z1, double x2, double y2, double z2) {
        GL11.glBegin(GL11.GL_LINES);
        for (double y : new double[]{y1, y2}) {
            GL11.glVertex3d(x1, y, z1); GL11.glVertex3d(x2, y, z1);
            GL11.glVertex3d(x2, y, z1); GL11.glVertex3d(x2, y, z2);
            GL11.glVertex3d(x2, y, z2); GL11.glVertex3d(x1, y, z2);
            GL11.glVertex3d(x1, y, z2); GL11.glVertex3d(x1, y, z1);
        }
        for (double x : new double[]{x1, x2}) {
            for (double z : new double[]{z1, z2}) {
                GL11.glVertex3d(x, y1, z);
                GL11.glVertex3d(x, y2, z);
            }
        }
        GL11.glEnd();
    }
}
