/*
 * The built-in hats, sitting on top of the 8-pixel head (y = -8 is its top): "tophat" is tall
 * with a narrow brim, "cap" has a peak over the face, "crown" is a ring with points, and any
 * other id is a round-brimmed hat.
 */
package neutron.core.cosmetics;

import static neutron.core.cosmetics.IndexedMeshRenderer.box;
import static org.lwjgl.opengl.GL11.*;

final class Hats {
    private Hats() {}

    static void draw(String id, Frame frame) {
        if (!IndexedMeshRenderer.bind(id, frame)) return;
        IndexedMeshRenderer.tint(frame);
        switch (id) {
            case "tophat":
                box(frame, -5, -8.5f, -5, 5, -8, 5);
                box(frame, -3.5f, -16, -3.5f, 3.5f, -8.5f, 3.5f);
                break;
            case "cap":
                box(frame, -4.5f, -10, -4.5f, 4.5f, -7.5f, 4.5f);
                box(frame, -4, -8, -8, 4, -7.5f, -4.5f);
                break;
            case "crown":
                box(frame, -4.5f, -10, -4.5f, 4.5f, -8, 4.5f);
                for (int i = -1; i <= 1; i++) {
                    box(frame, i * 3 - 0.5f, -11.5f, -4.5f, i * 3 + 0.5f, -10, -3.5f);
                    box(frame, i * 3 - 0.5f, -11.5f, 3.5f, i * 3 + 0.5f, -10, 4.5f);
                }
                break;
            default:
                box(frame, -6.5f, -8.5f, -6.5f, 6.5f, -8, 6.5f);
                box(frame, -4, -12, -4, 4, -8.5f, 4);
                break;
        }
    }
}
