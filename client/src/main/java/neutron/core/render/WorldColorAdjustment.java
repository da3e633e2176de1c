/*
 * The colour grading Color Saturation applies to the world picture: hue turn, saturation,
 * contrast and brightness, built from the module's 0..10 settings (5 is neutral for the last
 * three, 0 for hue) and turned into one affine colour matrix. Kept free of GL; the module's pass
 * and any post-effect port take the numbers from here.
 */
package neutron.core.render;

/** Hue, saturation, contrast and brightness of the world picture, and their colour matrix. */
public final class WorldColorAdjustment {
    /** Rec. 709 luma weights, the grey that saturation fades toward. */
    static final float LUMA_R = 0.2126F;
    static final float LUMA_G = 0.7152F;
    static final float LUMA_B = 0.0722F;

    /** Colour multiplier toward grey: 0 grey, 1 unchanged, 2 doubled. */
    public final float saturation;
    /** Spread around mid grey: 1 unchanged. */
    public final float contrast;
    /** Overall multiplier: 1 unchanged. */
    public final float brightness;
    /** Hue rotation in turns, 0..1. */
    public final float hueTurns;

    public WorldColorAdjustment(float saturation, float contrast, float brightness, float hueTurns) {
        this.saturation = saturation;
        this.contrast = contrast;
        this.brightness = brightness;
        this.hueTurns = hueTurns;
    }

    /**
     * From the module's settings: hue 0..10 is tenths of a turn, saturation, contrast and
     * brightness 0..10 are fifths (5 gives 1), and grayscale forces saturation to 0.
     */
    public static WorldColorAdjustment fromSettings(float hue, float saturation, float contrast,
                                                    float brightness, boolean grayscale) {
        float turns = hue / 10F;
        turns -= (float) Math.floor(turns);
        return new WorldColorAdjustment(grayscale ? 0F : saturation / 5F, contrast / 5F,
                brightness / 5F, turns);
    }

    /** False when every value is neutral, so drawing the pass would change nothing. */
    public boolean active() {
        return saturation != 1F || contrast != 1F || brightness != 1F || hueTurns != 0F;
    }

    /** This adjustment's colour matrix; see {@link #matrix(float, float, float, float)}. */
    public float[] matrix() {
        return matrix(saturation, contrast, brightness, hueTurns);
    }

    /**
     * The whole grading as a 4x4 row-major matrix over (r, g, b, 1): first the hue turns around
     * the grey axis, then saturation blends with the luma grey, then contrast spreads around 0.5,
     * then brightness scales. The last row is (0, 0, 0, 1).
     */
    public static float[] matrix(float saturation, float contrast, float brightness, float hueTurns) {
        double angle = hueTurns * 2D * Math.PI;
        float cos = (float) Math.cos(angle);
        float sin = (float) Math.sin(angle);
        float third = 1F / 3F;
        float root = (float) Math.sqrt(third);
        // Rotation about the (1,1,1) axis (Rodrigues' formula).
        float a = cos + (1F - cos) * third;
        float b = third * (1F - cos) - root * sin;
        float c = third * (1F - cos) + root * sin;
        float[] hue = {
                a, b, c, 0F,
                c, a, b, 0F,
                b, c, a, 0F,
                0F, 0F, 0F, 1F };
        float s = saturation;
        float[] sat = {
                LUMA_R * (1 - s) + s, LUMA_G * (1 - s), LUMA_B * (1 - s), 0F,
                LUMA_R * (1 - s), LUMA_G * (1 - s) + s, LUMA_B * (1 - s), 0F,
                LUMA_R * (1 - s), LUMA_G * (1 - s), LUMA_B * (1 - s) + s, 0F,
                0F, 0F, 0F, 1F };
        float offset = 0.5F * (1F - contrast);
        float[] grade = {
                contrast * brightness, 0F, 0F, offset * brightness,
                0F, contrast * brightness, 0F, offset * brightness,
                0F, 0F, contrast * brightness, offset * brightness,
                0F, 0F, 0F, 1F };
        return multiply(grade, multiply(sat, hue));
    }

    private static float[] multiply(float[] left, float[] right) {
        float[] result = new float[16];
        for (int row = 0; row < 4; row++) {
            for (int column = 0; column < 4; column++) {
                float sum = 0F;
                for (int k = 0; k < 4; k++) sum += left[row * 4 + k] * right[k * 4 + column];
                result[row * 4 + column] = sum;
            }
        }
        return result;
    }
}
