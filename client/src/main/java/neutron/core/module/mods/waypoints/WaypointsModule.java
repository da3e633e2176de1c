/*
 * Keeps a per-scope waypoint list, loads and changes it on the store's I/O executor, and hands the
 * latest list to the renderer. Each tick and each handled key press, refreshScope runs first. When
 * the level or scope changes, it starts a new Visit whose background load fills the Visit's
 * volatile points. Later calls copy those points into the module and reissue the load once a
 * backoff deadline has passed. Added and deleted waypoints are queued as changes on the current
 * Visit; the stored result shows up on the next refresh. onEnable must run before any refresh,
 * because each Visit captures the store that is current at that moment.
 */
package neutron.core.module.mods.waypoints;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import neutron.core.features.waypoints.Waypoint;
import neutron.core.game.GameAccess;
import neutron.core.game.RenderAccess;
import neutron.core.module.Category;
import neutron.core.module.Module;
import neutron.core.module.config.ConfigPaths;
import neutron.core.module.settings.BoolSetting;
import neutron.core.module.settings.KeybindSetting;
import neutron.core.module.settings.NumberSetting;

/** Scoped, persistent waypoint storage and label/beam presentation. */
public final class WaypointsModule extends Module {
    private final KeybindSetting add = register(new KeybindSetting("Add Waypoint", 48));
    private final KeybindSetting delete = register(new KeybindSetting("Delete Nearest", 49));
    private final KeybindSetting toggle = register(new KeybindSetting("Show or Hide All", 50));
    final BoolSetting beams = register(new BoolSetting("Waypoint Beams", true));
    final BoolSetting highlight =
            register(new BoolSetting("Highlight Block", true));
    final NumberSetting lineWidth = register(new NumberSetting("Highlight Line Width",
            1.5D, 7.5D, 0.5D, 4D));
    final BoolSetting distance = register(new BoolSetting("Show Distance", true));
    final NumberSetting scale =
            register(new NumberSetting("Label Scale", 0.1D, 2D, 0.1D, 1D));
    final BoolSetting shadow = register(new BoolSetting("Text Shadow", false));
    final BoolSetting background = register(new BoolSetting("Label Background", true));
    final BoolSetting border =
            register(new BoolSetting("Box Border", true));
    final NumberSetting padding =
            register(new NumberSetting("Box Padding", 1D, 8D, 1D, 4D));
    final BoolSetting icons = register(new BoolSetting("Show Icons", false));
    final NumberSetting iconScale =
            register(new NumberSetting("Icon Scale", 0.1D, 3D, 0.1D, 1.5D));
    final BoolSetting near = register(new BoolSetting("Only When Looking Near", false));
    private final BoolSetting deathWaypoint =
            register(new BoolSetting("Death Waypoint", false));
    private final BoolSetting limitDeaths =
            register(new BoolSetting("Limit Death Waypoints", true));
    private final NumberSetting maxDeaths =
            register(new NumberSetting("Max Death Waypoints", 1D, 20D, 1D, 3D));
    private final RenderAccess.Waypoints access;
    private WaypointStore store;
    private WaypointRenderer renderer;
    private Object world;
    private Object previousPlayer;
    private boolean wasAlive;
    private String scope;

    /**
     * One store operation that returns the full updated list for the scope; it runs on the I/O
     * executor.
     */
    private interface Change {
        List<Waypoint> apply(WaypointStore store, String scope) throws IOException;
    }

    /**
     * Binds queued work to one store and scope, so a load or change finishing after a scope switch
     * writes only into this Visit and never into its successor's list.
     */
    private static final class Visit {
        final WaypointStore store;
        final String scope;
        /**
         * Written on the I/O thread and read on the game thread, so both this and retryAt are
         * volatile.
         */
        volatile List<Waypoint> points = Collections.emptyList();
        volatile Long retryAt;
        private int retryDelaySeconds;

        Visit(WaypointStore store, String scope) {
            this.store = store;
            this.scope = scope;
        }

        /**
         * Clearing retryAt first stops refreshScope from queuing another load while this one is
         * pending.
         */
        void load() {
            retryAt = null;
            WaypointStore.executeIo(() -> {
                try {
                    points = store.load(scope);
                    retryDelaySeconds = 0;
                } catch (IOException error) {
                    // Only the first failure in a row is reported; after that, the retry delay
                    // grows 1, 2, 4, 8, 16 and then stays at 30 seconds, since 32 is capped.
                    if (retryDelaySeconds == 0) report("load", error);
                    retryDelaySeconds = Math.min(30, Math.max(1, retryDelaySeconds * 2));
                    retryAt = System.nanoTime() + TimeUnit.SECONDS.toNanos(retryDelaySeconds);
                }
            });
        }

        /**
         * A failed change is reported every time but not retried, and points keep their last
         * value.
         */
        void update(String action, Change change) {
            WaypointStore.executeIo(() -> {
                try {
                    points = change.apply(store, scope);
                    retryDelaySeconds = 0;
                    // A successful change also cancels any pending load retry, so an older reload
                    // cannot overwrite the changed list.
                    retryAt = null;
                } catch (IOException error) {
                    report(action, error);
                }
            });
        }
    }

