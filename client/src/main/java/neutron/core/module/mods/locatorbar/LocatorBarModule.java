/*
 * Draws a HUD bar where each saved waypoint and each teammate supplied by the locator access
 * appears as a dot, placed across the bar by its bearing from the player's yaw and faded by its
 * distance. Waypoints are never read on the render path: onTick calls refreshWaypoints, which
 * starts an asynchronous store.load on the given executor and adopts the finished list on a later
 * tick, while drawHud only reads the cached list. The cached list belongs to the world object and
 * scope it was read for, and markers draws it only while the access still reports that world.
 * onEnable must create the store before any read can start, and onDisable drops the cache so the
 * next enable reads again. An optional peek key can limit the whole bar, or just its compass row,
 * to moments when the key is held.
 */
package neutron.core.module.mods.locatorbar;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import neutron.core.features.waypoints.Waypoint;
import neutron.core.game.GameAccess;
import neutron.core.game.RenderAccess;
import neutron.core.module.Category;
import neutron.core.module.ModuleManager;
import neutron.core.module.hud.HudElement;
import neutron.core.module.hud.HudFont;
import neutron.core.module.hud.HudFormat;
import neutron.core.module.hud.HudStyle;
import neutron.core.module.locator.LocatorProjection;
import neutron.core.module.mods.waypoints.WaypointStore;
import neutron.core.module.settings.BoolSetting;
import neutron.core.module.settings.ColorSetting;
import neutron.core.module.settings.KeybindSetting;
import neutron.core.module.settings.NumberSetting;
import neutron.core.ui.hud.HudLayout;
import neutron.core.ui.render.Renderer;
import neutron.core.ui.theme.Theme;

import org.lwjgl.input.Keyboard;

/**
 * HUD bar showing the bearing of saved waypoints and visible teammates relative to the player's
 * facing direction.
 */
public final class LocatorBarModule extends HudElement {
    private static final float BAR_HEIGHT = 9.0f;
    private static final float DOT_SIZE = 7.0f;
    /**
     * Multiplied by the GUI scale in drawHud to lift the bar above the hotbar when it sits at its
     * default bottom position.
     */
    private static final int HOTBAR_CLEARANCE = 52;
    /**
     * Passed to the superclass as the default Y offset; drawHud compares offsetY against it to
     * detect the default placement.
     */
    private static final float DEFAULT_Y = -1.0f;
    /**
     * One second, the minimum gap between periodic rereads of the store for an unchanged world and
     * scope.
     */
    private static final long WAYPOINT_REFRESH_NANOS = 1_000_000_000L;

    private final BoolSetting showWaypoints = register(new BoolSetting("Show Waypoints", true));
    private final BoolSetting showTeammates = register(new BoolSetting("Show Teammates", true));
    private final ColorSetting teammateColor = register(new ColorSetting("Teammate Color", 0x59E4D2));
    private final BoolSetting showDirection = register(new BoolSetting("Show Direction", false));
    private final BoolSetting coordinateDirections =
        register(new BoolSetting("Coordinate Directions", false));
    private final KeybindSetting peekKey = register(new KeybindSetting("Peek Key", 0));
    private final BoolSetting directionWhilePeeking =
        register(new BoolSetting("Direction Only While Peeking", false));
    private final BoolSetting onlyWhilePeeking =
        register(new BoolSetting("Only Show While Peeking", false));
    private final NumberSetting offsetX = (NumberSetting) getSetting("Offset X");
    private final NumberSetting offsetY = (NumberSetting) getSetting("Offset Y");
    private final HudFormat display = new HudFormat(this, style, "", "{label}{value}",
        "Direction row: {label} prefix, {value} or {direction} heading, {yaw} degrees");

    private final RenderAccess.LocatorBar access;
    private final RenderAccess.Waypoints waypointAccess;
    /**
     * Null until onEnable finds a data directory; a null store keeps the waypoint list empty.
     */
    private WaypointStore store;
    /**
     * waypointWorld and waypointScope identify the key the cached list and any pending read belong
     * to.
     */
    private Object waypointWorld;
    private String waypointScope;
    private long lastRead;
    /**
     * The single read in flight, or null; a new read starts only after this one has been
     * collected.
     */
    private CompletableFuture<List<Waypoint>> pending;
    /**
     * True when the next finished read belongs to a stale key and must be discarded, and a fresh
     * read is due.
     */
    private boolean needsRead;
    private List<Waypoint> waypoints = Collections.emptyList();

    public static void register(ModuleManager modules, GameAccess game) {
        // Registers when game is null, or when the game offers a locator access with waypoint or
        // teammate support; otherwise the module never exists.
        RenderAccess.LocatorBar access = game == null ? null : game.locatorBar();
        if (game == null || access != null
            && (access.waypoints() != null || access.teammates() != null)) {
            modules.register(new LocatorBarModule(game, access));
        }
    }

