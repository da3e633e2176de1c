/*
 * Shows how fast the player is moving, in blocks per second, averaged over the last few ticks.
 * The position is sampled once per game tick through the Momentum reader; drawing only formats
 * the current average. Outside a world the average is dropped.
 */
package neutron.core.module.mods.momentum;

import neutron.core.game.GameAccess;
import neutron.core.game.RenderAccess;
import neutron.core.module.Category;
import neutron.core.module.ModuleManager;
import neutron.core.module.hud.HudElement;
import neutron.core.module.hud.HudFormat;
import neutron.core.module.settings.BoolSetting;
import neutron.core.module.settings.NumberSetting;
import neutron.core.ui.hud.HudLayout;
import neutron.core.ui.render.Renderer;

public final class MomentumModule extends HudElement {
    private final HudFormat display = new HudFormat(this, "Speed", "{label} {value} {unit}");
    private final BoolSetting vertical = register(new BoolSetting("Include Vertical", false));
    private final NumberSetting decimals = register(new NumberSetting("Decimals", 0, 3, 1, 2));
    private final NumberSetting window = register(new NumberSetting("Average Ticks", 1, 40, 1, 10));
    /** Null only when registered without a game. */
    private final RenderAccess.Momentum access;
    private Speedometer meter = new Speedometer(10);

    private MomentumModule(GameAccess game, RenderAccess.Momentum access) {
        super(game, "Momentum", "Shows your movement speed in blocks per second.", Category.HUD,
                4, 70, HudLayout.Anchor.TOP_LEFT, 24, 220, -1);
        this.access = access;
        window.onChange(() -> meter = new Speedometer((int) window.getDouble()));
    }

    /** Registered without a game, or with a game that can read the player position. */
    public static void register(ModuleManager modules, GameAccess game) {
        RenderAccess.Momentum access = game == null ? null : game.momentumAccess();
        if (game == null || access != null) modules.register(new MomentumModule(game, access));
    }

    @Override
    public void onTick() {
        Object player = game.isInWorld() ? access.player() : null;
        if (player == null) {
            meter.reset();
            return;
        }
        RenderAccess.Vec position = access.position(player);
        meter.sample(access.world(), player, position.x, position.y, position.z, vertical.isOn());
    }

    @Override
    protected void onDisable() {
        meter.reset();
    }

    @Override
    protected void drawHud(Renderer r, int w, int h, float partialTicks) {
        if (!game.isInWorld()) return;
        String value = String.format(java.util.Locale.ROOT, "%." + (int) decimals.getDouble() + "f", meter.speed());
        drawSingleValue(r, w, h, boxWidth.getFloat(), display, color(), display.lineWithUnit(value, "b/s"));
    }
}
