/*
 * Places short-lived markers where the crosshair points, for pointing things out. The place key
 * puts a marker on the targeted block face or entity point, or removes one already there; picking
 * a block at a marker (the game's middle click) removes it instead of picking. Markers disappear
 * after their duration, on a world change, or when more than the allowed number are placed (the
 * oldest goes). Each shows as a beam and a label with its distance. Placing can ding and post a
 * chat line when the game supplied those.
 */
package neutron.core.module.mods.markers;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import neutron.core.game.GameAccess;
import neutron.core.game.RenderAccess;
import neutron.core.module.Category;
import neutron.core.module.Module;
import neutron.core.module.mods.waypoints.WaypointRenderer;
import neutron.core.module.settings.BoolSetting;
import neutron.core.module.settings.ColorSetting;
import neutron.core.module.settings.KeybindSetting;
import neutron.core.module.settings.NumberSetting;
import neutron.core.ui.render.GlStateGuard;
import neutron.spi.GameText;
import neutron.spi.port.WorldMarkers;

import org.lwjgl.opengl.GL11;

/** Temporary in-world ping markers. */
public final class MarkersModule extends Module {
    /** A marker within this distance of the targeted point counts as being there. */
    static final double SAME_SPOT = 1.5;
    /**
     * Converts the Duration setting from seconds into System.nanoTime units, so 60 s becomes a
     * life of 60,000,000,000 ns.
     */
    private static final double NANOS_PER_SECOND = 1_000_000_000.0;

    private final RenderAccess.Markers access;
    /**
     * Sound access used for the placement ding, for pruning each tick and for stopping on disable;
     * when null, all three are skipped.
     */
    private final RenderAccess.KillSounds ding;
    /**
     * Receives the placement message; when null, no chat line is posted even with Chat
     * Notification on.
     */
    private final Consumer<String> chat;
    private final KeybindSetting place = register(new KeybindSetting("Place Marker", 47));
    private final NumberSetting duration = register(new NumberSetting("Duration (s)", 5, 300, 5, 60));
    private final NumberSetting maximum = register(new NumberSetting("Max Markers", 1, 20, 1, 5));
    private final ColorSetting color = register(new ColorSetting("Marker Color", 0xFFAA00));
    private final BoolSetting sound = register(new BoolSetting("Sound", true));
    private final BoolSetting chatNotice = register(new BoolSetting("Chat Notification", false));
    /**
     * Oldest first: placing appends, and overflow removes index 0.
     */
    private final List<Marker> markers = new ArrayList<>();
    /**
     * The world object the markers belong to, compared by identity in syncWorld.
     */
    private Object world;

    private static final class Marker {
        final double x, y, z;
        /**
         * A System.nanoTime reading, meaningful only as a difference from another reading.
         */
        final long placed;

