/*
 * Marks teammates in the world: a coloured diamond above each eligible player on the local
 * player's scoreboard team, or named in the friends file, with the name beneath it. The friends
 * file is neutron/teamview.txt in the game directory, one player name per line ('#' starts a
 * comment); it is read again when it changes, checked at most once a second. With Hidden Only on,
 * players in plain sight of the camera are left unmarked.
 */
package neutron.core.module.mods.teamview;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import neutron.core.game.GameAccess;
import neutron.core.game.RenderAccess;
import neutron.core.module.Category;
import neutron.core.module.Module;
import neutron.core.module.mods.waypoints.WaypointRenderer;
import neutron.core.module.settings.BoolSetting;
import neutron.core.module.settings.ColorSetting;
import neutron.core.module.settings.NumberSetting;
import neutron.core.ui.render.GlStateGuard;
import neutron.spi.GameText;

import org.lwjgl.opengl.GL11;

/** In-world teammate markers. */
public final class TeamViewModule extends Module {
    /**
     * Smallest gap between two checks of the friends file's modification time: one second in
     * System.nanoTime units.
     */
    private static final long FRIENDS_CHECK_NANOS = 1_000_000_000L;

    private final RenderAccess.TeamView access;
    private final BoolSetting teams = register(new BoolSetting("Scoreboard Teams", true));
    private final BoolSetting friends = register(new BoolSetting("Friends File", true));
    private final BoolSetting hiddenOnly = register(new BoolSetting("Hidden Only", false));
    private final BoolSetting names = register(new BoolSetting("Show Names", true));
    private final ColorSetting markerColor = register(new ColorSetting("Marker Color", 0x59E4D2));
    private final NumberSetting scale = register(new NumberSetting("Scale", 0.5, 3.0, 0.1, 1.0));
    /**
     * Friend names are stored lower-cased. friendsModified starts at Long.MIN_VALUE, meaning never
     * read, which lets the next refreshFriends skip the one-second wait; -1 means the file was
     * missing or unreadable.
     */
    private Set<String> friendNames = Collections.emptySet();
    private long friendsChecked;
    private long friendsModified = Long.MIN_VALUE;

    public TeamViewModule(GameAccess game, RenderAccess.TeamView access) {
        super(game, "Team View", "Marks your teammates in the world.", Category.RENDER);
        this.access = access;
    }

    /**
     * Going back to the never-read value makes the first draw after re-enabling read the file
     * again, even if it has not changed.
     */
    @Override protected void onDisable() {
        friendNames = Collections.emptySet();
        friendsModified = Long.MIN_VALUE;
    }

    public void draw(float partialTicks) {
        Object level = access.world(), local = access.player(), camera = access.viewer();
        if (level == null || local == null || camera == null || access.guiHidden()) return;
        if (friends.isOn()) refreshFriends();
        // Every marker position is taken relative to the viewer's interpolated position, so the
        // drawing happens in coordinates centred on the camera.
        RenderAccess.Vec origin = access.position(camera, partialTicks);
        // The eye offset is vertical only: the viewer's eye height above its position, used by the
        // line-of-sight test.
        double[] eye = {0.0, access.eyeHeight(camera), 0.0};
        Object team = access.team(local);
        // Any alpha in the colour setting is dropped here; each drawing call adds full opacity
        // back with 0xFF000000.
        int rgb = markerColor.get() & 0xFFFFFF;
        GameText text = game.gameText();
        for (Object candidate : access.entities(level)) {
            if (!access.eligible(candidate, local, camera, origin)) continue;
            String name = access.name(candidate);
            // Teams match by reference against the local player's team object, so a local player
            // without a team matches nobody that way. Friend names are lower-cased on both sides:
            // "Steve" in the file matches a player named "steve".
            boolean mate = teams.isOn() && team != null && access.team(candidate) == team
                    || friends.isOn() && name != null && friendNames.contains(name.toLowerCase(Locale.ROOT));
            if (!mate) continue;
            RenderAccess.Vec position = access.position(candidate, partialTicks);
            if (hiddenOnly.isOn() && access.canSeePlayer(level, origin, eye, position,
                    access.eyeHeight(candidate))) continue;
            double x = position.x - origin.x, z = position.z - origin.z;
            // The diamond's centre sits 0.6 above the candidate's height. For a height of 1.8 that
            // is 2.4 above its feet, and the name goes a further 0.5 × scale higher.
            double top = position.y + access.height(candidate) + 0.6 - origin.y;
            diamond(x, top, z, 0.25 * scale.getFloat(), 0xFF000000 | rgb);
            if (names.isOn() && text != null && name != null) {
                WaypointRenderer.label(text, x, top + 0.5 * scale.getFloat(), z, name, 0xFF000000 | rgb,
                        scale.getFloat(), true, 0x60000000, 0, 1f, 0f);
            }
        }
    }

