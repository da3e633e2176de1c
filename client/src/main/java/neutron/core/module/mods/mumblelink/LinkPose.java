/*
 * Builds Mumble poses for the link: from an entity's eye position and look angles (the avatar,
 * or a viewer when no camera was sampled), or from the modelview matrix loaded while the world is
 * drawn, whose rotation and translation give the true camera (third person, view bobbing)
 * relative to the render origin. Angles follow the game: yaw 0 looks south (+Z), pitch 90 down.
 */
package neutron.core.module.mods.mumblelink;

import java.nio.FloatBuffer;

import neutron.core.game.RenderAccess;
import neutron.spi.port.G2mMumblePose;

/** Pose construction for the Mumble link. */
final class LinkPose {
    private LinkPose() {}

    /** The pose at eye looking along yaw and pitch (degrees), with top perpendicular upwards. */
    static G2mMumblePose.Pose fromEntity(RenderAccess.Vec eye, float yaw, float pitch) {
        double y = Math.toRadians(yaw), p = Math.toRadians(pitch);
        double sinYaw = Math.sin(y), cosYaw = Math.cos(y), sinPitch = Math.sin(p), cosPitch = Math.cos(p);
        return new G2mMumblePose.Pose(eye.x, eye.y, eye.z,
                -sinYaw * cosPitch, -sinPitch, cosYaw * cosPitch,
                -sinYaw * sinPitch, cosPitch, cosYaw * sinPitch);
    }

    /**
     * The camera of a column-major modelview matrix whose world coordinates are relative to
     * (originX, originY, originZ): the eye sits at the origin minus the transposed rotation
     * applied to the translation; front is the rotated -Z axis and top the rotated +Y axis.
     */
    static G2mMumblePose.Pose fromCamera(FloatBuffer modelview, double originX, double originY,
            double originZ) {
        float[] m = new float[16];
        modelview.get(0, m);
        double tx = m[12], ty = m[13], tz = m[14];
        double eyeX = -(m[0] * tx + m[1] * ty + m[2] * tz);
        double eyeY = -(m[4] * tx + m[5] * ty + m[6] * tz);
        double eyeZ = -(m[8] * tx + m[9] * ty + m[10] * tz);
        double[] front = unit(-m[2], -m[6], -m[10]);
        double[] top = unit(m[1], m[5], m[9]);
        return new G2mMumblePose.Pose(originX + eyeX, originY + eyeY, originZ + eyeZ,
                front[0], front[1], front[2], top[0], top[1], top[2]);
    }

    private static double[] unit(double x, double y, double z) {
        double length = Math.sqrt(x * x + y * y + z * z);
        return length == 0 ? new double[]{x, y, z} : new double[]{x / length, y / length, z / length};
    }
}
