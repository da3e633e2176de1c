/*
 * Chooses the text family the menu and HUD draw with. While enabled, its Font Family setting names
 * the family ("Minecraft" for the game's own font, or an installed family); while disabled, the
 * bundled Neutron fonts are used. The menu's style presets switch it through the same setting.
 */
package neutron.core.module.mods.font;

import neutron.core.game.GameAccess;
import neutron.core.module.Category;
import neutron.core.module.Module;
import neutron.core.module.settings.StringSetting;

/** The menu's text family. */
public final class FontModule extends Module {
    /** The family of the bundled fonts, used while the module is off or the name is blank. */
    public static final String BUNDLED = "Neutron";

    private final StringSetting family = register(new StringSetting("Font Family", BUNDLED, 64));

    public FontModule(GameAccess game) {
        super(game, "Font", "Draws the menu and HUD text in another font family.", Category.MISC);
    }

    /** The family to draw with now. */
    public String selectedFamily() {
        String name = family.get().trim();
        return isEnabled() && !name.isEmpty() ? name : BUNDLED;
    }
}
