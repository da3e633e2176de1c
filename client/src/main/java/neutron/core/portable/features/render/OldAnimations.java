/*
 * Stores six toggles read from a settings map and forwards them to a LegacyHandAccess, which also
 * receives every tick. Settings read while disabled are held until enable pushes them.
 */
package neutron.core.portable.features.render;

import java.util.Map;

import neutron.spi.port.LegacyHandAccess;

final class OldAnimations extends RenderFeature {
    private final LegacyHandAccess hand;
    private boolean block;
    private boolean bow;
    private boolean rod;
    private boolean food;
    private boolean sneak;
    private boolean armor;
    private boolean enabled;

    OldAnimations(LegacyHandAccess hand) { super("Old Animations", new Class[]{LegacyHandAccess.class}); this.hand = hand; }

    public void configure(Map<String, Object> v) {
        block = flag(v, "Block Hit", true);
        bow = flag(v, "Bow", true);
        rod = flag(v, "Fishing Rod", true);
        food = flag(v, "Eating and Drinking", true);
        sneak = flag(v, "Instant Sneak Height", true);
        armor = flag(v, "Armor Damage Tint", true);
        // Pushing only while enabled keeps a disabled hand access with every effect off.
        if (enabled) hand.configure(block, bow, rod, food, sneak, armor);
    }

    public void enable() { hand.configure(block, bow, rod, food, sneak, armor); enabled = true; }
    public void tick() { hand.tick(); }
    /**
     * Disabling sends all-false instead of the stored flags, which stay for the next enable.
     */
    public void disable() { enabled = false; hand.configure(false, false, false, false, false, false); }
}
