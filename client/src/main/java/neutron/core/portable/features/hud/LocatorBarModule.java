/*
 * Draws the same locator bar through the portable layer, with settings looked up by name and every
 * game feature optional, so each use is guarded by a null check. While enabled it can hide the
 * game's own bar. tick derives a key from the waypoint world, the connection and the scope,
 * restarts state when any of them changes, and reloads waypoints.json asynchronously at most once
 * per second. draw reads only the cached saved list and teammates, sorts the dots from farthest to
 * nearest, and paints them inside placement.draw.
 */
package neutron.core.portable.features.hud;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import neutron.core.features.waypoints.Waypoint;
import neutron.core.module.config.ConfigPaths;
import neutron.core.module.locator.LocatorProjection;
import neutron.core.portable.features.s2z.WaypointStore;
import neutron.core.portable.features.s2z.WaypointsModule;
import neutron.core.portable.ui.UiFont;
import neutron.spi.Canvas;
import neutron.spi.Frame;
import neutron.spi.ScreenKind;
import neutron.spi.VersionAdapter;
import neutron.spi.port.LocatorBarAccess;
import neutron.spi.port.LocatorTeammates;
import neutron.spi.port.PlaytimeAccess;
import neutron.spi.port.WaypointAccess;
import neutron.spi.state.PlayerState;

/** Locator bar showing the bearing of saved waypoints and visible teammates. */
final class LocatorBarModule extends HudModule {
    /**
     * Scaled by the GUI scale through the clearance supplier registered in the constructor.
     */
    private static final double HOTBAR_CLEARANCE = 52.0;
    private static final long REFRESH_NANOS = 1_000_000_000L;

    private final VersionAdapter adapter;
    private final WaypointAccess waypoints;
    private final PlaytimeAccess session;
    private final LocatorBarAccess nativeBar;
    private final LocatorTeammates teams;
    private final HudFormat display = new HudFormat(this, "", "{label}{value}");
    private List<Waypoint> saved = Collections.emptyList();
    private Object world, connection;
    private String scope;
    private long lastRead;
    private CompletableFuture<List<Waypoint>> pending;

    LocatorBarModule(VersionAdapter adapter) {
        super(adapter.game(), "Locator Bar", "Bottom", 0, -1, 50, 90);
        this.adapter = adapter;
        // Each feature is null when the adapter does not offer it.
        this.waypoints = adapter.feature(WaypointAccess.class).orElse(null);
        this.session = adapter.feature(PlaytimeAccess.class).orElse(null);
        this.nativeBar = adapter.feature(LocatorBarAccess.class).orElse(null);
        this.teams = adapter.feature(LocatorTeammates.class).orElse(null);
        placement.defaultBottomClearance(() -> HOTBAR_CLEARANCE * game.guiScale());
    }

    boolean canSuppressNative() { return nativeBar != null; }

    /**
     * Waypoint markers need both waypoint and session access, because tick returns early without
     * either.
     */
    boolean hasMarkers() { return teams != null || (waypoints != null && session != null); }

    /**
     * Hides the game's own bar while the module runs; disable shows it again.
     */
    public void enable() {
        if (nativeBar != null) nativeBar.suppress(true);
    }

    public void detach() { disable(); }

    public void disable() {
        if (nativeBar != null) nativeBar.suppress(false);
        clearWaypoints();
    }

    /**
     * Cancels and forgets any in-flight read, so its result is never adopted.
     */
    private void clearWaypoints() {
        scope = null;
        connection = null;
        world = null;
        saved = Collections.emptyList();
        if (pending != null) pending.cancel(false);
        pending = null;
    }

    public void tick() {
        if (waypoints == null || session == null) return;
        Object level = waypoints.world();
        Object peer = session.connection();
        PlayerState player = game.playerState();
        // The key is null with no level, no player, or waypoints turned off. A null key clears
        // state and starts no reads.
        String key = level != null && player != null && flag("Show Waypoints", true)
                ? WaypointsModule.scope(game, waypoints, session, player.dimension) : null;
        // Level and connection are compared by identity, so a new object counts as a change even
        // if it is equal.
        boolean changed = level != world || peer != connection || !Objects.equals(key, scope);
        if (changed) {
            clearWaypoints();
            world = level;
            connection = peer;
            scope = key;
        }
        if (key == null) return;
        if (pending != null) {
            if (!pending.isDone()) return;
            saved = completedWaypoints(pending);
            pending = null;
        }
        long now = System.nanoTime();
        // A change reads at once, since clearWaypoints already dropped pending; otherwise reads
        // run at least one second apart.
        if (!changed && now - lastRead < REFRESH_NANOS) return;
        lastRead = now;
        Path dir = session.gameDirectory();
        // With no game directory the file sits under the default config root; otherwise it is
        // neutron/waypoints.json in that directory.
        Path file = dir == null ? ConfigPaths.defaultRoot().resolve("waypoints.json")
                : dir.resolve("neutron/waypoints.json");
        // supplyAsync with no executor runs on the common ForkJoinPool.
        pending = CompletableFuture.supplyAsync(() -> {
            try {
                return WaypointStore.loadSaved(file, key);
            } catch (IOException ignored) {
                return Collections.<Waypoint>emptyList();
            }
        });
    }

