/*
 * Maps world offsets east and south of the player to screen offsets inside a square or round
 * minimap frame, and back again. The constructor fixes the frame size, zoom and one rotation
 * angle, and stores its cosine and sine so the forward methods (screenX, screenY) and the inverse
 * methods (east, south) use the same matrix. extent tells the caller how far into the world the
 * frame can reach. edgeRatio, contains and compassHalfWidth let callers clip points and text to
 * the frame's outline.
 */
package neutron.core.features.minimap;

/**
 * Square/circular map geometry.
 */
public final class MinimapView {
    /**
     * Frame size in screen pixels after the round adjustment; the geometry methods measure from
     * the frame centre, so half of each side is the boundary.
     */
    public final int width;
    public final int height;
    public final boolean round;
    public final double zoom;

    /**
     * Only extent reads this flag, because a rotated square shows world space out to its corners;
     * the rotation itself is already in cos and sin.
     */
    private final boolean rotate;
    /**
     * Cosine and sine of the single view angle, shared by the forward and inverse transforms so
     * that the two stay exact inverses.
     */
    public final double cos;
    public final double sin;

    /** A round map uses the smaller requested side as its diameter, so it stays round. */
    public MinimapView(int width, int height, boolean round, double zoom, float yaw, boolean rotate) {
        this.width = round ? Math.min(width, height) : width;
        this.height = round ? this.width : height;
        this.round = round;
        this.rotate = rotate;
        this.zoom = zoom;
        // Worked example: yaw 0 gives an angle of -180 degrees, so cos is -1 and sin is about 0,
        // and an east offset is drawn to the left and a south offset is drawn upward. Without
        // rotation the angle is 0, so east is right and south is down.
        final double a = rotate ? Math.toRadians(-180.0F - yaw) : 0.0;
        cos = Math.cos(a);
        sin = Math.sin(a);
    }

    /** World half-extent sufficient for every displayed corner/diameter scaled by the user's zoom. */
    public double extent() {
        // Example: a rotated 128x128 square needs hypot(128, 128) / 2 = 90.5 blocks at zoom 1 to
        // fill its corners, but only 64 unrotated or when round. Zoom 2 halves either value.
        return (rotate && !round ? Math.hypot(width, height) : Math.max(width, height)) / (2.0 * zoom);
    }

    public double screenX(double east, double south) {
        // Standard 2D rotation by the view angle followed by the zoom scale, in screen pixels.
        return (east * cos - south * sin) * zoom;
    }

    public double screenY(double east, double south) {
        return (east * sin + south * cos) * zoom;
    }

    /** World east offset for a screen offset; inverse of screenX/screenY. */
    public double east(double x, double y) {
        // The inverse rotation is the transpose of the forward matrix, so sin changes sign, and
        // dividing by zoom turns pixels back into blocks.
        return (x * cos + y * sin) / zoom;
    }

    /** World south offset for a screen offset; inverse of screenX/screenY. */
    public double south(double x, double y) {
        return (-x * sin + y * cos) / zoom;
    }

    /** True when the point lies inside the frame, with square corners rounded by {@code markerRadius}. */
    public boolean contains(double x, double y, float markerRadius) {
        // Anything past the plain rectangle or circle is rejected before any corner test.
        if (edgeRatio(x, y, 0.0f) > 1.0) return false;
        if (round || markerRadius <= 0.0f) return true;
        // dx and dy measure how far the point lies past the inner rectangle inset by markerRadius.
        // Example: a width of 128 with radius 8 puts the corner arc centre at 56, so the point
        // (62, 62) is 8.49 away and falls outside the rounded corner.
        final double dx = Math.max(0.0, Math.abs(x) - (width / 2.0 - markerRadius));
        final double dy = Math.max(0.0, Math.abs(y) - (height / 2.0 - markerRadius));
        return Math.hypot(dx, dy) <= markerRadius;
    }

    /** Half of the width available to a direction label centred at {@code y} inside the map's curved edge. */
    public float compassHalfWidth(float y, float textHalfHeight) {
        float radius = width / 2.0f;
        if (!round) return radius;
        radius -= 1.0f;
        y = Math.abs(y) + textHalfHeight;
        // Half-chord of the circle at the text's outer edge. Example: width 128 gives radius 63,
        // so y 50 plus a half-height of 5 gives sqrt(63² - 55²), about 30.7. A label beyond the
        // radius gets 0.
        return (float) Math.sqrt(Math.max(0.0f, radius * radius - y * y));
    }

    /** Distance from center divided by the frame boundary in the direction of {@code (x, y)}. */
    public double edgeRatio(double x, double y, float margin) {
        // Clamped to at least 1 so that a margin as large as the half-side never produces a zero
        // or negative divisor.
        final double halfWidth = Math.max(1.0, width / 2.0 - margin);
        final double halfHeight = Math.max(1.0, height / 2.0 - margin);
        // In a round frame the ratio is the distance over the radius. In a square frame it is the
        // larger per-axis ratio, so a value of 1 traces the rectangle's edge and dividing a point
        // by the ratio moves it onto that edge.
        return round ? Math.hypot(x, y) / halfWidth : Math.max(Math.abs(x) / halfWidth, Math.abs(y) / halfHeight);
    }
}
