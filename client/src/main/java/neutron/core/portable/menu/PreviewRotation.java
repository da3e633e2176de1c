/*
 * Turning the wardrobe's player preview by dragging: the yaw follows the pointer's horizontal
 * travel from where the drag began, and the final yaw is kept in the gui state.
 */
package neutron.core.portable.menu;

/** A horizontal drag that turns the preview. */
public final class PreviewRotation {
    /** Degrees of turn per unit of pointer travel. */
    private static final float DEGREES_PER_UNIT = 0.75f;

    private boolean dragging;
    private float startX;
    private float startYaw;
    private float yaw;

    /** Starts a drag at pointer x from the stored yaw. */
    public void begin(float x, float yaw) {
        dragging = true;
        startX = x;
        startYaw = normalize(yaw);
        this.yaw = startYaw;
    }

    public boolean dragging() {
        return dragging;
    }

    /** The yaw for the pointer at x; outside a drag the last yaw. */
    public float move(float x) {
        if (dragging) yaw = normalize(startYaw + (x - startX) * DEGREES_PER_UNIT);
        return yaw;
    }

    /** Ends a drag at pointer x; false when no drag was running. */
    public boolean finish(float x) {
        if (!dragging) return false;
        move(x);
        dragging = false;
        return true;
    }

    public float yaw() {
        return yaw;
    }

    /** Drops a running drag; the yaw stays where the last move put it. */
    public void cancel() {
        dragging = false;
    }

    /** The same angle in [-180, 180); non-finite values give 0. */
    public static float normalize(float yaw) {
        if (!Float.isFinite(yaw)) return 0f;
        float turned = (yaw + 180f) % 360f;
        if (turned < 0f) turned += 360f;
        return turned - 180f;
    }
}
