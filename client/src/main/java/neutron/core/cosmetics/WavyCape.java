/*
 * Draws a cape as a strip of box segments that follow the points of frame.cloth, so the cape bends
 * instead of rotating as one piece. Each segment joins two consecutive points and gets front, back
 * and side faces whose normals come from the segment's direction. Caps close both ends.
 */
package neutron.core.cosmetics;

import static org.lwjgl.opengl.GL11.*;

public final class WavyCape {
    private static final float HALF_WIDTH = 5f;
    private static final float THICKNESS = 1f;

    public static void draw(String id, Frame frame) {
        if (frame == null || frame.texture == null || !frame.texture.bind(id)) {
            return;
        }
        int frames = Math.max(1, frame.frames);
        int animationFrame = (int) Math.floorMod((long) Math.floor(frame.time * 8.0), frames);
        drawBound(frame, CapeAtlas.forItem(id), frames, animationFrame);
    }

    /**
     * cloth is updated first so the points read below belong to this frame. Points 0 through
     * segments are read, with segments clamped to 4..32.
     */
    static void drawBound(Frame frame, CapeAtlas atlas, int frames, int animationFrame) {
        frame.cloth.update(frame);
        int segments = Math.max(4, Math.min(32, frame.segments));
        float unit = 1f / ((float) atlas.height * frames);
        float base = (float) animationFrame / frames;
        float x = frame.cloth.x(0);
        float y = frame.cloth.y(0);
        float z = frame.cloth.z(0);
        // v is the current point's V coordinate. It starts one texel row into the frame, as
        // RigidCape's top does.
        float v = base + unit;
        glBegin(GL_QUADS);
        glNormal3f(0f, -1f, 0f);
        atlas.vertex(x - HALF_WIDTH, y, z, 11, base);
        atlas.vertex(x + HALF_WIDTH, y, z, 1, base);
        atlas.vertex(x + HALF_WIDTH, y, z + THICKNESS, 1, v);
        atlas.vertex(x - HALF_WIDTH, y, z + THICKNESS, 11, v);
        for (int i = 1; i <= segments; i++) {
            float px = frame.cloth.x(i);
            float py = frame.cloth.y(i);
            float pz = frame.cloth.z(i);
            // The frame's 16 rows are shared out evenly. With 16 segments, point 8 lands at base +
            // 9 units.
            float nv = base + (1f + 16f * i / segments) * unit;
            float left = x - HALF_WIDTH;
            float right = x + HALF_WIDTH;
            float pleft = px - HALF_WIDTH;
            float pright = px + HALF_WIDTH;
            float front = z + THICKNESS;
            float pfront = pz + THICKNESS;
            float ex = px - x;
            float ey = py - y;
            float ez = pz - z;
            // Front and back normals are the segment's Y/Z direction turned a quarter turn,
            // negated for the back. A zero-length step gives a zero normal.
            float inv = inverseLength(ey, ez);
            glNormal3f(0f, -ez * inv, ey * inv);
            atlas.vertex(left, y, front, 11, v);
            atlas.vertex(right, y, front, 1, v);
            atlas.vertex(pright, py, pfront, 1, nv);
            atlas.vertex(pleft, py, pfront, 11, nv);
            glNormal3f(0f, ez * inv, -ey * inv);
            atlas.vertex(right, y, z, 22, v);
            atlas.vertex(left, y, z, 12, v);
            atlas.vertex(pleft, py, pz, 12, nv);
            atlas.vertex(pright, py, pz, 22, nv);
            // Side normals use the X/Y direction instead, turned a quarter turn in that plane.
            inv = inverseLength(ex, ey);
            glNormal3f(-ey * inv, ex * inv, 0f);
            atlas.vertex(left, y, z, 12, v);
            atlas.vertex(left, y, front, 11, v);
            atlas.vertex(pleft, py, pfront, 11, nv);
            atlas.vertex(pleft, py, pz, 12, nv);
            glNormal3f(ey * inv, -ex * inv, 0f);
            atlas.vertex(right, y, front, 1, v);
            atlas.vertex(right, y, z, 0, v);
            atlas.vertex(pright, py, pz, 0, nv);
            atlas.vertex(pright, py, pfront, 1, nv);
            x = px;
            y = py;
            z = pz;
            v = nv;
        }
        glNormal3f(0f, 1f, 0f);
        // The end cap at the last point uses the same one-row strip as RigidCape's y=height edge.
        atlas.vertex(x - HALF_WIDTH, y, z + THICKNESS, 21, base + unit);
        atlas.vertex(x + HALF_WIDTH, y, z + THICKNESS, 11, base + unit);
        atlas.vertex(x + HALF_WIDTH, y, z, 11, base);
        atlas.vertex(x - HALF_WIDTH, y, z, 21, base);
        glEnd();
    }

    /**
     * Returns 0 rather than dividing by zero when both components are 0.
     */
    private static float inverseLength(float a, float b) {
        float length = (float) Math.sqrt(a * a + b * b);
        return length > 0f ? 1f / length : 0f;
    }
}
