/*
 * Draws a cape as one flat box, 10 wide, 16 tall and 1 thick, tilted back and rolled sideways by
 * movement. Each face is textured from one frame of a vertically stacked animation atlas.
 */
package neutron.core.cosmetics;

import static org.lwjgl.opengl.GL11.*;

public final class RigidCape {
    public static void draw(String id, Frame frame) {
        if (frame == null || frame.texture == null || !frame.texture.bind(id)) {
            return;
        }
        int frames = Math.max(1, frame.frames);
        // Frames advance 8 per second and wrap. Time 1.3 with 4 frames gives floor(10.4)=10, and
        // 10 mod 4 = 2. floorMod keeps negative times in range.
        int animationFrame = (int) Math.floorMod((long) Math.floor(frame.time * 8.0), frames);
        drawBound(frame, CapeAtlas.forItem(id), frames, animationFrame);
    }

    static void drawBound(Frame frame, CapeAtlas atlas, int frames, int animationFrame) {
        final float left = -5.0f;
        final float right = 5.0f;
        final float height = 16.0f;
        final float thickness = 1.0f;
        // unit is one texel row of one frame in V. With a 32-row atlas and 2 frames, unit is 1/64
        // and frame 1 has base 0.5. The large faces then span 0.5+1/64 to 0.5+17/64, which is 16
        // rows.
        float unit = 1f / ((float) atlas.height * frames);
        float base = (float) animationFrame / frames;
        float top = base + unit;
        float bottom = base + 17f * unit;
        // Tilt in degrees: 6, plus 25 when sneaking, plus forward (backward counts as zero), lift
        // and stride scaled by intensity. At intensity 1, forward 2, lift 0 and stride 0.5 this is
        // 6+24+1=31; it is then clamped to 3..75.
        float bend = 6 + (frame.sneaking ? 25 : 0)
                + frame.intensity * (12f * Math.max(0, frame.forward) + 5f * frame.lift + 2f * frame.stride);
        // Sideways roll, clamped to ±15 degrees. Side 3 at intensity 1 would give 24, which
        // becomes 15.
        float list = Math.max(-15f, Math.min(15f, 8f * frame.side * frame.intensity));

        // The two rotations stay local to this cape because the matrix is popped in finally.
        glPushMatrix();
        try {
            glRotatef(Math.max(3f, Math.min(75f, bend)), 1f, 0f, 0f);
            glRotatef(list, 0f, 0f, 1f);
            glBegin(GL_QUADS);
            // Faces in order: front at z=thickness, back at z=0, right and left sides, then the
            // y=0 and y=height edges. The two edges sample the single row between base and top.
            glNormal3f(0f, 0f, 1f);
            atlas.vertex(left, 0f, thickness, 11, top);
            atlas.vertex(right, 0f, thickness, 1, top);
            atlas.vertex(right, height, thickness, 1, bottom);
            atlas.vertex(left, height, thickness, 11, bottom);
            glNormal3f(0f, 0f, -1f);
            atlas.vertex(right, 0f, 0f, 22, top);
            atlas.vertex(left, 0f, 0f, 12, top);
            atlas.vertex(left, height, 0f, 12, bottom);
            atlas.vertex(right, height, 0f, 22, bottom);
            glNormal3f(1f, 0f, 0f);
            atlas.vertex(right, 0f, thickness, 1, top);
            atlas.vertex(right, 0f, 0f, 0, top);
            atlas.vertex(right, height, 0f, 0, bottom);
            atlas.vertex(right, height, thickness, 1, bottom);
            glNormal3f(-1f, 0f, 0f);
            atlas.vertex(left, 0f, 0f, 12, top);
            atlas.vertex(left, 0f, thickness, 11, top);
            atlas.vertex(left, height, thickness, 11, bottom);
            atlas.vertex(left, height, 0f, 12, bottom);
            glNormal3f(0f, -1f, 0f);
            atlas.vertex(left, 0f, 0f, 11, base);
            atlas.vertex(right, 0f, 0f, 1, base);
            atlas.vertex(right, 0f, thickness, 1, top);
            atlas.vertex(left, 0f, thickness, 11, top);
            glNormal3f(0f, 1f, 0f);
            atlas.vertex(left, height, thickness, 21, top);
            atlas.vertex(right, height, thickness, 11, top);
            atlas.vertex(right, height, 0f, 11, base);
            atlas.vertex(left, height, 0f, 21, base);
            glEnd();
        } finally {
            glPopMatrix();
        }
    }
}
