/*
 * Overlay Mod: hides or tones down the full-screen overlays of the first-person view (pumpkin,
 * nether portal, underwater, inside a block) and lowers or fades the burning overlay. Each option
 * exists only when the predicate given to the constructor accepts it, which the caller bases on
 * whether the game hook for that overlay is present; an option that is left out has no setting
 * and leaves its overlay as the game draws it. The hook methods are asked whether the module is on
 * or off, so each checks that itself.
 */
package neutron.core.module.mods.overlaymod;

import java.util.function.Predicate;

import neutron.core.game.GameAccess;
import neutron.core.module.Category;
import neutron.core.module.Module;
import neutron.core.module.settings.BoolSetting;
import neutron.core.module.settings.NumberSetting;

public final class OverlayModModule extends Module {
    /** The overlays the module knows; each maps to one setting. */
    public enum Option { PUMPKIN, PORTAL, WATER, IN_BLOCK, FIRE_HEIGHT, FIRE_OPACITY, POWDER_SNOW }

    private final BoolSetting pumpkin;
    private final BoolSetting portal;
    private final BoolSetting water;
    private final BoolSetting inBlock;
    private final NumberSetting fireHeight;
    private final NumberSetting fireOpacity;

    public OverlayModModule(GameAccess game, Predicate<Option> available) {
        super(game, "Overlay Mod", "Hide or fade first-person screen overlays", Category.RENDER);
        pumpkin = available.test(Option.PUMPKIN) ? register(new BoolSetting("Hide Pumpkin", true)) : null;
        portal = available.test(Option.PORTAL) ? register(new BoolSetting("Hide Portal", false)) : null;
        water = available.test(Option.WATER) ? register(new BoolSetting("Hide Water", true)) : null;
        inBlock = available.test(Option.IN_BLOCK) ? register(new BoolSetting("Hide In-Block", false)) : null;
        fireHeight = available.test(Option.FIRE_HEIGHT)
                ? register(new NumberSetting("Fire Lowering", 0D, 0.5D, 0.05D, 0.2D)) : null;
        fireOpacity = available.test(Option.FIRE_OPACITY)
                ? register(new NumberSetting("Fire Opacity", 0D, 1D, 0.05D, 0.9D)) : null;
        // Powder snow has no overlay in this game version; the option only keeps the setting name
        // for profiles shared with versions that have it.
        if (available.test(Option.POWDER_SNOW)) register(new BoolSetting("Hide Powder Snow", false));
    }

    private boolean on(BoolSetting setting) {
        return setting != null && isEnabled() && setting.isOn();
    }

    public boolean hidePumpkinOverlay() {
        return on(pumpkin);
    }

    public boolean hidePortalOverlay() {
        return on(portal);
    }

    public boolean hideWaterOverlay() {
        return on(water);
    }

    public boolean hideInBlockOverlay() {
        return on(inBlock);
    }

    /** The fire overlay's vertical offset, moved down by the lowering setting while on. */
    public float fireOverlayY(float vanilla) {
        return fireHeight != null && isEnabled() ? vanilla - fireHeight.getFloat() : vanilla;
    }

    /** The fire overlay's opacity, replaced by the setting while on. */
    public float fireOverlayAlpha(float vanilla) {
        return fireOpacity != null && isEnabled() ? fireOpacity.getFloat() : vanilla;
    }
}
