/*
 * Pushes the Gamma setting into the game while enabled and reapplies it when the setting changes;
 * on disable it restores what setGamma returned at enable time, with -1 meaning nothing is saved.
 */
package neutron.core.module.demo;

import neutron.core.game.GameAccess;
import neutron.core.module.Category;
import neutron.core.module.Module;
import neutron.core.module.settings.NumberSetting;

/**
 * Raises the game's gamma while enabled and restores the previous value when disabled.
 */
public final class FullbrightModule extends Module {

    private final NumberSetting gamma;
    /**
     * Stays -1 until onEnable, and returns to -1 after a restore.
     */
    private float previousGamma = -1.0f;

    public FullbrightModule(GameAccess game) {
        super(game, "Fullbright", "Turns the brightness setting all the way up.", Category.RENDER);
        this.gamma = register(new NumberSetting("Gamma", 1.0D, 100.0D, 1.0D, 100.0D));

        gamma.onChange(new Runnable() {
            @Override
            public void run() {
                // While disabled, a changed setting is only applied at the next enable.
                if (isEnabled()) {
                    game.setGamma(gamma.getFloat());
                }
            }
        });
    }

    @Override
    protected void onEnable() {
        previousGamma = game.setGamma(gamma.getFloat());
    }

    @Override
    protected void onDisable() {
        if (previousGamma >= 0.0f) {
            game.setGamma(previousGamma);
            // Resetting stops a second disable from restoring the same value again.
            previousGamma = -1.0f;
        }
    }
}
