/*
 * Keeps the game's fast-use delay at or below the Delay setting. register builds the module when
 * the game offers fast-use access, or with no access when the game is null; onTick then reads the
 * setting on every tick and writes it back only when the current delay is higher.
 */
package neutron.core.module.mods.fastuse;

import neutron.core.game.GameAccess;
import neutron.core.game.RenderAccess;
import neutron.core.module.Category;
import neutron.core.module.Module;
import neutron.core.module.ModuleManager;
import neutron.core.module.settings.NumberSetting;

/** Shortens the right-click delay for placing blocks and using items. */
public final class FastUseModule extends Module {
    /**
     * Create and register the module into {@code modules}. A null {@code game} still registers an
     * instance without access; a game without fast-use access registers nothing.
     */
    public static void register(ModuleManager modules, GameAccess game) {
        var access = game == null ? null : game.fastUse();
        if (game == null || access != null) modules.register(new FastUseModule(game, access));
    }

    private final RenderAccess.FastUse access;
    private final NumberSetting delay = (NumberSetting) register(new NumberSetting("Delay", 0, 4, 1, 0));

    private FastUseModule(GameAccess game, RenderAccess.FastUse access) {
        super(game, "Fast Use", "Adjusts the right-click delay for block placement and item use.", Category.PLAYER);
        this.access = access;
    }

    @Override
    public void onTick() {
        int limit = ((Double) delay.get()).intValue();
        // Never raises the delay: with a limit of 1, a current 3 becomes 1 and a current 0 stays
        // 0; with a null access nothing happens.
        if (access != null && access.get() > limit) access.set(limit);
    }
}
