/*
 * Stand-in for the game: the camera's view for culling. The game clips against the six planes of
 * the view frustum; the stand-in keeps the plainest part of it, the half-space in front of the
 * camera (a box with a corner ahead of the camera's position along its view vector is in view).
 */
package net.minecraft.client.renderer.culling;

import net.minecraft.util.AxisAlignedBB;
import net.minecraft.util.Vec3;
import org.lwjgl.util.vector.Vector3f;

public class Frustum implements ICamera {
    private final Vec3 position;
    private final Vector3f look;

    public Frustum(Vec3 position, Vector3f look) {
        this.position = position;
        this.look = look;
    }

    @Override
    public boolean isBoundingBoxInFrustum(AxisAlignedBB box) {
        for (double x : new double[] {box.minX, box.maxX}) {
            for (double y : new double[] {box.minY, box.maxY}) {
                for (double z : new double[] {box.minZ, box.maxZ}) {
                    double ahead = (x - position.xCoord) * look.x + (y - position.yCoord) * look.y
                            + (z - position.zCoord) * look.z;
                    if (ahead > 0) return true;
                }
            }
        }
        return false;
    }
}
