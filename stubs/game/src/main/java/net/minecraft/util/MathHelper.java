/*
 * Stand-in for the game: the small maths helpers of Minecraft 1.8.9.
 */
package net.minecraft.util;

public final class MathHelper {
    private MathHelper() {
    }

    public static float sin(float value) { return (float) Math.sin(value); }

    public static float cos(float value) { return (float) Math.cos(value); }

    public static int floor_double(double value) { return (int) Math.floor(value); }

    public static int clamp_int(int value, int min, int max) { return value < min ? min : Math.min(value, max); }

    public static float clamp_float(float value, float min, float max) { return value < min ? min : Math.min(value, max); }

    /** The angle in degrees brought into -180 to 180. */
    public static float wrapAngleTo180_float(float angle) {
        angle %= 360F;
        if (angle >= 180F) angle -= 360F;
        if (angle < -180F) angle += 360F;
        return angle;
    }
}
