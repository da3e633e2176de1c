/*
 * Checks the saturation left after eating the held food.
 */
package neutron.core.module.mods.saturation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class SaturationModuleTest {
    @Test
    void eatingAddsHealTimesModifierTimesTwoUpToTwenty() {
        // Bread: 5 hunger points, modifier 0.6. Steak: 8, 0.8.
        assertEquals(8.0f, SaturationModule.afterEating(2f, new SaturationAccess.HeldFood(5, 0.6f)), 1e-5f);
        // Steak: 10 + 8 × 0.8 × 2 = 22.8, capped at 20.
        assertEquals(20f, SaturationModule.afterEating(10f, new SaturationAccess.HeldFood(8, 0.8f)));
    }
}
