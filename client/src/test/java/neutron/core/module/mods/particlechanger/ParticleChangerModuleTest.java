/*
 * Checks ParticleChangerModule's static rules: skip decides from six flags whether a particle is
 * dropped, and extraCopies gives how many more critical particles are added.
 */
package neutron.core.module.mods.particlechanger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Which particles are dropped and how many copies critical particles get. */
class ParticleChangerModuleTest {

    @Test
    void onlyHiddenKindsAreDroppedAndOnlyCriticalKindsAreCopied() {
        // Dropping happens only for the flag combinations below; the fourth case keeps the
        // particle although three flags are set.
        assertTrue(ParticleChangerModule.skip(true, false, false, true, false, false));
        assertFalse(ParticleChangerModule.skip(true, false, false, false, true, true));
        assertTrue(ParticleChangerModule.skip(false, false, true, false, false, true));
        assertFalse(ParticleChangerModule.skip(false, false, false, true, true, true), "other particles stay");
        // A count of 4 yields 3 extra copies and a count of 1 yields none, consistent with count
        // minus one for both critical kinds.
        assertEquals(3, ParticleChangerModule.extraCopies(ParticleChangerModule.CRIT, 4));
        assertEquals(3, ParticleChangerModule.extraCopies(ParticleChangerModule.CRIT_MAGIC, 4));
        assertEquals(0, ParticleChangerModule.extraCopies(ParticleChangerModule.CRIT, 1));
        // Kind 0 is not a critical kind, so it gets no copies whatever the count.
        assertEquals(0, ParticleChangerModule.extraCopies(0, 4), "an explosion is not copied");
    }
}
