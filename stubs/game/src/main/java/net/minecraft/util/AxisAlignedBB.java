/*
 * Stand-in for the game: an axis-aligned box in world coordinates.
 */
package net.minecraft.util;

public class AxisAlignedBB {
    public final double minX;
    public final double minY;
    public final double minZ;
    public final double maxX;
    public final double maxY;
    public final double maxZ;

    public AxisAlignedBB(double x1, double y1, double z1, double x2, double y2, double z2) {
        this.minX = Math.min(x1, x2);
        this.minY = Math.min(y1, y2);
        this.minZ = Math.min(z1, z2);
        this.maxX = Math.max(x1, x2);
        this.maxY = Math.max(y1, y2);
        this.maxZ = Math.max(z1, z2);
    }

    public AxisAlignedBB offset(double x, double y, double z) {
        return new AxisAlignedBB(minX + x, minY + y, minZ + z, maxX + x, maxY + y, maxZ + z);
    }

    public AxisAlignedBB expand(double x, double y, double z) {
        return new AxisAlignedBB(minX - x, minY - y, minZ - z, maxX + x, maxY + y, maxZ + z);
    }

    /**
     * Where the segment from start to end first enters the box, with the side it enters through,
     * or null when it misses.
     */
    public MovingObjectPosition calculateIntercept(Vec3 start, Vec3 end) {
        double[] from = {start.xCoord, start.yCoord, start.zCoord};
        double[] step = {end.xCoord - start.xCoord, end.yCoord - start.yCoord, end.zCoord - start.zCoord};
        double[] low = {minX, minY, minZ};
        double[] high = {maxX, maxY, maxZ};
        EnumFacing[][] sides = {{EnumFacing.WEST, EnumFacing.EAST}, {EnumFacing.DOWN, EnumFacing.UP},
                {EnumFacing.NORTH, EnumFacing.SOUTH}};
        double enter = 0, leave = 1;
        EnumFacing side = null;
        for (int axis = 0; axis < 3; axis++) {
            if (step[axis] == 0) {
                if (from[axis] < low[axis] || from[axis] > high[axis]) return null;
                continue;
            }
            double t1 = (low[axis] - from[axis]) / step[axis], t2 = (high[axis] - from[axis]) / step[axis];
            EnumFacing near = step[axis] > 0 ? sides[axis][0] : sides[axis][1];
            if (t1 > t2) {
                double swap = t1;
                t1 = t2;
                t2 = swap;
            }
            if (t1 > enter) {
                enter = t1;
                side = near;
            }
            leave = Math.min(leave, t2);
            if (enter > leave) return null;
        }
        // A segment that starts inside the box and ends outside gets null here, where the game
        // returns its exit point and that face.
        if (side == null) return null;
        return new MovingObjectPosition(new Vec3(from[0] + step[0] * enter, from[1] + step[1] * enter, from[2] + step[2] * enter),
                side, null);
    }

    public boolean isVecInside(Vec3 vec) {
        return vec.xCoord > minX && vec.xCoord < maxX && vec.yCoord > minY && vec.yCoord < maxY && vec.zCoord > minZ
                && vec.zCoord < maxZ;
    }

    @Override
    public String toString() { return "box[" + minX + ", " + minY + ", " + minZ + " -> " + maxX + ", " + maxY + ", " + maxZ + "]"; }
}
