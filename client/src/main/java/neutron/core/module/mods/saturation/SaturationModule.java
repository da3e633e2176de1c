/*
 * Shows the hidden hunger saturation of the player and, while food is held, the saturation that
 * eating it would give. The game adds heal amount x saturation modifier x 2 on eating, and
 * saturation never exceeds 20 (it is also capped by the food level, which is not read here, so the
 * projection is the most eating can give).
 */
package neutron.core.module.mods.saturation;

import java.util.Locale;

import neutron.core.game.GameAccess;
import neutron.core.module.Category;
import neutron.core.module.ModuleManager;
import neutron.core.module.hud.HudElement;
import neutron.core.module.hud.HudFormat;
import neutron.core.module.settings.BoolSetting;
import neutron.core.ui.hud.HudLayout;
import neutron.core.ui.render.Renderer;

public final class SaturationModule extends HudElement {
    /** The most saturation the game allows. */
    static final float MAX_SATURATION = 20f;

    private final HudFormat display = new HudFormat(this, null, "Saturation", "{label} {value}{gain}",
            "{label} label, {value} saturation, {gain} what eating the held food adds");
    private final BoolSetting showGain = register(new BoolSetting("Show Held Food", true));
    /** Null only when registered without a game. */
    private final SaturationAccess access;

    private SaturationModule(GameAccess game, SaturationAccess access) {
        super(game, "Saturation", "Shows your hunger saturation and what held food would add.",
                Category.HUD, 50, 85, HudLayout.Anchor.BOTTOM, 60, -52, 0xFFFFAA00);
        this.access = access;
    }

    /** Registered without a game, or when the game can read saturation. */
    public static void registerIfAvailable(ModuleManager modules, GameAccess game) {
        SaturationAccess access = game == null ? null : game.saturationAccess();
        if (game == null || access != null) modules.register(new SaturationModule(game, access));
    }

    /** Saturation after eating a food: current plus heal x modifier x 2, at most 20. */
    static float afterEating(float saturation, SaturationAccess.HeldFood food) {
        return Math.min(MAX_SATURATION, saturation + food.healAmount() * food.saturationModifier() * 2f);
    }

    @Override
    protected void drawHud(Renderer r, int w, int h, float partialTicks) {
        if (!game.isInWorld()) return;
        float saturation = access.saturation();
        if (Float.isNaN(saturation)) return;
        SaturationAccess.HeldFood food = showGain.isOn() ? access.heldFood() : null;
        String gain = food == null ? "" : " (+" + format(afterEating(saturation, food) - saturation) + ")";
        drawSingleValue(r, w, h, boxWidth.getFloat(), display, color(),
                display.row("Saturation", format(saturation), "gain", gain));
    }

    private static String format(float value) {
        return String.format(Locale.ROOT, "%.1f", value);
    }
}
