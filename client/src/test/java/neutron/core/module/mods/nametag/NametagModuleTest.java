/*
 * Checks two static decisions of NametagModule: when your own label is visible and when a label
 * line gets the text shadow.
 */
package neutron.core.module.mods.nametag;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Showing your own label, and which label lines get the text shadow. */
class NametagModuleTest {

    @Test
    void ownLabelNeedsTheOptionAViewThatShowsItAndNoRider() {
        // ownVisible is true only when the first two flags are set and the third, a rider, is not.
        assertTrue(NametagModule.ownVisible(true, true, false));
        assertFalse(NametagModule.ownVisible(false, true, false));
        assertFalse(NametagModule.ownVisible(true, false, false), "first person or HUD hidden");
        assertFalse(NametagModule.ownVisible(true, true, true), "something riding you");
    }

    @Test
    void onlyTheNameInTheOpaquePassGetsTheShadow() {
        // Both -1 and 0x00FFFFFF count as the opaque pass, so they are shadowed; dropping either
        // of the first two flags removes the shadow.
        assertTrue(NametagModule.shadowed(true, true, -1));
        assertTrue(NametagModule.shadowed(true, true, 0x00FFFFFF));
        assertFalse(NametagModule.shadowed(true, true, 553648127), "see-through pass");
        assertFalse(NametagModule.shadowed(true, false, -1), "score or other line");
        assertFalse(NametagModule.shadowed(false, true, -1));
    }
}