    /** An upright diamond of half-height size, seen through walls. */
    private static void diamond(double x, double y, double z, double size, int argb) {
        // Depth testing is turned off so the marker shows through walls, and culling is turned off
        // so every triangle shows whatever its winding. The finally block hands the returned
        // program back to end() even if drawing throws.
        int program = GlStateGuard.beginUntextured();
        try {
            GL11.glDisable(GL11.GL_DEPTH_TEST);
            GL11.glDisable(GL11.GL_CULL_FACE);
            GL11.glEnable(GL11.GL_BLEND);
            GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
            // Each cast keeps the low byte of its shift: red is bits 16–23, green 8–15, blue 0–7,
            // and alpha is the top byte.
            GL11.glColor4ub((byte) (argb >> 16), (byte) (argb >> 8), (byte) argb, (byte) (argb >>> 24));
            GL11.glBegin(GL11.GL_TRIANGLES);
            // The horizontal reach is 0.6 of the vertical half-height, so the diamond is taller
            // than it is wide; at scale 1 the size is 0.25 and the reach is 0.15.
            double w = size * 0.6;
            for (double[] side : new double[][]{{w, 0}, {0, w}, {-w, 0}, {0, -w}}) {
                // Rotating (a, b) to (−b, a) gives the neighbouring side point. Each pair of
                // points forms one triangle to the top tip and one to the bottom tip, so four
                // sides make eight faces.
                double[] next = {-side[1], side[0]};
                for (double tip : new double[]{size, -size}) {
                    GL11.glVertex3d(x, y + tip, z);
                    GL11.glVertex3d(x + side[0], y, z + side[1]);
                    GL11.glVertex3d(x + next[0], y, z + next[1]);
                }
            }
            GL11.glEnd();
        } finally {
            GlStateGuard.end(program);
        }
    }

    private void refreshFriends() {
        long now = System.nanoTime();
        // Once a first check has run, further checks wait a full second.
        if (friendsModified != Long.MIN_VALUE && now - friendsChecked < FRIENDS_CHECK_NANOS) return;
        friendsChecked = now;
        File directory = access.dataDirectory();
        if (directory == null) return;
        Path file = directory.toPath().resolve("neutron").resolve("teamview.txt");
        try {
            // -1 stands for a missing file. An unchanged time returns early, so the file is read
            // only after it changes, and a missing file clears the names just once.
            long modified = Files.exists(file) ? Files.getLastModifiedTime(file).toMillis() : -1L;
            if (modified == friendsModified) return;
            friendsModified = modified;
            friendNames = modified < 0 ? Collections.emptySet()
                    : names(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
        } catch (IOException error) {
            // Recording -1 makes a later check try again only when the file's time differs from
            // -1, so an existing file that failed to read is retried each second.
            friendsModified = -1L;
            friendNames = Collections.emptySet();
        }
    }

    /** Lower-cased names, one per line; blank lines and text after '#' are ignored. */
    static Set<String> names(String text) {
        Set<String> result = new HashSet<>();
        // \R splits on any line break, including \r\n. A line "Alice # mate" gives "alice".
        for (String line : text.split("\\R")) {
            int comment = line.indexOf('#');
            String name = (comment >= 0 ? line.substring(0, comment) : line).trim();
            if (!name.isEmpty()) result.add(name.toLowerCase(Locale.ROOT));
        }
        return result;
    }
}