    LocatorBarModule(GameAccess game, RenderAccess.LocatorBar access) {
        super(game, "Locator Bar", "Shows the bearing of saved waypoints and visible teammates.",
            Category.HUD, 50, 90, HudLayout.Anchor.BOTTOM, 0, DEFAULT_Y, -1,
            HudStyle.Panel.STANDARD, 0, 0);
        this.access = access;
        this.waypointAccess = access == null ? null : access.waypoints();
    }

    @Override
    protected void onEnable() {
        File directory = waypointAccess == null ? null : waypointAccess.dataDirectory();
        // The store exists only when waypointAccess offers a data directory, so a non-null store
        // also implies a non-null waypointAccess for onTick.
        store = directory == null ? null : WaypointStore.inGameDirectory(directory);
    }

    @Override
    protected void onDisable() {
        clearWaypoints();
        store = null;
    }

    @Override
    public void onTick() {
        // Turning waypoints off empties the cache and sets needsRead, so turning them on again
        // triggers an immediate read.
        if (store == null || !showWaypoints.isOn()) {
            clearWaypoints();
            return;
        }
        Object world = waypointAccess.world();
        refreshWaypoints(store, world, waypointAccess.scope(world), System.nanoTime(), WaypointStore::executeIo);
    }

    /**
     * Returns the list to draw, whether cached or just adopted. The clock and executor are
     * parameters, so callers choose both. For example, with lastRead at 0 and now at
     * 1,500,000,000, the gap of 1.5 seconds reaches the limit and a read starts. A null scope
     * never starts a read, and the list stays empty.
     */
    List<Waypoint> refreshWaypoints(WaypointStore store, Object world, String scope, long now, Executor io) {
        boolean changed = world != waypointWorld
            || !Objects.equals(scope, waypointScope);
        if (changed) {
            // Discard any read still in flight for the previous world and request a fresh one.
            needsRead = true;
            waypointWorld = world;
            waypointScope = scope;
            waypoints = Collections.emptyList();
        }
        // An unfinished read returns the old list without starting another. A finished read is
        // adopted only if needsRead is false, meaning the key did not change after it started.
        if (pending != null) {
            if (!pending.isDone()) return waypoints;
            CompletableFuture<List<Waypoint>> completed = pending;
            pending = null;
            if (!needsRead) waypoints = completed.join();
        }
        // After a discarded result needsRead is still true, so a read for the new key starts in
        // this same call.
        if (scope != null && (needsRead || now - lastRead >= WAYPOINT_REFRESH_NANOS)) {
            needsRead = false;
            lastRead = now;
            // The lambda captures the store and scope parameters, so the read uses this call's
            // values even if the fields change later. An IOException yields an empty list.
            pending = CompletableFuture.supplyAsync(() -> {
                try {
                    return store.load(scope);
                } catch (IOException ignored) {
                    return Collections.emptyList();
                }
            }, io);
        }
        return waypoints;
    }

    /**
     * Leaves any pending read running; because needsRead is now true, its result is dropped once
     * it completes.
     */
    private void clearWaypoints() {
        needsRead = true;
        waypointWorld = null;
        waypointScope = null;
        waypoints = Collections.emptyList();
    }

