/*
 * The built-in shield: a 12x14 plate one pixel thick with a boss in its middle, centred on the
 * attachment point (on the back, or in the hand while blocking in first person).
 */
package neutron.core.cosmetics;

import static neutron.core.cosmetics.IndexedMeshRenderer.box;
import static org.lwjgl.opengl.GL11.*;

final class Shield {
    private Shield() {}

    static void draw(String id, Frame frame) {
        if (!IndexedMeshRenderer.bind(id, frame)) return;
        IndexedMeshRenderer.tint(frame);
        box(frame, -6, -7, -0.5f, 6, 7, 0.5f);
        box(frame, -2, -2, -1.5f, 2, 2, -0.5f);
    }
}
