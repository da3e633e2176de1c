/*
 * Keeps the waypoint list for the current world scope in step with the store and draws it as world
 * geometry and HUD labels. Store calls run synchronously on the calling thread. tick and handled
 * keys call refresh first; it reloads the list whenever the level, connection or scope key
 * changes, or when the store's settlement future has newly completed. Scope keys come from
 * scope(), built from the save directory or the server address plus the dimension.
 * visibleWaypoints and the HUD pass check the current world again, so a list loaded for another
 * world or connection is never returned or drawn. disable pauses the store and detach retires it;
 * enable creates a new one.
 */
package neutron.core.portable.features.s2z;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;

import neutron.core.features.waypoints.Waypoint;
import neutron.core.module.config.ConfigPaths;
import neutron.core.module.settings.BoolSetting;
import neutron.core.module.settings.KeybindSetting;
import neutron.core.module.settings.NumberSetting;
import neutron.spi.Canvas;
import neutron.spi.Frame;
import neutron.spi.GameAccess;
import neutron.spi.VersionAdapter;
import neutron.spi.port.PlaytimeAccess;
import neutron.spi.port.WaypointAccess;
import neutron.spi.port.WorldOverlay;
import neutron.spi.state.PlayerState;

/**
 * Waypoint persistence, label presentation, and delivery gating.
 */
public final class WaypointsModule extends Feature {
    private final KeybindSetting add = register(new KeybindSetting("Add Waypoint", 48));
    private final KeybindSetting delete = register(new KeybindSetting("Delete Nearest", 49));
    private final KeybindSetting toggle = register(new KeybindSetting("Show or Hide All", 50));
    final BoolSetting beams = register(new BoolSetting("Waypoint Beams", true));
    final BoolSetting highlight = register(new BoolSetting("Highlight Block", true));
    final NumberSetting lineWidth = register(new NumberSetting("Highlight Line Width", 1.5D, 7.5D, 0.5D, 4D));
    final BoolSetting distance = register(new BoolSetting("Show Distance", true));
    final NumberSetting scale = register(new NumberSetting("Label Scale", 0.1D, 2D, 0.1D, 1D));
    final BoolSetting shadow = register(new BoolSetting("Text Shadow", false));
    final BoolSetting background = register(new BoolSetting("Label Background", true));
    final BoolSetting border = register(new BoolSetting("Box Border", true));
    final NumberSetting padding = register(new NumberSetting("Box Padding", 1D, 8D, 1D, 4D));
    final BoolSetting icons = register(new BoolSetting("Show Icons", false));
    final NumberSetting iconScale = register(new NumberSetting("Icon Scale", 0.1D, 3D, 0.1D, 1.5D));
    final BoolSetting near = register(new BoolSetting("Only When Looking Near", false));

    private final BoolSetting deathWaypoint = register(new BoolSetting("Death Waypoint", false));
    private final BoolSetting limitDeaths = register(new BoolSetting("Limit Death Waypoints", true));
    private final NumberSetting maxDeaths = register(
            new NumberSetting("Max Death Waypoints", 1D, 20D, 1D, 3D));
    WaypointStore store;
    private Object world;
    private Object previousPlayer;
    private Object connection;
    private boolean wasAlive;
    private boolean shown;
    private String scope;
    /**
     * The last completed settlement future used for a reload; null while a reload is waiting for
     * one to finish.
     */
    private CompletableFuture<Void> lastSettlement;
    private List<Waypoint> points = Collections.emptyList();

    WaypointsModule(VersionAdapter adapter) {
        super(adapter, "Waypoints", WaypointAccess.class, WorldOverlay.class, PlaytimeAccess.class);
    }

    public void enable() {
        Path dir = port(PlaytimeAccess.class).gameDirectory();
        if (store != null) store.retire();
        store = dir == null ? WaypointStore.forFile(ConfigPaths.defaultRoot().resolve("waypoints.json"))
                : WaypointStore.inGameDirectory(dir.toFile());
        shown = true;
    }

    public void disable() {
        // The store is only paused here and kept until detach retires it.
        if (store != null) store.pause();
        connection = null;
        previousPlayer = null;
        world = null;
        port(WorldOverlay.class).clear("Waypoints");
        scope = null;
        wasAlive = false;
        points = Collections.emptyList();
    }

