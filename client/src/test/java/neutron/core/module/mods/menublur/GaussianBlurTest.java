/*
 * Checks that GaussianBlur.weights builds a one-sided kernel whose weights fall with distance and,
 * mirrored about the centre, add up to 1, so blurring neither brightens nor darkens the picture.
 */
package neutron.core.module.mods.menublur;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Menu Blur's kernel: it must keep the picture's brightness. */
class GaussianBlurTest {

    @Test
    void weightsSumToOneAndFallOffWithinTheClampedRadius() {
        for (int radius : new int[] { 1, 4, 20, 99 }) {
            float[] weights = GaussianBlur.weights(radius);
            // Radius 99 is clamped to MAX_RADIUS, and the array holds the centre weight plus one
            // weight per offset.
            assertEquals(Math.min(radius, GaussianBlur.MAX_RADIUS) + 1, weights.length);
            double sum = weights[0];
            for (int i = 1; i < weights.length; i++) {
                // Each offset is used on both sides of the centre, so it counts twice; for radius
                // 1 the sum is w0 + 2 * w1.
                sum += 2 * weights[i];
                assertTrue(weights[i] < weights[i - 1], "falls off at " + i);
            }
            assertEquals(1D, sum, 1e-5, "radius " + radius);
        }
    }
}
