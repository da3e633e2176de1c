/*
 * The family setting applies only while the module is enabled and its text is not blank; otherwise
 * selectedFamily falls back to Neutron, both before enabling and after a blank value.
 */
package neutron.core.module.mods.font;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class FontModuleTest {
    @Test
    void theChosenFamilyAppliesOnlyWhileEnabledAndNotBlank() {
        FontModule font = new FontModule(null);
        font.getSetting("Font Family").fromJson("Minecraft");
        assertEquals("Neutron", font.selectedFamily());
        font.setEnabled(true);
        assertEquals("Minecraft", font.selectedFamily());
        font.getSetting("Font Family").fromJson("  ");
        assertEquals("Neutron", font.selectedFamily());
    }
}
