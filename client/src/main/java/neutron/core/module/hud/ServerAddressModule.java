/*
 * Renders the current server address as one HUD value. On each frame it builds text from the
 * game's address, the Port setting and a singleplayer check, then draws that text through the
 * inherited single-value layout.
 */
package neutron.core.module.hud;

import neutron.core.game.GameAccess;
import neutron.core.module.Category;
import neutron.core.module.settings.BoolSetting;
import neutron.core.ui.hud.HudLayout;
import neutron.core.ui.hud.ServerAddressText;
import neutron.core.ui.render.Renderer;

/**
 * Shows the address of the current server.
 */
public final class ServerAddressModule extends HudElement {

    private final HudFormat display = new HudFormat(this, "", "{label}{value}");
    /** Host alone, or host and port. */
    private final BoolSetting port = (BoolSetting) register(new BoolSetting("Port", true));

    public ServerAddressModule(GameAccess game) {
        super(game, "Server Address", "Shows the address of the current server.",
                Category.HUD, 38, 90, HudLayout.Anchor.BOTTOM, 0, -60, -1);
    }

    @Override
    protected void drawHud(Renderer r, int width, int height, float partialTicks) {
        // The singleplayer check is passed as a method reference, so ServerAddressText can query
        // it itself instead of receiving a fixed value.
        String text = ServerAddressText.display(game.serverAddress(), port.isOn(), game::isSingleplayer);
        // The box width comes from the inherited boxWidth setting and is read again on every draw.
        drawSingleValue(r, width, height, boxWidth.getFloat(), display, color(), display.line(text));
    }
}
