/*
 * The wisp pet: a small glowing cube that spins and has a smaller core turning the other way.
 * Lighting is off so it looks lit from within.
 */
package neutron.core.cosmetics;

import static neutron.core.cosmetics.IndexedMeshRenderer.box;
import static org.lwjgl.opengl.GL11.*;

final class Wisp {
    private Wisp() {}

    static void draw(String id, Frame frame) {
        if (!IndexedMeshRenderer.bind(id, frame)) return;
        IndexedMeshRenderer.tint(frame);
        glDisable(GL_LIGHTING);
        glPushMatrix();
        try {
            glRotatef((float) (frame.time * 90 % 360), 0, 1, 0);
            glRotatef(45, 1, 0, 1);
            box(frame, -2, -2, -2, 2, 2, 2);
            glRotatef((float) (-frame.time * 180 % 360), 0, 1, 0);
            box(frame, -1, -1, -1, 1, 1, 1);
        } finally {
            glPopMatrix();
        }
    }
}
