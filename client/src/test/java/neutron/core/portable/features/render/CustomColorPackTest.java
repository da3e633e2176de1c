package neutron.core.portable.features.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

/** Sky and fog colours read from the small colour pack in the test resources. */
class CustomColorPackTest {
    @Test
    void skyMapIsSampledByClimateAndFixedFogsComeFromTheProperties() {
        CustomColorPack pack = new CustomColorPack(
                path -> CustomColorPackTest.class.getResourceAsStream("colorpack/" + path));
        // The 4 by 4 map holds red = 64 * column and green = 64 * row. Hot and wet reads the top
        // left corner, cold the right edge at the bottom.
        assertEquals(0x0000C8, pack.sky.sample(1f, 1f));
        assertEquals(0xC0C0C8, pack.sky.sample(0f, 0.7f));
        // Temperature 0.5 is column 1; rainfall 1 scaled by it is 0.5, row 1.
        assertEquals(0x4040C8, pack.sky.sample(0.5f, 1f));
        // Out-of-range climates are clamped rather than read outside the map.
        assertEquals(0x0000C8, pack.sky.sample(2f, 3f));
        assertNull(pack.fog);
        assertEquals(0x402020, pack.netherFog);
        assertEquals(-1, pack.endFog);
    }

    @Test
    void aPackWithoutColourFilesSetsNothing() {
        CustomColorPack pack = new CustomColorPack(path -> null);
        assertNull(pack.sky);
        assertEquals(-1, pack.netherFog);
        assertEquals(-1, CustomColorPack.color("zz"));
        assertEquals(0x336699, CustomColorPack.color("#336699"));
    }
}
