package neutron.core.module.mods.fog;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The linear fog range Fog sets for air. */
class FogModuleTest {

    @Test
    void rangeIsAShareOfVanillasFarPlaneOrBeyondSightWhenRemoved() {
        // Default 75% .. 100% of a 128-block far plane is vanilla's own range.
        assertArrayEquals(new float[] { 96F, 128F }, FogModule.airRange(128F, false, 75, 100), 1e-4F);
        assertArrayEquals(new float[] { 0F, 256F }, FogModule.airRange(128F, false, 0, 200), 1e-4F);
        // An end below the start still leaves one block of fog to fade through.
        assertArrayEquals(new float[] { 96F, 97F }, FogModule.airRange(128F, false, 75, 50), 1e-4F);
        float[] removed = FogModule.airRange(128F, true, 75, 100);
        assertTrue(removed[0] > 100_000F && removed[1] > removed[0]);
    }
}