    @Override
    protected void drawHud(Renderer renderer, int windowWidth, int windowHeight, float partialTicks) {
        // Key state is read only when one of the peek options is on. An open click GUI also counts
        // as showing, so the bar can be edited.
        boolean peeking = (onlyWhilePeeking.isOn() || directionWhilePeeking.isOn()) && isPeeking();
        if (onlyWhilePeeking.isOn() && !peeking && !game.isClickGuiOpen()) return;

        RenderAccess.LocatorBar.View view = access.view(partialTicks);
        // Padding never leaves less than two dot widths of track.
        float maximumPad = (boxWidth.getFloat() - 2.0f * DOT_SIZE) / 2.0f;
        // For example, a box 90 wide gives maximumPad (90 - 14) / 2 = 38; a padX of 4 stays 4, so
        // trackWidth is 82.
        float horizontal = Math.min(style.padX(), maximumPad);
        float trackWidth = boxWidth.getFloat() - 2.0f * horizontal;
        if (view == null) return;
        HudFont font = style.font(renderer, renderer.key);
        // The compass row shows when enabled, unless it is limited to peeking and neither peeking
        // nor the click GUI applies.
        boolean coverageLine = showDirection.isOn()
            && (!directionWhilePeeking.isOn() || peeking || game.isClickGuiOpen());
        HudFormat.Line directionLine = null;
        if (coverageLine) {
            String direction = LocatorProjection.direction(view.yaw, coordinateDirections.isOn());
            directionLine = display.row("", direction, new String[]{
                "direction", direction,
                "yaw", String.valueOf(Math.round(view.yaw))
            }).ellipsis(font, boxWidth.getFloat());
        }

        // The row takes the font height plus a 3-pixel gap, and the plate starts below that.
        float direction = coverageLine ? font.drawHeight + 3.0f : 0.0f;
        float tickY = direction;
        float trackHeight = BAR_HEIGHT + 2.0f * style.padY();
        int layoutWindowHeight = windowHeight;
        // Example: a guiScale of 2 with windowHeight 480 lays out in 480 - 104 + 1 = 377; Math.max
        // keeps the height at least 1 on tiny windows.
        if (placement.anchor() == HudLayout.Anchor.BOTTOM && offsetX.getFloat() == 0.0f
            && offsetY.getFloat() == DEFAULT_Y) {
            // At the default position, keep the bar clear of the hotbar.
            layoutWindowHeight = Math.max(1, windowHeight - HOTBAR_CLEARANCE * game.guiScale() + 1);
        }
        List<Marker> markers = markers(view, partialTicks);

        placement.begin(windowWidth, layoutWindowHeight, boxWidth.getFloat(),
            direction + trackHeight);
        // The finally block pairs placement.end with begin even if drawing throws.
        try {
            if (coverageLine) {
                float width = directionLine.width(font);
                display.draw(renderer, font, directionLine, (boxWidth.getFloat() - width) / 2.0f, 0.0f, color());
            }
            style.plate(renderer, 0.0f, tickY, boxWidth.getFloat(), trackHeight, 1.0f);
            float top = tickY + style.padY();
            // A 1-pixel tick at the box center marks straight ahead.
            renderer.rect(boxWidth.getFloat() / 2.0f, top + 1.0f, 1.0f, DOT_SIZE, dimColor());
            for (Marker marker : markers) {
                // Example: an offset of 0.5 with trackWidth 82 gives Math.round(0.5 * 75) = 38, so
                // the dot's left edge sits at 4 + 38 = 42.
                float x = horizontal + Math.round(marker.offset * (trackWidth - DOT_SIZE));
                float y = top + 1.0f;
                float opacity = LocatorProjection.opacity(marker.distance);
                // Dark outline behind the colored dot.
                renderer.rounded(x, y, DOT_SIZE, DOT_SIZE, DOT_SIZE / 2.0f, Theme.fade(0xFF101010, opacity));
                // The colored dot is inset by 1 pixel, so a 1-pixel ring of the dark outline shows
                // around it.
                renderer.rounded(x + 1.0f, y + 1.0f, DOT_SIZE - 2.0f, DOT_SIZE - 2.0f,
                    (DOT_SIZE - 2.0f) / 2.0f, Theme.fade(marker.color, opacity));
            }
        } finally { placement.end(); }
    }

    private boolean isPeeking() {
        int key = peekKey.get();
        // Key code 0 leaves peeking off. Only codes 1 to 255 are checked, and never while a screen
        // is open.
        return key > 0 && key < 256 && Keyboard.isCreated() && !game.isScreenOpen()
            && Keyboard.isKeyDown(key);
    }

    private List<Marker> markers(RenderAccess.LocatorBar.View view, float partialTicks) {
        List<Marker> markers = new ArrayList<>();
        // The identity check stops a list read for a previous world from being drawn in a new one.
        if (showWaypoints.isOn() && access.world() == waypointWorld) {
            for (Waypoint waypoint : waypoints) {
                // Waypoint colors carry no alpha; draw them opaque.
                addMarker(markers, view, waypoint.x(), waypoint.y(), waypoint.z(),
                    0xFF000000 | waypoint.color());
            }
        }
        if (showTeammates.isOn() && access.teammates() != null) {
            int color = 0xFF000000 | teammateColor.get();
            access.teammates().forEach(view, partialTicks, (teammate) ->
                addMarker(markers, view, teammate.x, teammate.y, teammate.z, color));
        }
        // Draw farther markers first so nearer ones are painted on top.
        markers.sort(Comparator.comparingDouble((Marker marker) -> marker.distance).reversed());
        return markers;
    }

    private static void addMarker(List<Marker> markers, RenderAccess.LocatorBar.View view,
                                  double x, double y, double z, int color) {
        RenderAccess.Vec position = view.position;
        // The bearing uses only the horizontal deltas and yaw, while the distance used for fading
        // and ordering is the full 3D length.
        double dx = x - position.x, dy = y - position.y, dz = z - position.z;
        float offset = LocatorProjection.offset(dx, dz, view.yaw);
        // Targets whose projection gives no finite offset are left off the bar.
        if (!Float.isFinite(offset)) return;
        markers.add(new Marker(offset, Math.sqrt(dx * dx + dy * dy + dz * dz), color));
    }

    private static final class Marker {
        final float offset;
        final double distance;
        final int color;
        Marker(float offset, double distance, int color) {
            this.offset = offset;
            this.distance = distance;
            this.color = color;
        }
    }
}