    /**
     * Called only after isDone, so join returns at once, either with the result or with one of the
     * caught exceptions.
     */
    static List<Waypoint> completedWaypoints(CompletableFuture<List<Waypoint>> read) {
        try {
            return read.join();
        } catch (CompletionException | CancellationException failed) {
            // A failed or cancelled read shows no waypoints.
            return Collections.emptyList();
        }
    }

    float padX() { return (float) number("Padding X", 0, 32, 1, 0); }
    float padY() { return (float) number("Padding Y", 0, 32, 1, 0); }

    void draw(Canvas canvas, Frame frame) {
        PlayerState player = game.playerState();
        if (player == null) return;
        boolean editor = adapter.screens().isCurrent(ScreenKind.CLICK_GUI);
        int key = (int) number("Peek Key", 0, 255, 1, 0);
        // The click GUI always counts as peeking. A key value of 0 never does, and a held key
        // counts only with no screen open.
        boolean peek = editor || (key > 0 && !game.isScreenOpen() && adapter.input().down(key));
        if (flag("Only Show While Peeking", false) && !peek) return;
        // The pad is capped so the track keeps at least 14 pixels, two dot widths; at width 90 the
        // cap is 38.
        float width = valueBoxWidth(), pad = Math.min(padX(), (width - 14f) / 2f);
        HudFont font = font(canvas, UiFont.KEY);
        String direction = LocatorProjection.direction(player.yaw, flag("Coordinate Directions", false));
        HudFormat.Line line = flag("Show Direction", false)
                && (!flag("Direction Only While Peeking", false) || peek)
                ? display.row("", direction, new String[]{"direction", direction,
                        "yaw", String.valueOf(Math.round(player.yaw))}).ellipsis(font, width)
                : null;
        float top = line == null ? 0f : font.drawHeight + 3f;
        float height = 9f + 2f * padY();
        List<Marker> markers = new ArrayList<>();
        // Saved points are drawn only while both the world and the connection match those the list
        // was read for.
        if (flag("Show Waypoints", true) && waypoints != null && world == waypoints.world()
                && session != null && connection == session.connection()) {
            for (Waypoint point : saved) add(markers, player, point.x(), point.y(), point.z(),
                    0xFF000000 | point.color());
        }
        if (teams != null && flag("Show Teammates", true)) {
            int color = color("Teammate Color", 0xFF59E4D2);
            teams.visible(frame.partialTicks(), (x, y, z) -> add(markers, player, x, y, z, color));
        }
        markers.sort(Comparator.comparingDouble((Marker m) -> m.distance).reversed());
        placement.draw(canvas, frame, width, top + height, () -> {
            if (line != null) display.draw(canvas, font, line, (width - line.width(font)) / 2f, 0f, color());
            plate(canvas, 0f, top, width, height, 0f);
            float y = top + padY() + 1f;
            canvas.rect(width / 2f, y, 1f, 7f, dimColor());
            for (Marker marker : markers) {
                // With width 90 and pad 4, the track spans 75 pixels, so an offset of 0.5 places
                // the dot at 4 + 38 = 42.
                float x = pad + Math.round(marker.offset * (width - 2f * pad - 7f));
                float alpha = LocatorProjection.opacity(marker.distance);
                canvas.rounded(x, y, 7f, 7f, 3.5f, HudColors.fade(0xFF101010, alpha));
                canvas.rounded(x + 1f, y + 1f, 5f, 5f, 2.5f, HudColors.fade(marker.color, alpha));
            }
        });
    }

    private static void add(List<Marker> markers, PlayerState player,
                            double x, double y, double z, int color) {
        double dx = x - player.x, dy = y - player.y, dz = z - player.z;
        float offset = LocatorProjection.offset(dx, dz, player.yaw);
        // Dots with a non-finite bearing offset are dropped, and the distance for fading and
        // sorting is the full 3D length.
        if (Float.isFinite(offset)) markers.add(new Marker(offset, Math.sqrt(dx * dx + dy * dy + dz * dz), color));
    }

    private static final class Marker {
        final float offset; final double distance; final int color;
        Marker(float offset, double distance, int color) {
            this.offset = offset; this.distance = distance; this.color = color;
        }
    }
}
