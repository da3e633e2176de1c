/*
 * Places a shield model in first-person view. Both entry points do nothing unless the frame exists
 * and is blocking, and the matrix is pushed and popped around the model so the caller's transform
 * survives even if drawing throws.
 */
package neutron.core.cosmetics;

import org.lwjgl.opengl.GL11;

public final class FirstPersonShield {
    private FirstPersonShield() {}

    /** Draws the identified first-person shield if the frame is actively blocking. */
    public static void draw(String item, Frame frame) {
        // A null item or none draws nothing.
        if (frame == null || !frame.blocking || item == null || "none".equals(item)) return;
        draw(frame, () -> Models.draw(Slot.SHIELD, item, frame));
    }

    /** Runs the model inside the first-person shield transform while blocking. */
    public static void draw(Frame frame, Runnable model) {
        if (frame == null || !frame.blocking) return;
        GL11.glPushMatrix();
        try {
            GL11.glTranslatef(-0.48f, -0.22f, -0.88f);
            GL11.glRotatef(-22f, 0f, 1f, 0f);
            GL11.glRotatef(180f, 1f, 0f, 0f);
            GL11.glScalef(0.04f, 0.04f, 0.04f);
            model.run();
        } finally { GL11.glPopMatrix(); }
    }
}
