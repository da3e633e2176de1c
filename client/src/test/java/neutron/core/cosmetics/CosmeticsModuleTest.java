/*
 * Drives a CosmeticsModule built with null whose shared outfits are collected through shareWith,
 * then checks that configuring a Frame from the module and configuring one from the last shared
 * map through OutfitAppearance give the same look, and that unknown style and colour values fall
 * back to not wavy and white.
 */
package neutron.core.cosmetics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import neutron.core.module.settings.ColorSetting;
import neutron.core.module.settings.ModeSetting;

import org.junit.jupiter.api.Test;

/** The wardrobe's state, what it shares and how a remote outfit reads back. */
class CosmeticsModuleTest {

    @Test
    void equippedItemsAndLookAreSharedAndReadBackTheSame() {
        CosmeticsModule wardrobe = new CosmeticsModule(null);
        List<Map<String, String>> shared = new ArrayList<>();
        // After the three changes below the list must hold four maps, one more than the number of
        // edits.
        wardrobe.shareWith(shared::add);
        assertEquals("none", wardrobe.item(Slot.PET));

        wardrobe.equip(Slot.PET, "wisp");
        ((ModeSetting) wardrobe.getSetting("Cape Style")).cycle(1);
        ((ColorSetting) wardrobe.getSetting("Color")).set(0xFF3366CC);
        Map<String, String> outfit = shared.get(shared.size() - 1);
        assertEquals("wisp", outfit.get("pet"));
        // One step of Cape Style gives wavy, and 0xFF3366CC is shared as "#3366CC", without its
        // alpha byte.
        assertEquals("wavy", outfit.get("capeStyle"));
        assertEquals("#3366CC", outfit.get("color"));
        assertEquals(4, shared.size());

        Frame local = new Frame(), remote = new Frame();
        wardrobe.configure(local);
        OutfitAppearance.configure(remote, outfit);
        assertTrue(local.wavy && remote.wavy);
        // The tint likewise keeps only the RGB part: 0x3366CC.
        assertEquals(0x3366CC, local.tint);
        assertEquals(local.tint, remote.tint);

        // Neither "spiral" nor "blue" is accepted, so the frame ends up not wavy and tinted white,
        // 0xFFFFFF.
        OutfitAppearance.configure(remote, Map.of("capeStyle", "spiral", "color", "blue"));
        assertFalse(remote.wavy);
        assertEquals(0xFFFFFF, remote.tint);

        // An empty id unequips the slot, which reads "none" again.
        wardrobe.equip(Slot.PET, "");
        assertEquals("none", wardrobe.item(Slot.PET));
        assertEquals("", wardrobe.customFile());
    }
}
