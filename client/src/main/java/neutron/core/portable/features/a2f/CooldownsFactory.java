/*
 * Registers the Cooldowns HUD feature, building it from the ItemUseFeed port and the adapter's
 * game access.
 */
package neutron.core.portable.features.a2f;

import neutron.spi.port.ItemUseFeed;

/**
 * Creates the {@link Cooldowns} HUD feature, fed by the {@link ItemUseFeed} port.
 */
public final class CooldownsFactory extends A2fFeatures.Factory<ItemUseFeed> {

    public CooldownsFactory() {
        super("Cooldowns", ItemUseFeed.class,
                (port, adapter) -> new Cooldowns(port, adapter.game()), null);
    }
}
