/*
 * The held-item pose Item Customizer applies, shared by the module (onto the GL matrix) and the
 * portable renderer (onto a port's pose): rotations about X, Y and Z, then a uniform scale, all
 * about the item's centre. A held item is drawn centred on the origin; a held map is drawn in
 * map pixels from 0 to 128, so its pose turns about the map's middle (64, 64).
 */
package neutron.core.features.itemcustomizer;

/** Rotation and scale of a first-person held item. */
public final class ItemTransform {
    /** Middle of a held map in its own pixel units. */
    static final float MAP_CENTRE = 64F;

    /** The matrix operations the pose is made of, in the order they are called. */
    public interface Pose {
        void translate(float x, float y, float z);

        void rotateX(float degrees);

        void rotateY(float degrees);

        void rotateZ(float degrees);

        void scale(float factor);
    }

    private ItemTransform() {}

    /** True when the rotations or the scale differ from no change (0, 0, 0 and 1). */
    public static boolean changed(float rotateX, float rotateY, float rotateZ, float scale) {
        return rotateX != 0F || rotateY != 0F || rotateZ != 0F || scale != 1F;
    }

    /**
     * Applies the pose: for a map, moves to its middle first and back after; rotates about X, Y
     * and Z (zero angles are skipped) and scales (a factor of 1 is skipped).
     */
    public static void model(Pose pose, boolean map, float rotateX, float rotateY, float rotateZ, float scale) {
        if (map) pose.translate(MAP_CENTRE, MAP_CENTRE, 0F);
        if (rotateX != 0F) pose.rotateX(rotateX);
        if (rotateY != 0F) pose.rotateY(rotateY);
        if (rotateZ != 0F) pose.rotateZ(rotateZ);
        if (scale != 1F) pose.scale(scale);
        if (map) pose.translate(-MAP_CENTRE, -MAP_CENTRE, 0F);
    }
}
