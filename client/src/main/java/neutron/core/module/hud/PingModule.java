/*
 * Draws the player's server latency as a one-line HUD readout. Each frame it reads the ping, lets
 * PingText pick the text color from the module's normal and dim colors, fills the HudFormat
 * template, and passes the line to drawSingleValue at the boxWidth size.
 */
package neutron.core.module.hud;

import neutron.core.game.GameAccess;
import neutron.core.module.Category;
import neutron.core.module.settings.BoolSetting;
import neutron.core.module.settings.StringSetting;
import neutron.core.ui.hud.HudLayout;
import neutron.core.ui.hud.PingText;
import neutron.core.ui.render.Renderer;

public final class PingModule extends HudElement {
    private final StringSetting unit = register(new StringSetting("Latency Unit", "ms", 16));
    private final BoolSetting dynamicColor = register(new BoolSetting("Dynamic Ping Color", true));
    private final HudFormat display = new HudFormat(this, style, "Ping", "{label} {value}{unit}",
            "{label} = prefix, {value} = latency, {unit} = Latency Unit suffix");

    public PingModule(GameAccess game) {
        super(game, "Ping", "Shows your server latency.", Category.HUD, 88f, 40f, HudLayout.Anchor.TOP_RIGHT, -18f, 240f, -1);
    }

    @Override protected void drawHud(Renderer r, int width, int height, float partialTicks) {
        int ping = game.ping();
        int argb = PingText.color(ping, color(), dimColor(), dynamicColor.isOn());
        // The unit goes through PingText.suffix together with the ping, so the suffix shown can
        // depend on the latency rather than always being the raw setting text.
        drawSingleValue(r, width, height, boxWidth.getFloat(), display, argb, display.lineWithUnit(
                PingText.value(ping), PingText.suffix(ping, unit.get())));
    }
}
