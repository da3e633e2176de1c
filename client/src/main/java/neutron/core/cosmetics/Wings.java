/*
 * The built-in wings: two thin panels fanning out from the upper back that beat slowly; faster
 * and wider while the wearer moves forward.
 */
package neutron.core.cosmetics;

import static neutron.core.cosmetics.IndexedMeshRenderer.box;
import static org.lwjgl.opengl.GL11.*;

final class Wings {
    private Wings() {}

    static void draw(String id, Frame frame) {
        if (!IndexedMeshRenderer.bind(id, frame)) return;
        IndexedMeshRenderer.tint(frame);
        float beat = (float) Math.sin(frame.time * (2 + 4 * Math.max(0, frame.forward))) * (10 + 15 * Math.max(0, Math.min(1, frame.forward)));
        for (int side = -1; side <= 1; side += 2) {
            glPushMatrix();
            try {
                glTranslatef(side, 0, 0);
                glRotatef(side * (30 + beat), 0, 1, 0);
                glRotatef(-15, 0, 0, side);
                box(frame, side < 0 ? -14 : 0, -4, 0, side < 0 ? 0 : 14, 10, 0.5f);
            } finally {
                glPopMatrix();
            }
        }
    }
}
