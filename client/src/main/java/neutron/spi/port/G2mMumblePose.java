/*
 * The positional-audio pose port. Only its Pose is used here: the Mumble link module builds the
 * avatar and camera poses (LinkPose) and LinkedMem writes them into Mumble's shared block.
 */
package neutron.spi.port;

/** Holder of the pose value the Mumble link publishes. */
public final class G2mMumblePose {
    private G2mMumblePose() {}

    /**
     * A position in game world coordinates (blocks) with unit front and top vectors in the same
     * axes.
     */
    public static final class Pose {
        public final double x, y, z;
        public final double frontX, frontY, frontZ;
        public final double topX, topY, topZ;

        public Pose(double x, double y, double z, double frontX, double frontY, double frontZ,
                double topX, double topY, double topZ) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.frontX = frontX;
            this.frontY = frontY;
            this.frontZ = frontZ;
            this.topX = topX;
            this.topY = topY;
            this.topZ = topZ;
        }
    }
}
