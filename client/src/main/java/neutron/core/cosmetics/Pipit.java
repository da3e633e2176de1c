/*
 * The pipit pet: a little bird with a body, a head, a tail and two wings that flap about three
 * times a second.
 */
package neutron.core.cosmetics;

import static neutron.core.cosmetics.IndexedMeshRenderer.box;
import static org.lwjgl.opengl.GL11.*;

final class Pipit {
    private Pipit() {}

    static void draw(String id, Frame frame) {
        if (!IndexedMeshRenderer.bind(id, frame)) return;
        IndexedMeshRenderer.tint(frame);
        box(frame, -2, -2, -3, 2, 2, 3);
        box(frame, -1.5f, -4.5f, -4.5f, 1.5f, -1.5f, -1.5f);
        box(frame, -1, -1, 3, 1, 0, 6);
        float flap = (float) Math.sin(frame.time * Math.PI * 6) * 35f;
        for (int side = -1; side <= 1; side += 2) {
            glPushMatrix();
            try {
                glTranslatef(side * 2, -1, 0);
                glRotatef(side * flap, 0, 0, 1);
                box(frame, side < 0 ? -5 : 0, -0.5f, -2, side < 0 ? 0 : 5, 0.5f, 2);
            } finally {
                glPopMatrix();
            }
        }
    }
}
