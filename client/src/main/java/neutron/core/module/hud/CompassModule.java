/*
 * Shows the direction the player faces as a compass point (N, NE, ... NW) and, optionally, the
 * bearing in degrees, from the yaw in GameAccess.playerState(). The game's yaw is 0 facing south
 * and grows clockwise seen from above, so the bearing (0 north, 90 east) is yaw + 180.
 */
package neutron.core.module.hud;

import neutron.core.game.GameAccess;
import neutron.core.game.PlayerState;
import neutron.core.module.Category;
import neutron.core.module.settings.BoolSetting;
import neutron.core.ui.hud.HudLayout;
import neutron.core.ui.render.Renderer;

/** The facing direction of the player. */
public final class CompassModule extends HudElement {
    private static final String[] POINTS = {"N", "NE", "E", "SE", "S", "SW", "W", "NW"};

    private final BoolSetting degrees = register(new BoolSetting("Show Degrees", true));
    private final HudFormat display = new HudFormat(this, style, "", "{label}{value}",
            "{label} prefix, {value} heading, {direction} compass point, {degrees} bearing");

    public CompassModule(GameAccess game) {
        super(game, "Compass", "Shows the direction you are facing.", Category.HUD,
                50f, 6f, HudLayout.Anchor.TOP, 0f, 48f, -1);
    }

    @Override
    protected void drawHud(Renderer renderer, int screenWidth, int screenHeight, float partialTicks) {
        PlayerState player = game.playerState();
        if (player == null) return;
        int bearing = bearing(player.yaw);
        String point = point(bearing);
        String value = degrees.isOn() ? point + " " + bearing + "\u00B0" : point;
        drawSingleValue(renderer, screenWidth, screenHeight, boxWidth.getFloat(), display, color(),
                display.row("", value, "direction", point, "degrees", Integer.toString(bearing)));
    }

    /** Whole degrees clockwise from north, 0 to 359; yaw 0 (south) gives 180, yaw 90 (west) 270. */
    static int bearing(float yaw) {
        int degrees = Math.round(yaw + 180f) % 360;
        return degrees < 0 ? degrees + 360 : degrees;
    }

    /** The nearest of the eight compass points; 22 is N, 23 NE. */
    static String point(int bearing) {
        return POINTS[Math.round(bearing / 45f) % POINTS.length];
    }
}
