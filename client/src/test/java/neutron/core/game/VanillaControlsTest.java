package neutron.core.game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.client.settings.GameSettings;
import net.minecraft.client.settings.KeyBinding;

import org.junit.jupiter.api.Test;

import neutron.core.mapping.Mappings;

/** Runs against the game stand-in's KeyBinding and GameSettings (stubs/game). */
class VanillaControlsTest {
    private static KeyBinding listed(GameSettings settings, String name) {
        return Arrays.stream(settings.keyBindings).filter(b -> b.getKeyDescription().equals(name))
                .findFirst().orElse(null);
    }

    @Test
    void menuKeyIsListedPressedAndRebindableUnderNeutron() throws Exception {
        GameSettings settings = new GameSettings(Files.createTempDirectory("controls").toFile());
        AtomicInteger stored = new AtomicInteger(54);
        ControlKey menu = new ControlKey("Open Neutron Menu", 54, stored::get, stored::set);
        VanillaControls controls = new VanillaControls(settings, Mappings.MCP, menu);

        KeyBinding binding = listed(settings, "Open Neutron Menu");
        assertEquals("Neutron", binding.getKeyCategory());
        KeyBinding.onTick(54);
        assertTrue(controls.consumePress(menu));
        assertFalse(controls.consumePress(menu));

        // Rebound in the Controls screen: the setting follows and the change is reported.
        binding.setKeyCode(19);
        assertTrue(controls.sync());
        assertEquals(19, stored.get());
        // Rebound in the menu: the binding follows, the game's code table too, nothing to save.
        stored.set(20);
        assertFalse(controls.sync());
        KeyBinding.onTick(20);
        assertTrue(controls.consumePress(menu));

        controls.remove();
        assertEquals(null, listed(settings, "Open Neutron Menu"));
        assertFalse(KeyBinding.getKeybinds().contains("Neutron"));
        KeyBinding.onTick(20);
        assertFalse(controls.consumePress(menu));
    }

    @Test
    void aCodeTheSettingRefusesIsPutBack() throws Exception {
        GameSettings settings = new GameSettings(Files.createTempDirectory("controls").toFile());
        AtomicInteger stored = new AtomicInteger(30);
        // The setting keeps keyboard keys only, as a KeybindSetting without mouse support would.
        ControlKey zoom = new ControlKey("Zoom", 46, stored::get, code -> { if (code >= 0) stored.set(code); });
        VanillaControls controls = new VanillaControls(settings, Mappings.MCP, zoom);
        listed(settings, "Zoom").setKeyCode(-100);
        assertFalse(controls.sync());
        assertEquals(30, listed(settings, "Zoom").getKeyCode());
        controls.remove();
    }
}
