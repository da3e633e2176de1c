package neutron.core.render;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Color Saturation's settings and the colour matrix built from them. */
class WorldColorAdjustmentTest {

    private static float[] apply(float[] m, float r, float g, float b) {
        float[] out = new float[3];
        for (int row = 0; row < 3; row++) {
            out[row] = m[row * 4] * r + m[row * 4 + 1] * g + m[row * 4 + 2] * b + m[row * 4 + 3];
        }
        return out;
    }

    @Test
    void neutralSettingsChangeNothing() {
        WorldColorAdjustment neutral = WorldColorAdjustment.fromSettings(0F, 5F, 5F, 5F, false);
        assertFalse(neutral.active());
        assertArrayEquals(new float[] { 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1 }, neutral.matrix(), 1e-6F);
        // A full hue turn (setting 10) is no turn.
        assertFalse(WorldColorAdjustment.fromSettings(10F, 5F, 5F, 5F, false).active());
    }

    @Test
    void eachSettingMovesColoursTheWayItsNameSays() {
        // Grayscale: every channel becomes the luma of the colour.
        WorldColorAdjustment gray = WorldColorAdjustment.fromSettings(0F, 5F, 5F, 5F, true);
        assertTrue(gray.active());
        float[] red = apply(gray.matrix(), 1F, 0F, 0F);
        assertArrayEquals(new float[] { 0.2126F, 0.2126F, 0.2126F }, red, 1e-5F);
        // A third of a turn moves red to green.
        assertArrayEquals(new float[] { 0F, 1F, 0F },
                apply(WorldColorAdjustment.matrix(1F, 1F, 1F, 1F / 3F), 1F, 0F, 0F), 1e-5F);
        // Contrast 2 spreads around mid grey, brightness 2 doubles.
        assertArrayEquals(new float[] { 0.5F, 1.5F, -0.5F },
                apply(WorldColorAdjustment.matrix(1F, 2F, 1F, 0F), 0.5F, 1F, 0F), 1e-5F);
        assertArrayEquals(new float[] { 0.5F, 1F, 0F },
                apply(WorldColorAdjustment.fromSettings(0F, 5F, 5F, 2.5F, false).matrix(), 1F, 2F, 0F), 1e-5F);
        assertEquals(1.6F, WorldColorAdjustment.fromSettings(0F, 8F, 5F, 5F, false).saturation, 1e-6F);
    }
}