    public void detach() {
        if (store != null) {
            store.retire();
            store = null;
        }
    }

    public void tick() {
        refresh();
        WaypointAccess access = port(WaypointAccess.class);
        Object player = access.player();
        boolean alive = player != null && access.alive();
        // A death is the tick where the same player object goes from alive to not alive;
        // respawning gives a different object, which resets the edge.
        if (scope != null && player == previousPlayer && wasAlive && !alive
                && deathWaypoint.isOn()) add(true);
        previousPlayer = player;
        wasAlive = alive;
    }

    private void refresh() {
        WaypointAccess access = port(WaypointAccess.class);
        PlaytimeAccess session = port(PlaytimeAccess.class);
        Object level = access.world();
        Object peer = session.connection();
        PlayerState player = game.playerState();
        String key = level == null || player == null ? null
                : scope(game, access, session, player.dimension);
        CompletableFuture<Void> settlement = store.settlement();
        // Levels and connections are compared by identity, and scope keys with Objects.equals.
        boolean changedWorld = world != level || connection != peer || !Objects.equals(scope, key);
        // With nothing changed, a reload happens only for a completed settlement not seen before.
        // If a change happens while settlement is pending, lastSettlement becomes null; later
        // ticks return until that future completes, then reload once.
        if (!changedWorld && (lastSettlement == settlement || !settlement.isDone())) return;
        if (changedWorld) {
            world = level;
            connection = peer;
            scope = key;
            previousPlayer = null;
            wasAlive = false;
        }
        lastSettlement = settlement.isDone() ? settlement : null;
        // The old overlay is cleared before reloading, so stale geometry is not left on screen
        // while the list is replaced.
        port(WorldOverlay.class).clear("Waypoints");
        points = Collections.emptyList();
        if (scope != null) {
            try {
                points = store.load(scope);
            } catch (IOException e) {
                // On a failed load the list stays empty, and the next completed settlement or
                // scope change tries again.
                report("load", e);
            }
        }
    }

    public static String scope(
            GameAccess game, WaypointAccess access, PlaytimeAccess session, String dimension) {
        // Returns null when no key can be built: no dimension, no save directory in singleplayer,
        // or no usable address online.
        if (dimension == null || dimension.isEmpty()) return null;
        String suffix;
        // The three named dimensions map to short suffixes; any other dimension id is used as it
        // stands.
        switch (dimension) {
            case "minecraft:overworld":
                suffix = "0";
                break;
            case "minecraft:the_nether":
                suffix = "-1";
                break;
            case "minecraft:the_end":
                suffix = "1";
                break;
            default:
                suffix = dimension;
                break;
        }
        if (game.isSingleplayer()) {
            Path save = access.saveDirectory();
            // The path is made absolute and normalized so different spellings of one save give the
            // same key, such as "save:<absolute path>#-1".
            return save == null ? null : "save:" + save.toAbsolutePath().normalize() + "#" + suffix;
        }
        String address = game.serverAddress();
        // A blank configured address falls back to the connection's peer address.
        if (address == null || address.trim().isEmpty()) address = session.peerAddress();
        // The address is trimmed and lower-cased, so " ABC " in the overworld gives
        // "server:abc#0".
        return address == null || address.trim().isEmpty() ? null :
                "server:" + address.trim().toLowerCase(Locale.ROOT) + "#" + suffix;
    }

    public void key(int key, boolean pressed, boolean repeat) {
        // Ignores releases, auto-repeats, non-positive codes, open screens and unfocused windows.
        if (!pressed || repeat || key <= 0 || game.isScreenOpen()
                || !port(WaypointAccess.class).focused()) return;
        if (key != add.get() && key != delete.get() && key != toggle.get()) return;
        refresh();
        PlayerState player = game.playerState();
        if (scope == null || player == null || port(WaypointAccess.class).player() == null) return;
        if (key == add.get()) {
            add(false);
        } else if (key == delete.get()) {
            try {
                // Deletes relative to the list currently held and replaces it with the store's
                // result.
                points = store.deleteNearest(scope, points, player.x, player.y, player.z);
            } catch (IOException e) {
                report("delete", e);
            }
        } else {
            shown = !shown;
            // Hiding clears the overlay right away instead of waiting for the next HUD pass.
            if (!shown) port(WorldOverlay.class).clear("Waypoints");
        }
    }

