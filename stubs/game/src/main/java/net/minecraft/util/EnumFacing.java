/*
 * Stand-in for the game: the six sides of a block, with the step each faces.
 */
package net.minecraft.util;

public enum EnumFacing {
    DOWN(0, -1, 0), UP(0, 1, 0), NORTH(0, 0, -1), SOUTH(0, 0, 1), WEST(-1, 0, 0), EAST(1, 0, 0);

    private final int x;
    private final int y;
    private final int z;

    EnumFacing(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int getFrontOffsetX() { return x; }

    public int getFrontOffsetY() { return y; }

    public int getFrontOffsetZ() { return z; }

    /** The side facing along the step, or null. */
    public static EnumFacing getFacingFromVector(int x, int y, int z) {
        for (EnumFacing facing : values()) {
            if (facing.x == x && facing.y == y && facing.z == z) return facing;
        }
        return null;
    }
}
