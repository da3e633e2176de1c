/*
 * The vulpin pet: a small fox with body, head, ears, four legs and a wagging tail.
 */
package neutron.core.cosmetics;

import static neutron.core.cosmetics.IndexedMeshRenderer.box;
import static org.lwjgl.opengl.GL11.*;

final class Vulpin {
    private Vulpin() {}

    static void draw(String id, Frame frame) {
        // When bind fails, the method returns before tinting, so nothing of the fox is drawn.
        if (!IndexedMeshRenderer.bind(id, frame)) return;
        IndexedMeshRenderer.tint(frame);
        box(frame, -2, -2, -4, 2, 2, 4);
        box(frame, -2.5f, -5, -7, 2.5f, -1, -3);
        box(frame, -2.5f, -6.5f, -5.5f, -1, -5, -4.5f);
        box(frame, 1, -6.5f, -5.5f, 2.5f, -5, -4.5f);
        for (int leg = 0; leg < 4; leg++) {
            // Even legs go on the left (x -2) and odd ones on the right (x 1); legs 0 and 1 stand
            // at the head end (z -3.5) and legs 2 and 3 at the rear.
            float x = leg % 2 == 0 ? -2 : 1, z = leg < 2 ? -3.5f : 2.5f;
            box(frame, x, 2, z, x + 1, 5, z + 1);
        }
        glPushMatrix();
        try {
            glTranslatef(0, -1, 4);
            // The tail is pivoted at the body's rear (z 4) and swings about y by up to 25 degrees
            // either side.
            glRotatef((float) Math.sin(frame.time * 8) * 25f, 0, 1, 0);
            box(frame, -1, -1, 0, 1, 1, 6);
        } finally {
            glPopMatrix();
        }
    }
}
