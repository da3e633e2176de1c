/*
 * Draws a settings panel into a 400 by 100 body and presses at fixed coordinates to check colour
 * editing and collapsible sections. A Scrolling stub records the content height it is offered and
 * the last offset the panel jumps to, and each test reads layout changes from those two fields.
 */
package neutron.core.portable.menu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

import neutron.core.module.settings.BoolSetting;
import neutron.core.module.settings.ColorSetting;
import neutron.core.module.settings.SettingDescriptor;
import neutron.core.portable.ui.PixelRect;
import neutron.core.portable.ui.UiFrame;
import neutron.core.portable.ui.UiTheme;

/** Colour rows and collapsible sections of the settings panel. */
class SettingsPanelRowsTest {
    /**
     * Full content height. limit receives only the overflow past the 100 high body, so 100 is
     * added back.
     */
    private float content;
    /**
     * Stays -1 until the panel calls jump.
     */
    private float jumped = -1f;

    private void draw(SettingsPanel panel) {
        panel.draw(new UiFrame(new TestCanvas(), 800, 1200), new UiTheme(-1, -1, 0, 0, 0, 0, 4f, 8f),
                new PixelRect(0f, 0f, 400f, 100f), "", false, -1, -1f, -1f, 1f, new SettingsPanel.Scrolling() {
                    public float limit(float maximum) {
                        content = maximum + 100f;
                        // Returning 0 keeps the page scrolled to the top.
                        return 0f;
                    }

                    public void jump(float offset) {
                        jumped = offset;
                    }
                }, null);
    }

    @Test
    void hueSurvivesDraggingSaturationToGreyAndBack() {
        ColorSetting tint = new ColorSetting("Tint", 0xff3366cc);
        SettingsPanel panel = new SettingsPanel(null, () -> {});
        panel.bind(Arrays.asList(MenuSetting.local(tint, String::valueOf)), new HashSet<>());
        draw(panel);
        // Saturation rail: 92 to 381 at y 86.
        assertTrue(panel.press(92f, 86f, 0));
        panel.release(92f, 0);
        int grey = tint.get();
        assertEquals(grey >> 16 & 0xff, grey & 0xff);
        draw(panel);
        // Once the colour is grey, RGB alone carries no hue. The right end must still bring back
        // the original hue, so the hue is kept apart from the RGB value.
        panel.press(381f, 86f, 0);
        panel.release(381f, 0);
        float[] hsb = Color.RGBtoHSB(tint.get() >> 16 & 0xff, tint.get() >> 8 & 0xff, tint.get() & 0xff, null);
        float[] original = Color.RGBtoHSB(0x33, 0x66, 0xcc, null);
        assertEquals(original[0], hsb[0], 0.01f);
        // Alpha stays fully opaque through both edits.
        assertEquals(0xff, tint.get() >>> 24);
    }

    @Test
    void headingsCollapseTheirSectionAndRevealOpensItAgain() {
        BoolSetting plain = new BoolSetting("Plain", false);
        BoolSetting deep = new BoolSetting("Deep", false);
        // The third presentation field puts Deep under the "Advanced" heading.
        deep.describe(new SettingDescriptor.Presentation("", "", "Advanced", null, null));
        Set<String> collapsed = new HashSet<>();
        SettingsPanel panel = new SettingsPanel(null, () -> {});
        panel.bind(Arrays.asList(MenuSetting.local(plain, String::valueOf), MenuSetting.local(deep, String::valueOf)),
                collapsed);
        draw(panel);
        float open = content;
        // The heading sits at 50-84, under the first row.
        assertTrue(panel.press(200f, 60f, 0));
        assertTrue(collapsed.contains("Advanced"));
        draw(panel);
        // Collapsing the section hides one switch row and its gap.
        assertEquals(open - SettingsPanel.TOGGLE_H - SettingsPanel.GAP, content, 0.01f);

        // reveal opens the section that holds the named setting and jumps to it.
        panel.reveal("Deep");
        assertFalse(collapsed.contains("Advanced"));
        draw(panel);
        assertEquals(open, content, 0.01f);
        // The row starts at 90; the page jumps to 8 above it, within the 40 units of overflow.
        assertEquals(open - 100f, jumped, 0.01f);
    }
}
