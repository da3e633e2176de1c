package neutron.core.module.mods.fov;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** The field-of-view multiplier FOV computes from the player's state, and its easing. */
class FovModuleTest {

    private static float walking(boolean flying, double speed, double sprintBonus, int bowTicks,
                                 boolean useFlying, boolean useSprint, boolean useSpeed, float intensity) {
        return FovModule.multiplier(flying, speed, 0.1, sprintBonus, 0.1F, bowTicks,
                useFlying, useSprint, useSpeed, true, intensity);
    }

    @Test
    void sourcesFollowVanillaAndCanBeSwitchedOffOneByOne() {
        assertEquals(1F, walking(false, 0.1, 0, 0, true, true, true, 1F), 1e-6);
        // Sprinting: speed 0.13 with the +30% sprint modifier gives (1.3 + 1) / 2.
        assertEquals(1.15F, walking(false, 0.13, 0.3, 0, true, true, true, 1F), 1e-5);
        assertEquals(1F, walking(false, 0.13, 0.3, 0, true, false, true, 1F), 1e-5);
        // Speed II (+40%) while sprinting: only the effect is dropped, the sprint stays.
        assertEquals(1.15F, walking(false, 0.1 * 1.3 * 1.4, 0.3, 0, true, true, false, 1F), 1e-5);
        assertEquals(1.1F, walking(true, 0.1, 0, 0, true, true, true, 1F), 1e-6);
        assertEquals(1F, walking(true, 0.1, 0, 0, false, true, true, 1F), 1e-6);
        // A bow drawn for 10 ticks narrows by 0.5^2 * 15%; past 20 ticks by the full 15%.
        assertEquals(1F - 0.25F * 0.15F, walking(false, 0.1, 0, 10, true, true, true, 1F), 1e-6);
        assertEquals(0.85F, walking(false, 0.1, 0, 40, true, true, true, 1F), 1e-6);
        // Intensity scales the deviation from 1.
        assertEquals(1.075F, walking(false, 0.13, 0.3, 0, true, true, true, 0.5F), 1e-5);
        assertEquals(1F, walking(false, 0.13, 0.3, 0, true, true, true, 0F), 1e-6);
        // No walk speed means no speed term, as in vanilla.
        assertEquals(1F, FovModule.multiplier(false, 0.1, 0.1, 0, 0F, 0, true, true, true, true, 1F), 1e-6);
    }

    @Test
    void easingHalvesTheGapWithinVanillaBounds() {
        assertEquals(1.075F, FovModule.ease(1F, 1.15F), 1e-6);
        assertEquals(1.5F, FovModule.ease(1.5F, 3F), 1e-6);
        assertEquals(0.1F, FovModule.ease(0.1F, -2F), 1e-6);
    }
}
