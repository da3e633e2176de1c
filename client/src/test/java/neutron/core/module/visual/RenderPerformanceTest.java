/*
 * Checks that RenderPerformance admits particles only up to the per-tick budget and that onTick
 * opens a fresh budget.
 */
package neutron.core.module.visual;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import neutron.core.module.settings.NumberSetting;

import org.junit.jupiter.api.Test;

/** Particle admission against the per-tick budget. */
class RenderPerformanceTest {
    @Test
    void particlesPastTheBudgetWaitForTheNextTick() {
        RenderPerformance performance = new RenderPerformance(null, null, null);
        ((NumberSetting) performance.getSetting("Particles per Tick")).set(10.0);
        performance.setEnabled(true);
        // The first ten particles fill the budget of 10, the eleventh is refused, and after onTick
        // one is admitted again.
        for (int i = 0; i < 10; i++) assertTrue(performance.admit(new Object()));
        assertFalse(performance.admit(new Object()));
        performance.onTick();
        assertTrue(performance.admit(new Object()));
    }
}
