/*
 * Draws the same latency line through the Canvas and Frame interfaces, reading its options by name
 * at draw time instead of holding setting fields.
 */
package neutron.core.portable.features.hud;

import neutron.core.ui.hud.PingText;
import neutron.spi.Canvas;
import neutron.spi.Frame;
import neutron.spi.GameAccess;

public final class PingModule extends HudModule {
    private final HudFormat display = new HudFormat(this, "Ping", "{label} {value}{unit}");

    public PingModule(GameAccess game) {
        super(game, "Ping", "Top Right", -18, 240, 88, 40);
    }

    @Override void draw(Canvas r, Frame frame) {
        int ping = game.ping();
        int argb = PingText.color(ping, color(), dimColor(), flag("Dynamic Ping Color", true));
        // The ping feeds both the value and the suffix, so PingText can vary the unit with the
        // latency.
        drawSingleValue(r, frame, display, argb, display.lineWithUnit(
                PingText.value(ping), PingText.suffix(ping, string("Latency Unit", "ms", 16))));
    }
}
