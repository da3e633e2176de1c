/*
 * Turns one position sample per game tick into a speed in blocks per second, averaged over the
 * last few ticks. The average starts over when the world or the player object changes, and when
 * the player moves further in one tick than walking, sprinting or falling can (a teleport), so a
 * respawn or warp never shows as a burst of speed.
 */
package neutron.core.module.mods.momentum;

final class Speedometer {
    /** Game ticks per second. */
    static final double TICKS_PER_SECOND = 20.0;
    /** Blocks moved in one tick beyond which the move is taken as a teleport. */
    static final double TELEPORT_DISTANCE = 10.0;

    private final double[] distances;
    private int count;
    private int next;
    private Object world;
    private Object player;
    private double lastX, lastY, lastZ;
    private boolean hasLast;

    /** window: how many ticks the average covers, at least one. */
    Speedometer(int window) {
        distances = new double[Math.max(1, window)];
    }

    /** Records the player's position for one tick; vertical adds the Y movement to the distance. */
    void sample(Object world, Object player, double x, double y, double z, boolean vertical) {
        if (world != this.world || player != this.player) {
            reset();
            this.world = world;
            this.player = player;
        }
        if (hasLast) {
            double dx = x - lastX, dy = vertical ? y - lastY : 0.0, dz = z - lastZ;
            double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
            if (distance > TELEPORT_DISTANCE) {
                count = 0;
                next = 0;
            } else {
                distances[next] = distance;
                next = (next + 1) % distances.length;
                count = Math.min(count + 1, distances.length);
            }
        }
        lastX = x;
        lastY = y;
        lastZ = z;
        hasLast = true;
    }

    /** Forgets every sample and the remembered world and player. */
    void reset() {
        count = 0;
        next = 0;
        hasLast = false;
        world = null;
        player = null;
    }

    /** Average blocks per second over the recorded ticks; 0 before two samples. */
    double speed() {
        if (count == 0) return 0.0;
        double sum = 0.0;
        for (int i = 0; i < count; i++) sum += distances[i];
        return sum / count * TICKS_PER_SECOND;
    }
}
