package neutron.core.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** How strong Damage Tint's vignette is, and where on the screen. */
class DamageVignetteTest {

    @Test
    void opacityGrowsBelowTheThresholdAndPulsesWhenCritical() {
        assertEquals(0F, DamageVignette.opacity(0.5F, 50F, 1F, false, 0L));
        assertEquals(0F, DamageVignette.opacity(Float.NaN, 100F, 1F, false, 0L), "no player");
        assertEquals(0.5F, DamageVignette.opacity(0.25F, 50F, 1F, false, 0L), 1e-6);
        assertEquals(0.8F, DamageVignette.opacity(0F, 50F, 0.8F, false, 0L), 1e-6);
        // Critical (below half the threshold): full at the top of the second, 60% half way.
        assertEquals(0.8F, DamageVignette.opacity(0F, 50F, 0.8F, true, 3_000_000_000L), 1e-5);
        assertEquals(0.48F, DamageVignette.opacity(0F, 50F, 0.8F, true, 3_500_000_000L), 1e-5);
        // Above half the threshold the pulse does not apply.
        assertEquals(0.25F, DamageVignette.opacity(0.75F, 100F, 1F, true, 3_500_000_000L), 1e-6);
    }

    @Test
    void edgesCarryTheTintAndTheCentreStaysClear() {
        assertEquals(0F, DamageVignette.edgeWeight(0F, 0F));
        assertEquals(0F, DamageVignette.edgeWeight(0.3F, 0.2F));
        assertEquals(1F, DamageVignette.edgeWeight(1F, 0F));
        assertEquals(1F, DamageVignette.edgeWeight(-1F, 1F));
        float half = DamageVignette.edgeWeight(0.7F, 0F);
        assertTrue(half > 0.4F && half < 0.6F, "smooth in between: " + half);
    }
}
