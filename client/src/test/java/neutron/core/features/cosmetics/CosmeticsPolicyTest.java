/*
 * Tests CosmeticsPolicy's decisions on whose outfit is drawn and which item id each slot shows.
 * The eligible check takes five flags. The item and hasRemoteOutfit checks reduce ids such as
 * "none", "", and foreign "custom" capes to nothing.
 */
package neutron.core.features.cosmetics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import neutron.core.cosmetics.Slot;

import org.junit.jupiter.api.Test;

/** Whose outfit is drawn and what each slot shows. */
class CosmeticsPolicyTest {

    @Test
    void localNeedsTheWardrobeAndRemoteNeedsPermission() {
        // The first two flags must both be true. After that, the third flag picks the deciding
        // one: when it is true the fourth decides, and when it is false the fifth does, as these
        // six cases trace.
        assertTrue(CosmeticsPolicy.eligible(true, true, true, true, false));
        assertFalse(CosmeticsPolicy.eligible(true, true, true, false, true));
        assertTrue(CosmeticsPolicy.eligible(true, true, false, false, true));
        assertFalse(CosmeticsPolicy.eligible(true, true, false, true, false));
        assertFalse(CosmeticsPolicy.eligible(false, true, true, true, true));
        assertFalse(CosmeticsPolicy.eligible(true, false, true, true, true));
    }

    @Test
    void emptyIdsAndForeignCustomCapesShowNothing() {
        // The id is returned as given. "custom" counts only for CAPE and only when the flag is
        // true, while "none" and "" give null in any slot.
        assertEquals("ember", CosmeticsPolicy.item(Slot.CAPE, "ember", false));
        assertEquals("custom", CosmeticsPolicy.item(Slot.CAPE, "custom", true));
        assertNull(CosmeticsPolicy.item(Slot.CAPE, "custom", false));
        assertNull(CosmeticsPolicy.item(Slot.HEAD, "custom", true));
        assertNull(CosmeticsPolicy.item(Slot.PET, "none", true));
        assertNull(CosmeticsPolicy.item(Slot.PET, "", true));
        // A custom cape, a "none" pet and a colour entry together still count as no outfit, a real
        // pet id counts, and a null map is handled as none.
        assertFalse(CosmeticsPolicy.hasRemoteOutfit(Map.of("cape", "custom", "pet", "none", "color", "#FFFFFF")));
        assertTrue(CosmeticsPolicy.hasRemoteOutfit(Map.of("pet", "wisp")));
        assertFalse(CosmeticsPolicy.hasRemoteOutfit(null));
    }
}
