package neutron.core.module.render;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import org.junit.jupiter.api.Test;

/** Which samples Raw Input drops after the cursor is captured. */
class RawInputModuleTest {

    @Test
    void onlySamplesWithMotionUseUpTheAllowance() {
        assertArrayEquals(new int[] { 0, 2 }, RawInputModule.settle(2, false));
        assertArrayEquals(new int[] { 1, 1 }, RawInputModule.settle(2, true));
        assertArrayEquals(new int[] { 0, 0 }, RawInputModule.settle(0, true));
    }
}
