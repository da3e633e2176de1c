/*
 * Feeds the sampler velocities before and after an update and checks the sample that comes out as
 * a horizontal length and a vertical value.
 */
package neutron.core.module.mods.knockbacktrainer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

/** Velocity updates count only right after a hurt; explosions count as the change they made. */
class KnockbackTrainerModuleTest {
    private static final long MS = 1_000_000L;

    @Test
    void samplesHurtVelocityAndExplosionPushes() {
        KnockbackTrainerModule.Sampler sampler = new KnockbackTrainerModule.Sampler();
        sampler.before(0.1, 0, 0.1);
        // Without a preceding hurt, a plain velocity update yields null.
        assertNull(sampler.after(0.3, 0.2, 0.4, false, 0, 10), "a correction without a hurt");

        sampler.hurt(100 * MS);
        sampler.before(0.1, -0.08, 0);
        // After a hurt, the sample is the new velocity itself: (0.3, 0.4) across has length 0.5,
        // and 0.36 is the vertical part, whatever the velocity was before.
        assertArrayEquals(new double[]{0.5, 0.36}, sampler.after(0.3, 0.36, 0.4, false, 150 * MS, 10), 1e-9);
        sampler.before(0, 0, 0);
        assertNull(sampler.after(0.3, 0.36, 0.4, false, 160 * MS, 10), "one hurt gives one sample");

        sampler.hurt(1000 * MS);
        sampler.before(0, 0, 0);
        assertNull(sampler.after(0.3, 0.36, 0.4, false, 1600 * MS, 10), "too long after the hurt");

        sampler.before(0.2, 0.1, 0);
        // With the explosion flag, the sample is the change instead: (0, 0.2, 0.4) gives 0.4
        // across and 0.2 up.
        assertArrayEquals(new double[]{0.4, 0.2}, sampler.after(0.2, 0.3, 0.4, true, 2000 * MS, 10), 1e-9);
        assertNull(sampler.after(1, 1, 1, true, 2100 * MS, 10), "an after without its before");
        // The average covers both samples: (0.5 + 0.4) / 2 and (0.36 + 0.2) / 2.
        assertArrayEquals(new double[]{0.45, 0.28}, sampler.average(), 1e-9);
    }
}
