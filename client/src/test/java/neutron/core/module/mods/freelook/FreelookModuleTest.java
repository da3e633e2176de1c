/*
 * turned takes yaw, pitch and mouse deltas: a delta of 10 moves an angle by 1.5. The pitch delta
 * is subtracted unless the last flag inverts it, and pitch is clamped to −90..90, so −85 − 15
 * stops at −90.
 */
package neutron.core.module.mods.freelook;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import org.junit.jupiter.api.Test;

/** The free camera's angles after a mouse turn. */
class FreelookModuleTest {

    @Test
    void turnsLikeThePlayerAndStopsPitchAtStraightUpAndDown() {
        assertArrayEquals(new float[] { 91.5F, 8.5F }, FreelookModule.turned(90F, 10F, 10F, 10F, false), 1e-4F);
        assertArrayEquals(new float[] { 90F, 11.5F }, FreelookModule.turned(90F, 10F, 0F, 10F, true), 1e-4F);
        assertArrayEquals(new float[] { 0F, -90F }, FreelookModule.turned(0F, -85F, 0F, 100F, false), 1e-4F);
        assertArrayEquals(new float[] { 0F, 90F }, FreelookModule.turned(0F, 85F, 0F, -100F, false), 1e-4F);
    }
}
