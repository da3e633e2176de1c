/*
 * The world-marker port. Only its Point is used here: RenderAccess.Markers reports the spot the
 * crosshair targets as a Point, and MarkersModule places a marker there.
 */
package neutron.spi.port;

/** Holder of the targeted-point value that marker placement works with. */
public final class WorldMarkers {
    private WorldMarkers() {}

    /**
     * A world position, with the unit offset of the block face that was struck (sideX, sideY,
     * sideZ, each -1, 0 or 1). A point without a face (an entity hit) has all three at 0.
     */
    public static final class Point {
        public final double x;
        public final double y;
        public final double z;
        public final int sideX;
        public final int sideY;
        public final int sideZ;

        public Point(double x, double y, double z) {
            this(x, y, z, 0, 0, 0);
        }

        public Point(double x, double y, double z, int sideX, int sideY, int sideZ) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.sideX = sideX;
            this.sideY = sideY;
            this.sideZ = sideZ;
        }

        /** True when the point lies on a block face. */
        public boolean hasSide() {
            return sideX != 0 || sideY != 0 || sideZ != 0;
        }
    }
}
