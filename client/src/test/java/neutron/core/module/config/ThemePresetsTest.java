/*
 * Config.load fills a GuiState, after which the menu style is checked. The older Menu Blur enabled
 * flag and the Font module's Font Family move into gui.style. A Custom preset based on Classic
 * keeps its Tile Radius. Saving with a theme name writes the style section and a file under
 * themes. A second config naming that theme takes its style from the theme file, ahead of its own
 * style section.
 */
package neutron.core.module.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import neutron.core.module.ModuleManager;
import neutron.test.TempHome;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;

/** The menu style section, owned by ThemePresets once Config has loaded. */
class ThemePresetsTest {
    @RegisterExtension final TempHome home = new TempHome();
    /**
     * Holds config.json, other.json and the themes directory that saving creates.
     */
    @TempDir Path dir;

    @Test
    @SuppressWarnings("unchecked")
    void olderBlurAndFontSettingsMoveIntoTheStyleAndNamedThemesAreShared() throws Exception {
        Path file = dir.resolve("config.json");
        Files.writeString(file, "{\"modules\": {\"Menu Blur\": {\"enabled\": true},"
                + " \"Font\": {\"settings\": {\"Font Family\": \"Serif\"}}},"
                + " \"gui\": {\"style\": {\"preset\": \"Custom\", \"base\": \"Classic\", \"Tile Radius\": 3}}}");
        ModuleManager modules = new ModuleManager(null);
        Config.GuiState gui = new Config.GuiState();
        Config config = new Config(file);
        config.load(modules, gui);
        List<String> effects = new ArrayList<>();
        // The callback is registered after load and runs once right away, so it records the family
        // already moved in: Serif.
        gui.presets.effects(() -> effects.add(gui.style.family.get()));

        assertTrue(gui.style.blurEnabled.isOn());
        assertEquals("Serif", gui.style.family.get());
        assertEquals(3.0, gui.style.tileRadius.get());
        assertTrue(gui.style.isClassic());
        assertEquals(List.of("Serif"), effects, "effects run once when installed");

        // A theme name of "Night Mode" makes the save write themes/night-mode.json.
        gui.presets.name.set("Night Mode");
        config.saveNow(modules, gui);
        Map<String, Object> saved = (Map<String, Object>) Json.parse(Files.readString(file));
        Map<String, Object> style = (Map<String, Object>) ((Map<String, Object>) saved.get("gui")).get("style");
        // The moved blur flag is saved under the style key "Blur ClickGUI".
        assertEquals(true, style.get("Blur ClickGUI"));
        assertTrue(Files.exists(dir.resolve("themes").resolve("night-mode.json")));

        // Another config naming the same theme takes its style from the theme file.
        Path other = dir.resolve("other.json");
        // This file's own Tile Radius of 12 loses to the theme file's 3.
        Files.writeString(other, "{\"gui\": {\"theme\": \"Night Mode\", \"style\": {\"Tile Radius\": 12}}}");
        Config.GuiState second = new Config.GuiState();
        new Config(other).load(new ModuleManager(null), second);
        assertEquals(3.0, second.style.tileRadius.get());
        assertEquals("Serif", second.style.family.get());
    }

    @Test
    void choosingAPresetPushesItsBlurIntoTheModulesAtOnce() throws Exception {
        Path file = dir.resolve("config.json");
        Files.writeString(file, "{}");
        Config.GuiState gui = new Config.GuiState();
        new Config(file).load(new ModuleManager(null), gui);
        List<Boolean> effects = new ArrayList<>();
        gui.presets.effects(() -> effects.add(gui.style.blurEnabled.isOn()));
        // Each preset choice runs the effects at once.
        gui.style.selectPreset("Glass", null);
        gui.style.selectPreset("Modern", null);
        // Blur is off at install from the empty config, on after Glass and off after Modern,
        // giving three runs.
        assertEquals(List.of(false, true, false), effects);
    }
}
