/*
 * Shows the player's block coordinates, one axis per row, and optionally the biome underfoot,
 * read from GameAccess.playerState() every frame. Registered only when the game offers player
 * state; nothing is drawn while there is no player.
 */
package neutron.core.module.hud;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import neutron.core.game.GameAccess;
import neutron.core.game.PlayerState;
import neutron.core.module.Category;
import neutron.core.module.settings.BoolSetting;
import neutron.core.module.settings.NumberSetting;
import neutron.core.ui.hud.HudLayout;
import neutron.core.ui.render.Renderer;

/** The player's X, Y and Z, and the biome. */
public final class CoordinatesModule extends HudElement {
    private final BoolSetting showBiome = register(new BoolSetting("Show Biome", true));
    private final NumberSetting decimals = register(new NumberSetting("Decimals", 0, 3, 1, 1));
    private final HudFormat display = new HudFormat(this, style, "", "{label}{value}",
            "Each row: {label} prefix (X: , Y: , Z: , Biome: ), {value} coordinate or biome, {axis} X/Y/Z/Biome");

    public CoordinatesModule(GameAccess game) {
        super(game, "Coordinates", "Shows your coordinates and the biome you are in.", Category.HUD,
                4f, 8f, HudLayout.Anchor.TOP_LEFT, 24f, 60f, -1);
    }

    @Override
    protected void drawHud(Renderer renderer, int screenWidth, int screenHeight, float partialTicks) {
        PlayerState player = game.playerState();
        if (player == null) return;
        String pattern = "%." + decimals.get().intValue() + "f";
        List<HudFormat.Line> rows = new ArrayList<>(4);
        rows.add(row("X", String.format(Locale.ROOT, pattern, player.x)));
        rows.add(row("Y", String.format(Locale.ROOT, pattern, player.y)));
        rows.add(row("Z", String.format(Locale.ROOT, pattern, player.z)));
        // An unknown biome drops the row rather than showing an empty value.
        if (showBiome.isOn() && player.biome != null && !player.biome.isEmpty()) {
            rows.add(row("Biome", player.biome));
        }
        drawValues(renderer, screenWidth, screenHeight, renderer.value, display, color(),
                rows.toArray(new HudFormat.Line[0]));
    }

    private HudFormat.Line row(String axis, String value) {
        return display.row(axis + ": ", value, "axis", axis);
    }
}