    private void add(boolean death) {
        PlayerState player = game.playerState();
        if (player == null) return;
        try {
            // Callers have already checked that scope is not null. The limit is 0 when limiting is
            // off, or the whole-number setting, such as 3, when it is on.
            points = store.add(scope, player.x, player.y, player.z, death,
                    limitDeaths.isOn() ? ((Double) maxDeaths.get()).intValue() : 0);
        } catch (IOException e) {
            report("save", e);
        }
    }

    private static void report(String action, IOException e) {
        System.err.println("[Neutron] Waypoints could not " + action + ": " + e);
    }

    public List<Waypoint> visibleWaypoints(Object level) {
        if (!shown || store == null || world == null || level != world || points.isEmpty())
            return Collections.emptyList();
        WaypointAccess access = port(WaypointAccess.class);
        PlaytimeAccess session = port(PlaytimeAccess.class);
        PlayerState player = game.playerState();
        // The current world, connection and scope key are checked again, because they can change
        // after the last refresh.
        if (access.world() != level || session.connection() != connection || player == null
                || !Objects.equals(scope, scope(game, access, session, player.dimension)))
            return Collections.emptyList();
        return Collections.unmodifiableList(points);
    }

    public void hud(Canvas canvas, Frame frame) {
        WaypointAccess access = port(WaypointAccess.class);
        // The drawing runs inside access.withHud for this canvas and frame.
        access.withHud(canvas, frame, () -> draw(access));
    }

    private void draw(WaypointAccess access) {
        PlayerState player = game.playerState();
        WorldOverlay overlay = port(WorldOverlay.class);
        // When drawing is not possible, the published geometry is cleared so old beams and boxes
        // do not linger.
        if (!shown || world == null || access.world() != world || !access.canDraw() || player == null) {
            overlay.clear("Waypoints");
            return;
        }
        List<Waypoint> labels = new ArrayList<Waypoint>();
        overlay.publish("Waypoints", geometry -> {
            for (Waypoint point : points) {
                // Projects the label anchor 2.4 blocks above the point; with near on, a point that
                // does not project gets no beam or box either.
                boolean visible = access.projects(point.x, point.y + 2.4D, point.z, near.isOn());
                if (!visible && near.isOn()) continue;
                int rgb = point.color();
                // The beam rises to at least height 256, or 64 blocks above the point if that is
                // higher; y=70 reaches 256 and y=250 reaches 314. The 0x66 alpha is applied over
                // the waypoint's RGB.
                if (beams.isOn()) geometry.line(point.x, point.y, point.z, point.x,
                        Math.max(256D, point.y + 64D), point.z, 0x66000000 | rgb, 4F);
                if (highlight.isOn()) {
                    double x = Math.floor(point.x);
                    // The small offset selects the block beneath a point that sits exactly on a
                    // block top, so y=64.0 boxes the block at 63.
                    double y = Math.floor(point.y - 0.01D);
                    double z = Math.floor(point.z);
                    geometry.box(x, y, z, x + 1D, y + 1D, z + 1D, 0xFF000000 | rgb,
                            lineWidth.getFloat());
                }
                if (visible) labels.add(point);
            }
        });
        // Sorting farthest first means nearer labels are drawn after farther ones.
        labels.sort(Comparator.comparingDouble((Waypoint p) ->
                p.distanceSquared(player.x, player.y, player.z)).reversed());
        for (Waypoint point : labels) {
            String text = point.name();
            // Distance is rounded to whole meters, so a squared distance of 2500 shows as "50 m".
            if (distance.isOn()) text += "  " + Math.round(Math.sqrt(
                    point.distanceSquared(player.x, player.y, player.z))) + " m";
            access.label(point.x, point.y + 2.4D, point.z, text, point.color(),
                    scale.getFloat(), shadow.isOn(), background.isOn(), border.isOn(),
                    ((Double) padding.get()).intValue(), icons.isOn(), iconScale.getFloat());
        }
    }
}
