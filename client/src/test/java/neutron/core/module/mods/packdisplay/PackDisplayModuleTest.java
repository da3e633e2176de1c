/*
 * Checks that displayName removes section-sign colour codes and a .zip ending in any letter case,
 * leaves plain names as they are, and turns null into an empty string.
 */
package neutron.core.module.mods.packdisplay;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class PackDisplayModuleTest {
    @Test
    void dropsColourCodesAndTheZipEnding() {
        assertEquals("Faithful 32x", PackDisplayModule.displayName("\u00a76Faithful \u00a7r32x.ZIP"));
        assertEquals("Default", PackDisplayModule.displayName("Default"));
        assertEquals("", PackDisplayModule.displayName(null));
    }
}
