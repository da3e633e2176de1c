/*
 * The locator bar's geometry: where a target's bearing falls on the bar, how strongly a dot shows
 * at its distance, and the compass heading of a yaw. Yaw follows the game: 0 faces south (+Z),
 * 90 west (-X), 180 north (-Z), 270 east (+X). The bar spans HALF_SPAN degrees to either side of
 * the facing direction.
 */
package neutron.core.module.locator;

/** Bearing, fade and heading rules of the locator bar. */
public final class LocatorProjection {
    /** Degrees either side of straight ahead that the bar shows. */
    public static final float HALF_SPAN = 60f;
    /** Dots are fully opaque up to NEAR blocks and fade to FAINTEST at FAR blocks and beyond. */
    static final double NEAR = 64.0, FAR = 512.0;
    static final float FAINTEST = 0.35f;
    private static final String[] COMPASS = {"S", "SW", "W", "NW", "N", "NE", "E", "SE"};
    private static final String[] COORDINATES = {"+Z", "-X +Z", "-X", "-X -Z", "-Z", "+X -Z", "+X", "+X +Z"};

    private LocatorProjection() {}

    /**
     * Position on the bar from 0 (left edge) to 1 (right edge) of a target dx, dz away, with 0.5
     * straight ahead; NaN when it lies outside the bar's span or has no bearing (dx and dz 0).
     */
    public static float offset(double dx, double dz, float yaw) {
        if (dx == 0.0 && dz == 0.0) return Float.NaN;
        double bearing = Math.toDegrees(Math.atan2(-dx, dz));
        double relative = wrap(bearing - yaw);
        if (Math.abs(relative) > HALF_SPAN) return Float.NaN;
        return (float) (0.5 + relative / (2.0 * HALF_SPAN));
    }

    /** 1 up to NEAR blocks, then linear down to FAINTEST at FAR blocks. */
    public static float opacity(double distance) {
        if (!(distance > NEAR)) return 1f;
        if (distance >= FAR) return FAINTEST;
        return (float) (1.0 - (1.0 - FAINTEST) * (distance - NEAR) / (FAR - NEAR));
    }

    /** The eight-way heading of yaw, as compass letters or as the axes it points along. */
    public static String direction(float yaw, boolean coordinates) {
        int sector = (int) Math.floorMod(Math.round(wrap(yaw) / 45.0), 8);
        return coordinates ? COORDINATES[sector] : COMPASS[sector];
    }

    /** The angle folded into [-180, 180). */
    private static double wrap(double degrees) {
        double folded = (degrees + 180.0) % 360.0;
        if (folded < 0) folded += 360.0;
        return folded - 180.0;
    }
}