        Marker(double x, double y, double z, long placed) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.placed = placed;
        }
    }

    public MarkersModule(GameAccess game, RenderAccess.Markers access, RenderAccess.KillSounds ding,
            Consumer<String> chat) {
        super(game, "Markers", "Mark the spot you look at for a while.", Category.WORLD);
        this.access = access;
        this.ding = ding;
        this.chat = chat;
    }

    /**
     * Pressing the key where a marker already stands removes it instead of placing a second one.
     */
    @Override public void onKeyPressed(int keyCode) {
        if (keyCode != place.get() || !access.focused() || game.isScreenOpen()) return;
        // Synced first so that markers from a previous world are neither matched by removeNear nor
        // kept alongside the new one.
        syncWorld();
        WorldMarkers.Point point = access.target();
        if (point == null || removeNear(point)) return;
        long now = System.nanoTime();
        markers.add(new Marker(point.x, point.y, point.z, now));
        while (markers.size() > maximum.get().intValue()) markers.remove(0);
        if (ding != null && sound.isOn()) ding.play("random.orb", 0.6f, 1.6f, now);
        if (chat != null && chatNotice.isOn()) {
            // Floor instead of a plain cast so that negative coordinates round down, so -0.5
            // prints as -1.
            chat.accept(String.format(Locale.ROOT, "Marker placed at %d, %d, %d",
                    (int) Math.floor(point.x), (int) Math.floor(point.y), (int) Math.floor(point.z)));
        }
    }

    @Override public void onTick() {
        syncWorld();
        long now = System.nanoTime();
        if (ding != null) ding.pruneSounds(now);
        long life = (long) (duration.getDouble() * NANOS_PER_SECOND);
        // A marker goes on the first tick at or after its life ends; with Duration 60 it lasts
        // just under or exactly 60 s.
        markers.removeIf(marker -> now - marker.placed >= life);
    }

    @Override protected void onDisable() {
        markers.clear();
        // Cleared so that the first sync after re-enabling treats the world as new.
        world = null;
        if (ding != null) ding.stopSounds();
    }

    /** Removes the marker at the crosshair target; true when one was removed. */
    public boolean removeAtTarget() {
        syncWorld();
        WorldMarkers.Point point = access.target();
        return point != null && removeNear(point);
    }

    /**
     * Compares squared distances against 1.5 squared (2.25): a marker 1.2 away (1.44) matches, one
     * 1.6 away (2.56) does not. With <=, a later marker at an equal distance wins the tie.
     */
    private boolean removeNear(WorldMarkers.Point point) {
        Marker nearest = null;
        double best = SAME_SPOT * SAME_SPOT;
        for (Marker marker : markers) {
            double dx = marker.x - point.x, dy = marker.y - point.y, dz = marker.z - point.z;
            double distance = dx * dx + dy * dy + dz * dz;
            if (distance <= best) {
                best = distance;
                nearest = marker;
            }
        }
        // Marker keeps Object's equals, so this removes that exact instance.
        return nearest != null && markers.remove(nearest);
    }

    private void syncWorld() {
        Object level = access.world();
        // A null world also counts as a change, so leaving a world clears every marker.
        if (level != world) {
            markers.clear();
            world = level;
        }
    }

    public void draw(float partialTicks) {
        // Synced here too, because a frame can be drawn after a world change but before the next
        // tick.
        syncWorld();
        if (markers.isEmpty()) return;
        RenderAccess.Vec origin = access.origin(partialTicks);
        RenderAccess.Vec player = access.playerPosition(partialTicks);
        if (origin == null || player == null) return;
        // The colour setting holds RGB only, so full alpha is forced for the label colour; the
        // beams use their own alpha of 0xB0.
        int argb = 0xFF000000 | color.get();
        int program = GlStateGuard.beginUntextured();
        try {
            GL11.glEnable(GL11.GL_BLEND);
            GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
            // With the depth test off, beams stay visible through blocks.
            GL11.glDisable(GL11.GL_DEPTH_TEST);
            GL11.glDepthMask(false);
            GL11.glLineWidth(3f);
            GL11.glColor4ub((byte) (argb >> 16), (byte) (argb >> 8), (byte) argb, (byte) 0xB0);
            GL11.glBegin(GL11.GL_LINES);
            for (Marker marker : markers) {
                GL11.glVertex3d(marker.x - origin.x, marker.y - origin.y, marker.z - origin.z);
                // Each beam rises 1.5 blocks from the marked point; its label sits higher, at 1.9.
                GL11.glVertex3d(marker.x - origin.x, marker.y + 1.5 - origin.y, marker.z - origin.z);
            }
            GL11.glEnd();
        } finally {
            GlStateGuard.end(program);
        }
        GameText text = game.gameText();
        // Without game text the beams still show, but no distance labels are drawn.
        if (text == null) return;
        for (Marker marker : markers) {
            double dx = marker.x - player.x, dy = marker.y - player.y, dz = marker.z - player.z;
            // The distance to the player is rounded to whole blocks; dx 3, dy 4, dz 0 gives "5 m".
            String label = Math.round(Math.sqrt(dx * dx + dy * dy + dz * dz)) + " m";
            WaypointRenderer.label(text, marker.x - origin.x, marker.y + 1.9 - origin.y,
                    marker.z - origin.z, label, argb, 1f, true, 0x80000000, 0, 1f, 0.75f);
        }
    }
}
