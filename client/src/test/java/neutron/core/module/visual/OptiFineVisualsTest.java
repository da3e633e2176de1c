package neutron.core.module.visual;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import neutron.core.mapping.Mappings;
import neutron.core.module.Module;
import neutron.core.module.ModuleManager;

import org.junit.jupiter.api.Test;

/** With OptiFine, the visual modules drive OptiFine's own options and keep them out of saves. */
class OptiFineVisualsTest {
    /** Stands for OptiFine's settings: connected textures Off (3) and custom colours off. */
    public static final class Settings {
        public int ofConnectedTextures = 3;
        public boolean ofCustomColors;
    }

    public static final class Renderer {
        int rebuilds;

        public void loadRenderers() {
            rebuilds++;
        }
    }

    /** Stands for the game object, under MCP names. */
    public static final class Game {
        public Settings gameSettings = new Settings();
        public Renderer renderGlobal = new Renderer();
        int reloads;

        public void refreshResources() {
            reloads++;
        }
    }

    @Test
    void anEnabledModuleHoldsOptiFinesOptionButNeverSavesIt() {
        Game game = new Game();
        OptiFineVisuals visuals = new OptiFineVisuals(null, game, Mappings.MCP, false);
        ModuleManager manager = new ModuleManager(null);
        visuals.register(manager);
        // This OptiFine has no dynamic lights option, and without the hook nothing stops sprites.
        assertNull(manager.get("Dynamic Lights"));
        assertNull(manager.get("Texture Animations"));
        Module connected = manager.get("Connected Textures");
        connected.setEnabled(true);
        connected.onTick();
        assertEquals(2, game.gameSettings.ofConnectedTextures);
        assertEquals(1, game.reloads);
        // The save sees the user's value; the next tick takes over again without a reload.
        visuals.beforeSave();
        assertEquals(3, game.gameSettings.ofConnectedTextures);
        connected.onTick();
        assertEquals(2, game.gameSettings.ofConnectedTextures);
        assertEquals(1, game.reloads);
        connected.setEnabled(false);
        assertEquals(3, game.gameSettings.ofConnectedTextures);
        assertEquals(2, game.reloads);
        assertFalse(game.gameSettings.ofCustomColors);
        assertEquals(0, game.renderGlobal.rebuilds);
    }
}
