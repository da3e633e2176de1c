/*
 * Turns the module's settings into pause requests for a flattened game: each family switched off
 * adds its sprite names to a set sent through the atlas port, while clock and compass go as two
 * flags through the item port when one is present. configure always rebuilds this state but only
 * pushes it while enabled; enable pushes it, and disable clears both ports.
 */
package neutron.core.portable.features.render;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import neutron.core.features.textureanimations.AnimationCategory;
import neutron.spi.port.AtlasAnimationAccess;
import neutron.spi.port.ItemAnimationAccess;

/**
 * Atlas animation categories as portable port calls. Each sprite family can be paused
 * through the atlas port; the clock and compass toggles go through the optional item port.
 * Configured from the module's settings map by key.
 */
final class AtlasAnimations extends RenderFeature {

    private final AtlasAnimationAccess port;
    private final ItemAnimationAccess items;

    private Set<String> paused = Collections.emptySet();
    private boolean clock;
    private boolean compass;

    private boolean enabled;

    AtlasAnimations(
            final AtlasAnimationAccess port, final ItemAnimationAccess items) {
        super("Texture Animations", new Class<?>[]{AtlasAnimationAccess.class});
        this.port = port;
        this.items = items;
    }

    @Override
    public void configure(final Map<String, Object> settings) {
        final Set<String> names = new HashSet<>();
        for (final AnimationCategory category : AnimationCategory.values()) {
            // Families with no modern sprites, or whose switch reads as on, are skipped; for
            // example, Lava off adds minecraft:block/lava_still and minecraft:block/lava_flow.
            if (category.modernPaths().isEmpty() || flag(settings, category.setting, true)) {
                continue;
            }
            for (final String path : category.modernPaths()) {
                names.add("minecraft:block/" + path);
            }
        }
        paused = names;
        // True means the item should pause, the inverse of its setting.
        clock = !flag(settings, AnimationCategory.CLOCK.setting, true);
        compass = !flag(settings, AnimationCategory.COMPASS.setting, true);
        if (enabled) {
            apply();
        }
    }

    @Override
    public boolean settingVisible(final String key) {
        // Without an item port the clock and compass switches would do nothing, so they are
        // hidden.
        return items != null
                || (!key.equals("Clock") && !key.equals("Compass"));
    }

    private void apply() {
        port.pauseSprites(paused);
        if (items != null) {
            items.pauseItems(clock, compass);
        }
    }

    @Override
    public void enable() {
        // Because configure only pushes while enabled, settings changed while disabled take effect
        // here on the next enable.
        apply();
        enabled = true;
    }

    @Override
    public void disable() {
        enabled = false;
        port.pauseSprites(Collections.<String>emptySet());
        if (items != null) {
            items.pauseItems(false, false);
        }
    }
}
