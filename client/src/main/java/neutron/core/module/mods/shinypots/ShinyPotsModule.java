/*
 * Shiny Pots: decides whether potion items carry the enchantment glint, separately for drinkable
 * and splash potions. The potion glint hook asks it whenever it is bound, so while it is off the
 * game's own answer is returned. Without splash detection (a null access) every potion counts as
 * drinkable.
 */
package neutron.core.module.mods.shinypots;

import neutron.core.game.GameAccess;
import neutron.core.game.RenderAccess;
import neutron.core.module.Category;
import neutron.core.module.Module;
import neutron.core.module.settings.BoolSetting;

public final class ShinyPotsModule extends Module {
    private final RenderAccess.ShinyPots access;
    private final BoolSetting drinkable = register(new BoolSetting("Drinkable Potions", true));
    private final BoolSetting splash = register(new BoolSetting("Splash Potions", true));

    public ShinyPotsModule(GameAccess game, RenderAccess.ShinyPots access) {
        super(game, "Shiny Pots", "Choose which potions shine with the enchantment glint", Category.RENDER);
        this.access = access;
    }

    public boolean hasGlint(boolean vanilla, Object stack) {
        if (!isEnabled()) return vanilla;
        boolean isSplash = access != null && stack != null && access.isSplash(stack);
        return isSplash ? splash.isOn() : drinkable.isOn();
    }
}
