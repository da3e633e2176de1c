/*
 * One saved waypoint: its name, block position as stored (the player's feet when it was added),
 * RGB colour without alpha, and whether it marks a death. The waypoints module, the locator bar
 * and the minimap all read these.
 */
package neutron.core.features.waypoints;

/** An immutable saved location. */
public record Waypoint(String name, double x, double y, double z, int color, boolean death) {

    public double distanceSquared(double px, double py, double pz) {
        double dx = x - px, dy = y - py, dz = z - pz;
        return dx * dx + dy * dy + dz * dz;
    }
}
