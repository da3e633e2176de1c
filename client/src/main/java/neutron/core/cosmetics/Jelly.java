/*
 * The jelly pet: a jellyfish with a dome that pulses and four tentacles that sway one after
 * another.
 */
package neutron.core.cosmetics;

import static neutron.core.cosmetics.IndexedMeshRenderer.box;
import static org.lwjgl.opengl.GL11.*;

/**
 * Draws the jelly pet, or nothing when its texture can't be bound: a dome squashed and stretched
 * by a sine pulse, then four tentacles swung about the x axis.
 */
final class Jelly {
    private Jelly() {}

    static void draw(String id, Frame frame) {
        if (!IndexedMeshRenderer.bind(id, frame)) return;
        IndexedMeshRenderer.tint(frame);
        // Pulse runs between 0.92 and 1.08.
        float pulse = 1f + (float) Math.sin(frame.time * 3) * 0.08f;
        glPushMatrix();
        try {
            // Height takes the inverse, so 1.08 wide gives about 0.93 tall.
            glScalef(pulse, 1f / pulse, pulse);
            box(frame, -3, -3, -3, 3, 1, 3);
        } finally {
            glPopMatrix();
        }
        for (int i = 0; i < 4; i++) {
            // i = 0..3 gives corners (-2,-2), (1.5,-2), (-2,1.5), (1.5,1.5); with 0.5 width they
            // sit symmetrically.
            float x = i % 2 == 0 ? -2 : 1.5f, z = i < 2 ? -2 : 1.5f;
            glPushMatrix();
            try {
                glTranslatef(x, 1, z);
                // Adding i offsets each tentacle's phase, so they sway one after another, up to 15
                // degrees.
                glRotatef((float) Math.sin(frame.time * 2.5 + i) * 15f, 1, 0, 0);
                box(frame, 0, 0, 0, 0.5f, 5, 0.5f);
            } finally {
                glPopMatrix();
            }
        }
    }
}
