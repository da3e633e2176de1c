/*
 * The free camera of a replay. The replay world's local player is the camera: the mouse turns it
 * as usual, and the movement keys fly it through blocks at a speed the mouse wheel sets. While
 * locked (during an export), it neither turns nor moves.
 */
package neutron.core.module.mods.replayview;

/** Position and flying speed of the replay camera. */
public final class ReplayCamera {
    /** Blocks per second at speed 1. */
    static final double BASE_SPEED = 10;
    static final double MIN_SPEED = 0.05, MAX_SPEED = 20;

    private double x, y, z;
    private boolean placed;
    private double speed = 1;
    private boolean locked;

    /** Starts at the recorded pose (x, y, z, yaw, pitch), or wherever the replay puts the player when null. */
    ReplayCamera(double[] start) {
        if (start != null) place(start[0], start[1], start[2]);
    }

    /** One wheel step makes the camera a quarter faster or slower; true takes the wheel from zoom. */
    public boolean scroll(int delta) {
        if (delta == 0) return false;
        speed = Math.max(MIN_SPEED, Math.min(MAX_SPEED, delta > 0 ? speed * 1.25 : speed / 1.25));
        return true;
    }

    /** True while the camera may not be turned by the mouse. */
    public boolean blocksMouseLook(Object entity) { return locked; }

    void place(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
        placed = true;
    }

    boolean placed() { return placed; }

    /**
     * Flies for the given seconds. forward and strafe (left positive) follow the yaw like the
     * game's walking; up is straight up. Each is -1, 0 or 1.
     */
    void move(int forward, int strafe, int up, float yaw, double seconds) {
        if (locked || !placed) return;
        double step = BASE_SPEED * speed * seconds;
        double radians = Math.toRadians(yaw);
        double sin = Math.sin(radians), cos = Math.cos(radians);
        // The game's yaw 0 looks along +z and 90 along -x.
        x += (-sin * forward + cos * strafe) * step;
        z += (cos * forward + sin * strafe) * step;
        y += up * step;
    }

    double x() { return x; }

    double y() { return y; }

    double z() { return z; }

    double speed() { return speed; }

    void locked(boolean locked) { this.locked = locked; }
}
