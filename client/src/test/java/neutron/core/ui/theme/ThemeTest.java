/*
 * Checks Theme's colour helpers on 0xAARRGGBB ints, the ink chosen for text on the accent colour,
 * and how MenuStyle presets fill and keep the style.
 */
package neutron.core.ui.theme;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ThemeTest {
    @Test
    void colourMathKeepsChannelsApart() {
        // fade scales only alpha, 0x80 * 0.5 = 0x40, leaving RGB untouched; a negative factor
        // clamps alpha to 0.
        assertEquals(0x40FFFFFF, Theme.fade(0x80FFFFFF, 0.5f));
        assertEquals(0x00123456, Theme.fade(0xFF123456, -1f));
        // An alpha factor above 1 clamps to 0xFF.
        assertEquals(0xFF112233, Theme.alpha(0x112233, 2f));
        // Each channel is mixed alone: 0xFF * 0.5 = 127.5 gives 0x80, and a factor of 3 clamps to
        // the second colour.
        assertEquals(0x80808080, Theme.mix(0x00000000, 0xFFFFFFFF, 0.5f));
        assertEquals(0xFFFFFFFF, Theme.mix(0x00000000, 0xFFFFFFFF, 3f));
        // Hues wrap in both directions.
        assertEquals(Theme.hsv(30f, 1f, 1f), Theme.hsv(390f, 1f, 1f));
        assertEquals(Theme.hsv(330f, 1f, 1f), Theme.hsv(-30f, 1f, 1f));
        assertEquals(0xFFFF0000, Theme.hsv(0f, 1f, 1f));
        // One period later the cycle is back at the same colour; half a period is the opposite hue.
        assertEquals(Theme.cyclingHue(0L, 2.0), Theme.cyclingHue(2_000_000_000L, 2.0));
        assertEquals(Theme.accentAt(180f), Theme.cyclingHue(1_000_000_000L, 2.0));
    }

    @Test
    void onAccentPicksTheReadableInk() {
        Theme theme = new Theme();
        theme.accentSetting().set(0xFFFFEE88);
        assertEquals(0xff111318, theme.onAccent());
        // A value with no alpha byte comes back opaque from accent().
        theme.accentSetting().set(0x202060);
        assertEquals(0xFF202060, theme.accent());
        assertEquals(0xffffffff, theme.onAccent());
    }

    @Test
    void presetsFillTheStyleUntilAValueIsChanged() {
        MenuStyle style = new MenuStyle();
        Theme theme = new Theme();
        style.selectPreset(MenuStyle.CLASSIC, theme);
        assertEquals(MenuStyle.CLASSIC, style.preset());
        assertTrue(style.isClassic());
        assertEquals(style.accent.get(), theme.accentSetting().get());
        // Editing makes the preset Custom but keeps Classic as the base, so the classic look
        // stays.
        style.markCustom();
        assertEquals(MenuStyle.CUSTOM, style.preset());
        assertEquals(MenuStyle.CLASSIC, style.base());
        assertTrue(style.isClassic());

        // Stored names come back as they were saved; unknown ones fall back.
        style.restorePreset("Custom", "Glass");
        assertEquals(MenuStyle.CUSTOM, style.preset());
        assertEquals("Glass", style.base());
        // Unknown stored names fall back to Modern as the base.
        style.restorePreset("Gone", "Gone too");
        assertEquals(MenuStyle.MODERN, style.base());
        assertFalse(style.isClassic());

        style.tile.opacity.set(50.0);
        style.tile.color.set(0xFF123456);
        // Opacity 50 sets alpha to 0x80, replacing the colour's own 0xFF.
        assertEquals(0x80123456, style.tile.argb());
    }
}
