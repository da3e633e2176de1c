/*
 * Stand-in for the game: a vector of three doubles.
 */
package net.minecraft.util;

public class Vec3 {
    public final double xCoord;
    public final double yCoord;
    public final double zCoord;

    public Vec3(double x, double y, double z) {
        // A negative zero is kept here; the game's Vec3 turns it into zero.
        this.xCoord = x;
        this.yCoord = y;
        this.zCoord = z;
    }

    public Vec3 addVector(double x, double y, double z) { return new Vec3(xCoord + x, yCoord + y, zCoord + z); }

    public double distanceTo(Vec3 other) {
        double dx = other.xCoord - xCoord, dy = other.yCoord - yCoord, dz = other.zCoord - zCoord;
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    @Override
    public String toString() { return "(" + xCoord + ", " + yCoord + ", " + zCoord + ")"; }
}
