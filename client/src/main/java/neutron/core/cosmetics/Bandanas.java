/*
 * The built-in bandanas: a band around the head just above the eyes, with a knot at the back;
 * "nomad" also covers the lower face and "drift" has long tails that move with the wind.
 */
package neutron.core.cosmetics;

import static neutron.core.cosmetics.IndexedMeshRenderer.box;
import static org.lwjgl.opengl.GL11.*;

final class Bandanas {
    private Bandanas() {}

    static void draw(String id, Frame frame) {
        if (!IndexedMeshRenderer.bind(id, frame)) return;
        IndexedMeshRenderer.tint(frame);
        box(frame, -4.5f, -7, -4.5f, 4.5f, -5, 4.5f);
        box(frame, -1, -7, 4.5f, 1, -5, 5.5f);
        if ("nomad".equals(id)) box(frame, -4.5f, -3.5f, -4.6f, 4.5f, 0, -4.1f);
        if ("drift".equals(id)) {
            glPushMatrix();
            try {
                glTranslatef(0, -6, 5.5f);
                glRotatef(20f + (float) Math.sin(frame.time * 4) * 10f, 1, 0, 0);
                box(frame, -1.5f, 0, 0, -0.5f, 6, 0.5f);
                box(frame, 0.5f, 0, 0, 1.5f, 5, 0.5f);
            } finally {
                glPopMatrix();
            }
        }
    }
}
