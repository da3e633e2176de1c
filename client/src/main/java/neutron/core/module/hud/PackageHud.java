/*
 * A HUD element defined by a package file (HudPackage) rather than code: lines of text with
 * placeholders, drawn as rows in one box at the package's anchor, offset and colour. The lines are
 * filled every frame with the same template rule as HudFormat; the placeholders are {time},
 * {fps}, {ping}, {server}, {player} and, while the game reports the player, {x}, {y}, {z} and
 * {biome}. Each filled line is then the {value} of the module's own Text Format. An edited package
 * replaces the lines in place; the user's placement and style settings are kept. Package HUDs
 * always count as installed (ModuleManager).
 */
package neutron.core.module.hud;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import neutron.core.game.GameAccess;
import neutron.core.game.PlayerState;
import neutron.core.module.Category;
import neutron.core.packages.HudPackage;
import neutron.core.ui.hud.HudLayout;
import neutron.core.ui.render.Renderer;

/** A HUD module built from a HUD package. */
public final class PackageHud extends HudElement {
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm", Locale.ROOT);

    private final HudFormat display = new HudFormat(this, style, "", "{value}",
            "{value} = one package line");
    private volatile HudPackage spec;

    /**
     * The package's offsets are in GUI pixels; the HUD draws in framebuffer pixels, so they are
     * multiplied by the game's GUI scale at the time the package is installed.
     */
    public PackageHud(GameAccess game, HudPackage spec) {
        super(game, spec.id, spec.description, Category.HUD, 0f, 0f,
                HudLayout.Anchor.fromLabel(spec.anchor, HudLayout.Anchor.TOP_LEFT),
                spec.x * guiScale(game), spec.y * guiScale(game), spec.color);
        this.spec = spec;
    }

    /** Framebuffer pixels per GUI pixel, or 1 when the game does not say. */
    private static float guiScale(GameAccess game) {
        if (game == null) return 1f;
        int[] framebuffer = game.framebufferSize();
        int[] scaled = game.scaledSize();
        if (framebuffer == null || scaled == null || framebuffer[0] <= 0 || scaled[0] <= 0) return 1f;
        return (float) framebuffer[0] / scaled[0];
    }

    /** Takes the edited package's lines; the module keeps its name and the user's settings. */
    public void update(HudPackage spec) {
        this.spec = spec;
    }

    @Override
    protected void drawHud(Renderer renderer, int screenWidth, int screenHeight, float partialTicks) {
        List<String> lines = spec.lines;
        if (lines.isEmpty() || game == null) return;
        String[] parts = parts();
        HudFormat.Line[] rows = new HudFormat.Line[lines.size()];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = display.row("", HudFormat.fill(lines.get(i), "", "", parts).text());
        }
        drawValues(renderer, screenWidth, screenHeight, renderer.value, display, color(), rows);
    }

    /** The placeholder values, as name, text pairs. */
    private String[] parts() {
        List<String> parts = new ArrayList<>();
        add(parts, "time", LocalTime.now().format(TIME));
        add(parts, "fps", Integer.toString(game.fps()));
        add(parts, "ping", neutron.core.ui.hud.PingText.value(game.ping()));
        String server = game.serverAddress();
        add(parts, "server", server == null ? "" : server);
        add(parts, "player", game.playerName() == null ? "" : game.playerName());
        PlayerState player = game.playerState();
        if (player != null) {
            add(parts, "x", Long.toString((long) Math.floor(player.x)));
            add(parts, "y", Long.toString((long) Math.floor(player.y)));
            add(parts, "z", Long.toString((long) Math.floor(player.z)));
            add(parts, "biome", player.biome == null ? "" : player.biome);
        }
        return parts.toArray(new String[0]);
    }

    private static void add(List<String> parts, String name, String value) {
        parts.add(name);
        parts.add(value);
    }
}
