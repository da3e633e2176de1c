/*
 * The built-in face items, in front of the face (z = -4): "mask" covers the mouth and nose, any
 * other id is a pair of glasses with a bridge and arms along the sides of the head.
 */
package neutron.core.cosmetics;

import static neutron.core.cosmetics.IndexedMeshRenderer.box;
import static org.lwjgl.opengl.GL11.*;

final class Facewear {
    private Facewear() {}

    static void draw(String id, Frame frame) {
        if (!IndexedMeshRenderer.bind(id, frame)) return;
        IndexedMeshRenderer.tint(frame);
        if ("mask".equals(id)) {
            box(frame, -4.2f, -4, -4.6f, 4.2f, -0.5f, -4.1f);
            return;
        }
        box(frame, -3.8f, -5.5f, -4.7f, -0.7f, -3.5f, -4.2f);
        box(frame, 0.7f, -5.5f, -4.7f, 3.8f, -3.5f, -4.2f);
        box(frame, -0.7f, -5, -4.6f, 0.7f, -4.5f, -4.3f);
        box(frame, -4.3f, -5.2f, -4.2f, -4.1f, -4.8f, 1);
        box(frame, 4.1f, -5.2f, -4.2f, 4.3f, -4.8f, 1);
    }
}
