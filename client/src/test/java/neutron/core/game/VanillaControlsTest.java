/*
 * Checks VanillaControls against GameSettings and KeyBinding loaded by reflection from the built
 * jar under stubs/game. A ControlKey backed by an AtomicInteger plays the saved setting. The tests
 * find the binding in the settings' list, press keys through KeyBinding's static onTick, rebind
 * from either side and check that sync carries the code across and that remove takes everything
 * back out.
 */
package neutron.core.game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import neutron.core.mapping.Mappings;

/**
 * Runs against the game stand-in's KeyBinding and GameSettings (stubs/game), loaded from its jar
 * in a loader of their own, as VanillaControls finds them through the settings' class loader.
 */
class VanillaControlsTest {
    private static Class<?> settingsClass;
    private static Class<?> bindingClass;
    @TempDir Path dir;

    @BeforeAll
    static void loadStandin() throws Exception {
        // The jar is found from the parent of the working directory, so the tests must run from
        // the client module's folder.
        Path jar = Path.of("").toAbsolutePath().getParent().resolve("stubs/game/target/game-standin.jar");
        // A null parent keeps these classes apart from the test's class path, so each one comes
        // from the jar.
        ClassLoader loader = new URLClassLoader(new URL[] {jar.toUri().toURL()}, null);
        settingsClass = Class.forName("net.minecraft.client.settings.GameSettings", true, loader);
        bindingClass = Class.forName("net.minecraft.client.settings.KeyBinding", true, loader);
    }

    private Object newSettings() throws Exception {
        return settingsClass.getConstructor(File.class)
                .newInstance(dir.toFile());
    }

    /**
     * Calls the first public KeyBinding method matching name and argument count, so overloads of
     * the same count are not told apart. A null target calls a static method.
     */
    private static Object call(Object target, String name, Object... args) throws Exception {
        for (var method : bindingClass.getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                return method.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static Object listed(Object settings, String name) throws Exception {
        // keyBindings is read afresh on each call, so it shows bindings that VanillaControls added
        // or removed.
        for (Object binding : (Object[]) settingsClass.getField("keyBindings").get(settings)) {
            if (name.equals(call(binding, "getKeyDescription"))) return binding;
        }
        return null;
    }

    @Test
    void menuKeyIsListedPressedAndRebindableUnderNeutron() throws Exception {
        Object settings = newSettings();
        AtomicInteger stored = new AtomicInteger(54);
        ControlKey menu = new ControlKey("Open Neutron Menu", 54, stored::get, stored::set);
        VanillaControls controls = new VanillaControls(settings, Mappings.MCP, menu);

        Object binding = listed(settings, "Open Neutron Menu");
        assertEquals("Neutron", call(binding, "getKeyCategory"));
        // consumePress is true once and false after, so each press is taken a single time.
        call(null, "onTick", 54);
        assertTrue(controls.consumePress(menu));
        assertFalse(controls.consumePress(menu));

        // Rebound in the Controls screen: the setting follows and the change is reported.
        call(binding, "setKeyCode", 19);
        assertTrue(controls.sync());
        assertEquals(19, stored.get());
        // Rebound in the menu: the binding follows, the game's code table too, nothing to save.
        stored.set(20);
        assertFalse(controls.sync());
        call(null, "onTick", 20);
        assertTrue(controls.consumePress(menu));

        // After remove, the binding, its Neutron category and its presses are all gone.
        controls.remove();
        assertNull(listed(settings, "Open Neutron Menu"));
        assertFalse(((Collection<?>) call(null, "getKeybinds")).contains("Neutron"));
        call(null, "onTick", 20);
        assertFalse(controls.consumePress(menu));
    }

    @Test
    void aCodeTheSettingRefusesIsPutBack() throws Exception {
        Object settings = newSettings();
        AtomicInteger stored = new AtomicInteger(30);
        // The setting keeps keyboard keys only, as a KeybindSetting without mouse support would.
        ControlKey zoom = new ControlKey("Zoom", 46, stored::get, code -> { if (code >= 0) stored.set(code); });
        VanillaControls controls = new VanillaControls(settings, Mappings.MCP, zoom);
        // The setter drops -100 because it is negative, so the setting stays at 30. sync writes 30
        // back into the binding and returns false.
        call(listed(settings, "Zoom"), "setKeyCode", -100);
        assertFalse(controls.sync());
        assertEquals(30, call(listed(settings, "Zoom"), "getKeyCode"));
        controls.remove();
    }
}
