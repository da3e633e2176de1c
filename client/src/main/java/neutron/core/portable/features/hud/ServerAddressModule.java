/*
 * Draws the current server address as one HUD value, building its text through ServerAddressText
 * and rendering it onto the given Canvas for each Frame.
 */
package neutron.core.portable.features.hud;

import neutron.core.ui.hud.ServerAddressText;
import neutron.spi.Canvas;
import neutron.spi.Frame;
import neutron.spi.GameAccess;

/**
 * Shows the address of the current server.
 */
public final class ServerAddressModule extends HudModule {

    private final HudFormat display = new HudFormat(this, "", "{label}{value}");

    public ServerAddressModule(GameAccess game) {
        super(game, "Server Address", "Bottom", 0, -60, 38, 90);
    }

    @Override
    void draw(Canvas r, Frame frame) {
        // The Port choice is looked up by name through flag on every draw, with true as its
        // default.
        String text = ServerAddressText.display(game.serverAddress(), flag("Port", true), game::isSingleplayer);
        drawSingleValue(r, frame, display, color(), display.line(text));
    }
}
