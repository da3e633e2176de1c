/*
 * Binds five settings to one panel and drives it with presses and key codes at fixed coordinates.
 * It checks switching, slider dragging, right-click reset, key capture and text editing. A save
 * callback counts commits, and drawn() turns the scroll maximum back into content height, so a row
 * appearing shows up as added height.
 */
package neutron.core.portable.menu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import neutron.core.module.settings.BoolSetting;
import neutron.core.module.settings.KeybindSetting;
import neutron.core.module.settings.ModeSetting;
import neutron.core.module.settings.NumberSetting;
import neutron.core.module.settings.SettingDescriptor;
import neutron.core.module.settings.StringSetting;
import neutron.core.portable.ui.PixelRect;
import neutron.core.portable.ui.UiFrame;
import neutron.core.portable.ui.UiTheme;

/**
 * Rows in a 400-wide body from the top, 6 apart: switch 0-44, slider 50-112 (rail 12..388 at
 * y 94), key 118-162 (button 310..388), text 168-240 (field at y 202), then the mode row while
 * the switch is on.
 */
class SettingsPanelTest {
    private final BoolSetting enabled = new BoolSetting("Enabled", false);
    /**
     * The range is 0..10, and 5 is the value right-click restores.
     */
    private final NumberSetting size = new NumberSetting("Size", 0, 10, 1, 5);
    /**
     * Key 46 is the binding the capture tests start from.
     */
    private final KeybindSetting hold = new KeybindSetting("Hold", 46, false);
    /**
     * The text starts as "abc", with a check that refuses any text containing "!".
     */
    private final StringSetting name = new StringSetting("Name", "abc", 8, false, "", text -> !text.contains("!"), null);
    private final ModeSetting shape = new ModeSetting("Shape", new String[] {"Round", "Square"}, "Round");
    private final AtomicInteger saves = new AtomicInteger();
    /**
     * Each committed change calls the save callback once.
     */
    private final SettingsPanel panel = new SettingsPanel(null, saves::incrementAndGet);
    private final Set<String> collapsed = new HashSet<>();

    @BeforeEach
    void bind() {
        // Shape is shown only while Enabled is true.
        shape.describe(new SettingDescriptor.Presentation("", "", "", null,
                new SettingDescriptor.Visibility("Enabled", true)));
        List<MenuSetting<?>> rows = new ArrayList<>();
        // Key codes are shown as "K" followed by the code.
        for (var setting : Arrays.asList(enabled, size, hold, name, shape)) rows.add(MenuSetting.local(setting, code -> "K" + code));
        panel.bind(rows, collapsed);
    }

    private float drawn() {
        float[] limit = new float[1];
        panel.draw(new UiFrame(new TestCanvas(), 800, 1200), new UiTheme(-1, -1, 0, 0, 0, 0, 4f, 8f),
                new PixelRect(0f, 0f, 400f, 1000f), "", false, -1, -1f, -1f, 1f, new SettingsPanel.Scrolling() {
                    public float limit(float maximum) {
                        limit[0] = maximum;
                        return 0f;
                    }

                    public void jump(float offset) {}
                }, null);
        // The body is 1000 high, so maximum + 1000 is the full content height.
        return limit[0] + 1000f;
    }

    @Test
    void switchSliderAndVisibilityRule() {
        float hidden = drawn();
        // Pressing the switch row flips it and saves once.
        assertTrue(panel.press(200f, 20f, 0));
        assertTrue(enabled.isOn());
        assertEquals(1, saves.get());
        // The Shape row joins the page once Enabled is on.
        assertEquals(hidden + SettingsPanel.MODE_H + SettingsPanel.GAP, drawn(), 0.01f);

        // 30% along the 376 wide rail is x 124.8, which gives the value 3.0; the press also starts
        // a drag.
        assertTrue(panel.press(12f + 376f * 0.3f, 94f, 0));
        assertTrue(panel.dragging());
        assertEquals(3.0, size.getDouble(), 1e-9);
        // Releasing past the end of the rail clamps the value to 10 and saves once for the whole
        // drag, not once per step.
        assertTrue(panel.release(500f, 0));
        assertEquals(10.0, size.getDouble(), 1e-9);
        assertEquals(2, saves.get());
        drawn();
        // A right-click (button 1) on the rail resets the value to 5.
        assertTrue(panel.press(200f, 94f, 1));
        assertEquals(5.0, size.getDouble(), 1e-9);
    }

    @Test
    void keyCaptureBindsEscapeClearsAndMouseOnlyCancelsForKeyboardRows() {
        drawn();
        // Pressing the key button (310..388) starts capture.
        assertTrue(panel.press(320f, 130f, 0));
        assertTrue(panel.capturingKey());
        // A click elsewhere ends capture without binding anything, so Hold stays 46.
        assertTrue(panel.press(0f, 0f, 0));
        assertFalse(panel.capturingKey());
        assertEquals(46, (int) hold.get());

        drawn();
        panel.press(320f, 130f, 0);
        // Key 30 becomes the binding.
        assertTrue(panel.key(30, false, false, false, 'a'));
        assertEquals(30, (int) hold.get());
        drawn();
        panel.press(320f, 130f, 0);
        // Escape clears the binding to 0 and ends capture, so the next Escape is not taken.
        panel.key(1, false, false, false, '\0');
        assertEquals(0, (int) hold.get());
        assertFalse(panel.key(1, false, false, false, '\0'));
    }

    @Test
    void textEditCommitsOnEnterAndKeepsARefusedValueOpen() {
        drawn();
        // The press opens the field, 'd' is appended, and Enter (28) commits "abcd" with one save.
        assertTrue(panel.press(380f, 210f, 0));
        panel.key(0, false, false, false, 'd');
        panel.key(28, false, false, false, '\r');
        assertEquals("abcd", name.get());
        assertEquals(1, saves.get());

        drawn();
        panel.press(380f, 210f, 0);
        panel.key(0, false, false, false, '!');
        // "abcd!" fails the check, so Enter is taken but the old value stays.
        assertTrue(panel.key(28, false, false, false, '\r'));
        assertEquals("abcd", name.get());
        // Still editing: the next Escape is the panel's, and drops the edit.
        assertTrue(panel.key(1, false, false, false, '\0'));
        assertFalse(panel.key(1, false, false, false, '\0'));
    }
}
