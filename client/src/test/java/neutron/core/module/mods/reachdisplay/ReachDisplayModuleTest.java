package neutron.core.module.mods.reachdisplay;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** Reach is measured from the eye to the nearest point of the target's hitbox. */
class ReachDisplayModuleTest {
    @Test
    void measuresToTheNearestPointOfTheBox() {
        // A player-sized box 3 blocks east of the eye, level with it.
        assertEquals(3.0, ReachDisplayModule.reach(0, 1.62, 0, 3, 0, -0.3, 3.6, 1.8, 0.3), 1e-9);
        // Diagonal to the box corner: 3 east and 4 north of the nearest edge.
        assertEquals(5.0, ReachDisplayModule.reach(0, 1, 0, 3, 0, 4, 4, 2, 5), 1e-9);
        assertEquals(0.0, ReachDisplayModule.reach(1, 1, 1, 0, 0, 0, 2, 2, 2), 1e-9, "inside the box");
    }
}