    /**
     * Null while there is no scope; handled keys and death waypoints are only queued when
     * refreshScope leaves a non-null scope.
     */
    private Visit visit;
    private List<Waypoint> points = Collections.emptyList();
    private boolean shown;

    public WaypointsModule(GameAccess game, RenderAccess.Waypoints access) {
        super(game, "Waypoints", "Save locations and mark them in the world",
                Category.WORLD);
        this.access = access;
    }

    @Override
    protected void onEnable() {
        // Falls back to the shared config root when no data directory is available.
        File gameDir = access == null ? null : access.dataDirectory();
        store = gameDir != null ? WaypointStore.inGameDirectory(gameDir)
                : new WaypointStore(ConfigPaths.defaultRoot().resolve("waypoints.json"));
        shown = true;
    }

    @Override
    protected void onDisable() {
        // The finally block clears all state even if dispose throws, so the next enable starts
        // with no scope and no Visit.
        try {
            if (renderer != null) renderer.dispose();
        } finally {
            renderer = null;
            world = null;
            previousPlayer = null;
            wasAlive = false;
            scope = null;
            points = Collections.emptyList();
            visit = null;
            store = null;
        }
    }

    @Override
    public void onTick() {
        refreshScope();
        Object player = access.player();
        boolean alive = player != null && access.alive(player);
        // Capture only the edge where this exact player instance dies. Respawns create a new player.
        boolean died = wasAlive && player == previousPlayer && !alive;
        previousPlayer = player;
        wasAlive = alive;
        // Uses the position this tick, when the player has just stopped being alive.
        if (died && deathWaypoint.isOn() && scope != null) add(access.position(player), true);
    }

    @Override
    public void onKeyPressed(int keyCode) {
        // Only the three bound keys count, and only while the game window is focused and no screen
        // is open.
        if (((keyCode != add.get()) && (keyCode != delete.get())
                && (keyCode != toggle.get())) || !access.focused() || game.isScreenOpen()) {
            return;
        }
        Object player = access.player();
        if (player == null) return;
        // Refreshing here means the change targets the scope the player is in now, not the scope
        // from the last tick.
        refreshScope();
        if (scope == null) return;
        if (keyCode == add.get()) {
            add(access.position(player), false);
        } else if (keyCode == delete.get()) {
            RenderAccess.Vec position = access.position(player);
            deleteNearest(position.x, position.y, position.z);
        } else shown = !shown;
    }

    /**
     * The displayed list and the Visit are captured now; if nothing has been copied yet, the
     * Visit's own list is used when the change runs.
     */
    void deleteNearest(double x, double y, double z) {
        Visit current = visit;
        List<Waypoint> displayed = points;
        current.update("delete", (store, scope) -> store.deleteNearest(scope,
                displayed.isEmpty() ? current.points : displayed, x, y, z));
    }

    private void add(RenderAccess.Vec position, boolean death) {
        add(position.x, position.y, position.z, death);
    }

    void add(double x, double y, double z, boolean death) {
        // A limit of 0 is passed when limiting is off; otherwise, for example, a setting of 3.0
        // gives 3.
        int limit = limitDeaths.isOn() ? ((Double) maxDeaths.get()).intValue() : 0;
        visit.update("save",
                (store, scope) -> store.add(scope, x, y, z, death, limit));
    }

    private void refreshScope() {
        Object level = access.world();
        refreshScope(level, access.scope(level));
    }

    /**
     * Levels are compared by identity and scopes with Objects.equals, so a change from or to a
     * null scope also counts.
     */
    void refreshScope(Object level, String current) {
        if (level != world || !Objects.equals(scope, current)) {
            world = level;
            scope = current;
            // Resetting death tracking prevents a player object from the old world from being read
            // as a death in the new one.
            previousPlayer = null;
            wasAlive = false;
            points = Collections.emptyList();
            visit = scope == null ? null : new Visit(store, scope);
            if (visit != null) visit.load();
        }
        if (visit != null) {
            Long retryAt = visit.retryAt;
            // Subtracting and comparing with zero keeps the deadline check correct even if
            // nanoTime wraps around.
            if (retryAt != null && System.nanoTime() - retryAt >= 0L) visit.load();
            points = visit.points;
        }
    }

    /** Returns the displayed waypoints for the given level, or an empty list while hidden. */
    public List<Waypoint> visibleWaypoints(Object level) {
        // The view is read-only, and the list is empty when the module is off, the list is hidden,
        // or the level is not the one the list was loaded for.
        return (!isEnabled() || !shown || world != level || points.isEmpty())
                ? Collections.<Waypoint>emptyList()
                : Collections.unmodifiableList(points);
    }

    /** Draws beams, block boxes and labels for the displayed waypoints. */
    public void draw(float partialTicks) {
        if (!shown || points.isEmpty() || access.world() != world) return;
        RenderAccess.Vec origin = access.origin(partialTicks);
        Object player = access.player();
        if (origin == null || player == null) return;
        // The renderer is created on first draw and disposed in onDisable; the module passes
        // itself so the renderer can read the display settings.
        if (renderer == null) renderer = new WaypointRenderer(game);
        renderer.draw(points, origin, access.position(player, partialTicks), this);
    }

    private static void report(String action, IOException error) {
        System.err.println("[Neutron] Waypoints could not " + action + ": " + error);
    }
}
