package neutron.core.module.visual;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import neutron.core.mapping.Mappings;
import neutron.core.module.settings.BoolSetting;

import org.junit.jupiter.api.Test;

/** Which atlas sprites advance their animation frame on a tick. */
class TextureAnimationsTest {
    /** Stands for the game's atlas sprite: only its icon name is read. */
    public static final class Sprite {
        private final String name;

        Sprite(String name) {
            this.name = name;
        }

        public String getIconName() {
            return name;
        }
    }

    @Test
    void aFamilySwitchedOffStopsItsFramesAndNothingElse() {
        TextureAnimations animations = new TextureAnimations(null, Sprite.class, Mappings.MCP);
        Sprite water = new Sprite("minecraft:blocks/water_flow");
        Sprite lava = new Sprite("minecraft:blocks/lava_still");
        Sprite other = new Sprite("minecraft:blocks/command_block");
        ((BoolSetting) animations.getSetting("Water")).set(false);
        // While the module is off every sprite advances, whatever the switches say.
        assertTrue(animations.animate(water));
        animations.setEnabled(true);
        assertFalse(animations.animate(water));
        assertTrue(animations.animate(lava));
        assertTrue(animations.animate(other));
        assertTrue(animations.animate("not a sprite"));
        // The sprite type of the game the module was built for resolves its names; without one,
        // sprites animate as vanilla.
        TextureAnimations unresolved = new TextureAnimations(null, null, Mappings.MCP);
        unresolved.setEnabled(true);
        assertTrue(unresolved.animate(water));
    }
}
