/*
 * Runs Config against files in a temporary directory, using a Ping module whose name and setting
 * names match what Config migrates. One test loads a hand-written legacy file and saves it back.
 * One shows that a file which fails to parse is left untouched. One walks through creating a named
 * profile, switching to it and switching back.
 */
package neutron.core.module.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import neutron.core.module.Category;
import neutron.core.module.Module;
import neutron.core.module.ModuleManager;
import neutron.core.module.settings.BoolSetting;
import neutron.core.module.settings.KeybindSetting;
import neutron.core.module.settings.NumberSetting;
import neutron.core.module.settings.StringSetting;
import neutron.test.TempHome;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;

/** Saving and loading module preferences, legacy keys, bindings and profile switches. */
class ConfigTest {
    @RegisterExtension final TempHome home = new TempHome();
    @TempDir Path dir;

    /** Carries the Ping module's name and setting names, so Config applies Ping's migration. */
    static final class Ping extends Module {
        /**
         * The current setting names. The legacy file below uses "Unit" and "Dynamic Color", and
         * loading maps those values onto "Latency Unit" and "Dynamic Ping Color".
         */
        final StringSetting unit = register(new StringSetting("Latency Unit", "ms", 16));
        final BoolSetting dynamic = register(new BoolSetting("Dynamic Ping Color", true));
        final NumberSetting size = register(new NumberSetting("Size", 1, 4, 1, 2));
        final KeybindSetting peek = register(new KeybindSetting("Peek Key", 0, true));

        Ping() {
            super(null, "Ping", "Shows your server latency.", Category.HUD);
        }
    }

    /**
     * Builds a manager that holds only the given module, so each Config sees exactly one module.
     */
    private static ModuleManager manager(Module module) {
        ModuleManager manager = new ModuleManager(null);
        manager.register(module);
        return manager;
    }

    @Test
    @SuppressWarnings("unchecked")
    void loadingMigratesLegacyKeysAndSavingKeepsUnknownBindingForms() throws Exception {
        Path file = dir.resolve("config.json");
        // The file mixes legacy setting keys, an out-of-range Size of 9, a Peek Key of -98, a
        // keybind stored as the string "KEY_P", and a top-level "extra" section that no module
        // owns.
        Files.writeString(file, "{\"modules\": {\"Ping\": {\"enabled\": true, \"keybind\": \"KEY_P\","
                + " \"settings\": {\"Unit\": \"ping\", \"Dynamic Color\": false, \"Size\": 9, \"Peek Key\": -98}}},"
                + " \"extra\": {\"kept\": 1}}");
        Ping ping = new Ping();
        ModuleManager modules = manager(ping);
        Config config = new Config(file);
        config.load(modules, null);

        assertTrue(ping.isEnabled());
        assertEquals("ping", ping.unit.get());
        assertFalse(ping.dynamic.isOn());
        // The stored 9 comes out as 4, the highest value this Size setting takes.
        assertEquals(4.0, ping.size.get(), "clamped into the range");
        assertEquals(-98, ping.peek.get(), "mouse button 2");
        // The string "KEY_P" is not read as a key code, so the module ends up with binding 0.
        assertEquals(0, ping.getKeybind(), "an unreadable binding leaves the module unbound");

        // saveNow returns true when it wrote the file.
        assertTrue(config.saveNow(modules, null));
        Map<String, Object> saved = (Map<String, Object>) Json.parse(Files.readString(file));
        Map<String, Object> row = (Map<String, Object>) ((Map<String, Object>) saved.get("modules")).get("Ping");
        Map<String, Object> settings = (Map<String, Object>) row.get("settings");
        assertEquals("ping", settings.get("Latency Unit"));
        assertFalse(settings.containsKey("Unit"), "the legacy key is gone");
        assertEquals(4.0, settings.get("Size"));
        // The binding was never changed after loading, so the string it was read from is written
        // back as it was.
        assertEquals("KEY_P", row.get("keybind"), "an untouched binding keeps its stored form");
        // The unknown section survives the save; the parser reads the integer 1 back as a Long.
        assertEquals(Map.of("kept", 1L), saved.get("extra"));

        // Once the binding is set, it is saved as the number 25, which reads back as the Long 25.
        ping.setKeybind(25);
        config.saveNow(modules, null);
        saved = (Map<String, Object>) Json.parse(Files.readString(file));
        assertEquals(25L, ((Map<String, Object>) ((Map<String, Object>) saved.get("modules")).get("Ping")).get("keybind"));
    }

    @Test
    void aBrokenFileIsNeverOverwritten() throws Exception {
        Path file = dir.resolve("config.json");
        // Truncated JSON, which cannot be parsed.
        Files.writeString(file, "{\"modules\": ");
        Ping ping = new Ping();
        ModuleManager modules = manager(ping);
        Config config = new Config(file);
        config.load(modules, null);
        // After a failed load, saveNow refuses and returns false, and the file keeps its exact
        // bytes.
        assertFalse(config.saveNow(modules, null));
        assertEquals("{\"modules\": ", Files.readString(file));
    }

    @Test
    void switchingProfilesRestoresEachProfilesModules() throws Exception {
        Path file = dir.resolve("config.json");
        Ping ping = new Ping();
        ModuleManager modules = manager(ping);
        Config config = new Config(file);
        config.load(modules, null);
        NamedProfiles profiles = config.profiles(modules, null);

        NamedProfiles.Profile ranked = profiles.create("Ranked");
        ping.unit.set("ticks");
        ping.setEnabled(true);
        // The default profile's edits ("ticks", enabled) are queued before switching away.
        config.requestSave(modules, null);

        // The new profile holds the settings it was created with, so unit goes back to "ms" and
        // the module to disabled.
        profiles.switchTo(ranked.id);
        assertEquals("ms", ping.unit.get());
        assertFalse(ping.isEnabled());
        // The id "ranked" comes from the name "Ranked".
        assertEquals("ranked", config.currentProfileId());

        profiles.switchTo(NamedProfiles.DEFAULT_ID);
        assertEquals("ticks", ping.unit.get());
        assertTrue(ping.isEnabled());

        // A fresh Config and module read the file as it stands after switching back to the default
        // profile.
        Config reloaded = new Config(file);
        Ping fresh = new Ping();
        reloaded.load(manager(fresh), null);
        assertEquals("ticks", fresh.unit.get(), "the main file holds the active profile");
        assertEquals("default", reloaded.currentProfileId());
    }
}
