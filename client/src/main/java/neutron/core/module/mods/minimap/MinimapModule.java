/*
 * Draws a HUD minimap: terrain, the player arrow, compass letters, waypoint pins and up to three
 * text lines for coordinates, biome and clock. onTick binds the current world object, refreshes
 * the terrain tile texture around the player and samples the biome and the time. drawHud only
 * draws once a tick has bound the world that is currently loaded. A MinimapView built from the
 * settings and the player's yaw supplies all the geometry to drawMap and its helpers. reset
 * releases the texture and clears the cached state whenever the world changes, disappears or the
 * module is disabled. terrainChanged forwards changed block ranges to the terrain cache.
 */
package neutron.core.module.mods.minimap;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import neutron.core.features.minimap.MinimapView;
import neutron.core.features.waypoints.Waypoint;
import neutron.core.game.GameAccess;
import neutron.core.game.RenderAccess;
import neutron.core.module.Category;
import neutron.core.module.hud.HudElement;
import neutron.core.module.hud.HudFont;
import neutron.core.module.hud.HudFormat;
import neutron.core.module.hud.HudStyle;
import neutron.core.module.mods.waypoints.WaypointsModule;
import neutron.core.module.settings.BoolSetting;
import neutron.core.module.settings.ColorSetting;
import neutron.core.module.settings.KeybindSetting;
import neutron.core.module.settings.ModeSetting;
import neutron.core.module.settings.NumberSetting;
import neutron.core.ui.hud.HudLayout;
import neutron.core.ui.render.OpenGlTileTexture;
import neutron.core.ui.render.Renderer;
import neutron.core.ui.theme.Theme;

import org.lwjgl.opengl.GL11;

/** Round or square minimap HUD element showing terrain, heading, waypoints and map readouts. */
public final class MinimapModule extends HudElement {
    /**
     * Segments in a full circle. Each rounded corner uses a quarter, which is 24 segments and 25
     * vertices.
     */
    private static final int SIDES = 96;
    /**
     * Unit-circle tables with SIDES + 1 entries, so the last entry repeats angle 0 and each
     * quarter arc can include both of its ends.
     */
    private static final double[] CIRCLE_X = new double[SIDES + 1], CIRCLE_Y = new double[SIDES + 1];
    static {
        for (int i = 0; i <= SIDES; i++) {
            final double angle = i * (Math.PI * 2.0 / SIDES);
            CIRCLE_X[i] = Math.cos(angle);
            CIRCLE_Y[i] = Math.sin(angle);
        }
    }
    /**
     * The index order matters: drawCompass derives each letter's unit offset from it, with 0 north
     * (-south), 1 east, 2 south and 3 west.
     */
    private static final String[] DIRECTIONS = {"N", "E", "S", "W"};
    /**
     * Half-size in pixels of a waypoint pin's outer diamond. The pin-edge margin of ICON_RADIUS +
     * 1 is derived from it.
     */
    private static final float ICON_RADIUS = 4.0f;

    private final HudFormat format = new HudFormat(this, style, "", "{label}{value}", "{label} {value} {field} (Direction, Coordinates, Biome or Clock) {x} {y} {z}");
    private final NumberSetting cornerRadius = register(new NumberSetting("Corner Radius", 0, 32, 1, 0));
    private final NumberSetting borderOpacity = register(new NumberSetting("Border Opacity", 0, 100, .1, 62.4));
    private final ModeSetting shape = register(new ModeSetting("Shape", new String[]{"Square", "Round"}, "Square"));
    /**
     * Map Width and Map Height count 16-pixel units, so the default of 8 gives a 128-pixel side.
     */
    private final NumberSetting mapWidth = register(new NumberSetting("Map Width", 1, 16, 1, 8));
    private final NumberSetting mapHeight = register(new NumberSetting("Map Height", 1, 16, 1, 8));
    /**
     * Screen pixels per world block: 1 shows one block per pixel, 2 magnifies twice.
     */
    private final NumberSetting zoom = register(new NumberSetting("Map Zoom", 1, 2, .1, 1));
    private final KeybindSetting zoomIn = register(new KeybindSetting("Zoom In", 13)); // =
    private final KeybindSetting zoomOut = register(new KeybindSetting("Zoom Out", 12)); // -
    private final BoolSetting rotate = register(new BoolSetting("Rotate With Player", true));
    private final BoolSetting background = (BoolSetting) getSetting("Background");
    private final ColorSetting backgroundColor = register(new ColorSetting("Background Color", 0x16191E));
    private final NumberSetting backgroundOpacity = register(new NumberSetting("Background Opacity", 0, 100, .1, 87.5));
    private final BoolSetting border = register(new BoolSetting("Border", true));
    private final ColorSetting borderColor = register(new ColorSetting("Border Color", 0x000000));
    private final NumberSetting borderThickness = register(new NumberSetting("Border Thickness", 1, 5, .5, 1));
    private final BoolSetting compass = register(new BoolSetting("Compass", true));
    private final ColorSetting compassColor = register(new ColorSetting("Compass Color", 0xFFFFFF));
    private final BoolSetting compassShadow = register(new BoolSetting("Compass Shadow", true));
    private final ColorSetting playerColor = register(new ColorSetting("Player Marker Color", 0x348BFF));
    private final NumberSetting playerSize = register(new NumberSetting("Player Marker Size", 1, 10, .5, 5));
    private final BoolSetting showWaypoints = register(new BoolSetting("Show Waypoints", true));
    private final BoolSetting showDistant = register(new BoolSetting("Show Distant Waypoints", true));
    private final BoolSetting showCoordinates = register(new BoolSetting("Show Coordinates", true));
    private final BoolSetting showBiome = register(new BoolSetting("Show Biome", false));
    private final BoolSetting presetBiomeColor = register(new BoolSetting("Preset Biome Color", true));
    private final BoolSetting showClock = register(new BoolSetting("Show Clock", false));
    private final BoolSetting showAmPm = register(new BoolSetting("Show AM/PM", true));
    private final BoolSetting militaryTime = register(new BoolSetting("Military Time", false));
    private final BoolSetting fitText = register(new BoolSetting("Fit Text to Width", true));

    private final RenderAccess.Minimap access;
    private final WaypointsModule waypoints;
    /**
     * Passed unchanged to every terrain.update call.
     */
    private final boolean receivesDirtyEvents;
    private final MinimapTerrain terrain = new MinimapTerrain();

    /**
     * Created lazily in onTick and closed and nulled by reset. drawMap skips terrain while it is
     * null.
     */
    private OpenGlTileTexture texture;
    /**
     * The world object last bound by onTick, compared by identity both there and in drawHud to
     * detect a world change.
     */
    private Object world;
    private MinimapTerrain.Source chunks;
    private String biomeName;
    private int biomeColor;
    /**
     * Stays null until a tick with the clock enabled, so info leaves out the clock line until
     * then.
     */
    private Long worldTime;

    public MinimapModule(GameAccess game, RenderAccess.Minimap access, WaypointsModule waypoints, boolean receivesDirtyEvents) {
        super(game, "Minimap", "Shows nearby terrain, your heading, and waypoints", Category.HUD, 98, 2, HudLayout.Anchor.TOP_RIGHT, -12, 12, 0xFFFFFF, HudStyle.Panel.CUSTOM, 0, 0);
        this.access = access;
        this.waypoints = waypoints;
        this.receivesDirtyEvents = receivesDirtyEvents;
    }

    /**
     * Order per tick: handle a missing world or player, rebind on a world change, refresh the
     * terrain, then sample the optional readouts.
     */
    @Override public void onTick() {
        final Object game = access.world();
        final Object player = access.player();
        if (game == null || player == null) {
            // Resets only once when leaving a world, because reset nulls world and later empty
            // ticks skip the check.
            if (world != null) reset();
            return;
        }
        // A different world object discards the old terrain and texture before the new chunk
        // source is fetched, so tiles from the old world are never reused.
        if (world != game) {
            reset();
            world = game;
            chunks = access.chunks(game);
        }
        final RenderAccess.Vec position = access.position(player);
        // The yaw is irrelevant here because extent depends only on size, zoom, shape and the
        // rotate flag.
        final MinimapView mapView = view(0.0f);
        if (texture == null) texture = new OpenGlTileTexture(512, 16);
        // Terrain is rebuilt inside the texture's update scope, around the tick position and out
        // to the world radius the current view can show.
        texture.update(() -> terrain.update(chunks, texture::tile, position.x, position.z, mapView.extent(), receivesDirtyEvents));
        if (showBiome.isOn()) {
            final Object biome = access.biome(game, position);
            biomeName = biome == null ? null : access.biomeName(biome);
            biomeColor = biome == null ? 0 : access.biomeColor(biome);
        }
        if (showClock.isOn()) worldTime = access.worldTime(game);
    }

    /**
     * Ignored while no world is bound, since reset clears the terrain anyway.
     */
    public void terrainChanged(int startX, int startZ, int endX, int endZ) {
        if (world != null) terrain.dirty(startX, startZ, endX, endZ);
    }

    @Override public void onKeyPressed(int key) {
        // Zoom keys only act while in a world with a player, and each press moves the zoom by one
        // setting step.
        if ((key == zoomIn.get() || key == zoomOut.get()) && access.world() != null && access.player() != null) {
            final double step = key == zoomIn.get() ? zoom.getStep() : -zoom.getStep();
            zoom.set(zoom.getDouble() + step);
        }
    }

    @Override protected void onDisable() { reset(); }

    private void reset() {
        if (texture != null) {
            texture.close();
            texture = null;
        }
        terrain.clear();
        world = null;
        chunks = null;
        biomeName = null;
        worldTime = null;
    }

    /**
     * Built fresh for each use, so changes to the shape, size, zoom or rotate settings take effect
     * on the next tick or frame.
     */
    private MinimapView view(float yaw) {
        return new MinimapView(16 * mapWidth.get().intValue(), 16 * mapHeight.get().intValue(),
                "Round".equals(shape.get()), zoom.getDouble(), yaw, rotate.isOn());
    }

    @Override protected void drawHud(Renderer r, int screenWidth, int screenHeight, float partialTicks) {
        final HudFont valueFont = style.font(r, r.value);
        // Skips the frame until onTick has bound the currently loaded world, so a texture built
        // for another world is never drawn.
        if (world == null || access.world() != world) return;
        final Object player = access.player();
        if (player == null) return;
        RenderAccess.Vec position = access.position(player, partialTicks);
        final float yaw = access.yaw(player, partialTicks);
        final MinimapView mapView = view(yaw);
        // The terrain was built around the tick position. If the interpolated position needs an
        // area the cache does not cover, the tick position is used instead so that the map centre
        // matches the texture.
        if (!terrain.covers(position.x, position.z, mapView.extent())) position = access.position(player);
        // Built from the same position as the map, so the coordinate readout agrees with what is
        // drawn.
        final MapText text = new MapText(position);
        final List<Info> info = info(text);

        // Text area height: a 3-pixel gap plus the lines' height, or 0 when no readout is enabled.
        final float fields = info.isEmpty() ? 0 : 3 + lineHeight(valueFont, info.size());
        final float pad = style.padX(), pady = style.padY();
        // The placement covers the padded map plus the text area. The finally block ensures end
        // always pairs with begin.
        placement.begin(screenWidth, screenHeight, mapView.width + 2 * pad, mapView.height + 2 * pady + fields);
        try {
            drawMap(r, mapView, 0, position, yaw, text);
            // Text lines start 3 pixels below the padded map and advance by the font height plus
            // 2.
            float y = mapView.height + 2 * pady + 3;
            for (Info line : info) {
                drawInfo(r, valueFont, line, pad, mapView.width, y);
                y += valueFont.drawHeight + 2;
            }
        } finally { placement.end(); }
    }

    private void drawMap(Renderer r, MinimapView mapView, int left, RenderAccess.Vec position, float playerYaw, MapText text) {
        final float width = mapView.width + 2 * style.padX(), height = mapView.height + 2 * style.padY();
        final float half = Math.min(width, height) / 2;
        // A round map takes half the shorter panel side as its radius, giving a full circle. A
        // square clamps the user's corner radius to that same half.
        final float radius = mapView.round ? half : Math.min(half, cornerRadius.getFloat());
        if (background.isOn()) r.rounded(left, 0, width, height, radius, Theme.alpha(backgroundColor.get(), backgroundOpacity.fraction()));

        final float centerX = left + width / 2, centerY = height / 2;
        // The terrain clip radius is the panel radius minus the smaller padding, clamped to
        // between 0 and half the shorter map side. Example: a round 128-pixel map with padding 2
        // has a panel half of 66, so the terrain radius is 64. A square with corner radius 10 gets
        // 8.
        final float terrainRadius = Math.min(Math.min(mapView.width, mapView.height) / 2f, Math.max(0, radius - Math.min(style.padX(), style.padY())));
        if (texture != null && terrain.covers(position.x, position.z, mapView.extent())) drawTerrain(mapView, centerX, centerY, position, terrainRadius);
        // The border thickness is capped at a quarter of the shorter map side so that it cannot
        // swallow a small map.
        if (border.isOn()) r.ring(left, 0, width, height, radius, Math.min(borderThickness.getFloat(), Math.min(mapView.width, mapView.height) / 4f), Theme.alpha(borderColor.get(), borderOpacity.fraction()));
        if (waypoints != null && showWaypoints.isOn()) {
            // Pins are drawn after the terrain and the border so that they stay on top.
            for (Waypoint waypoint : waypoints.visibleWaypoints(world)) drawWaypoint(mapView, centerX, centerY, position, waypoint, terrainRadius);
        }
        // Compass letters need a shorter side of at least 48 pixels, which means 3 or more map
        // units.
        if (compass.isOn() && Math.min(mapView.width, mapView.height) >= 48) drawCompass(r, mapView, centerX, centerY, text);
        // On a rotating map the arrow always points up. Otherwise it turns by yaw + 180 degrees.
        // Its size is capped at a third of the shorter map side.
        drawPlayer(centerX, centerY, rotate.isOn() ? 0 : playerYaw + 180, Math.min(playerSize.getFloat(), Math.min(mapView.width, mapView.height) / 3f));
    }

    private void drawTerrain(MinimapView mapView, float centerX, float centerY, RenderAccess.Vec position, float radius) {
        // The player position is wrapped into 0..512 like a floored modulo, so -10 becomes 502. A
        // texture coordinate of 1.0 spans 512 world blocks.
        final double originEast = position.x - Math.floor(position.x / 512.0) * 512.0;
        final double originSouth = position.z - Math.floor(position.z / 512.0) * 512.0;
        // Saves the texture binding, enable flags and current colour, which this method changes,
        // and restores them in the finally block.
        GL11.glPushAttrib(GL11.GL_TEXTURE_BIT | GL11.GL_ENABLE_BIT | GL11.GL_CURRENT_BIT);
        try {
            texture.bind();
            GL11.glEnable(GL11.GL_TEXTURE_2D);
            // A white vertex colour leaves the terrain texture untinted.
            GL11.glColor4f(1, 1, 1, 1);
            // The fan starts at the centre and walks the outline through four quarter arcs centred
            // on the inset corners: +x+y at 0-90 degrees, -x+y, -x-y, then +x-y. Shared arc
            // endpoints yield the straight edges. When round, the radius equals the half-side, so
            // halfWidth and halfHeight are 0 and the outline is a circle.
            if (radius > 0) {
                GL11.glBegin(GL11.GL_TRIANGLE_FAN);
                terrainVertex(mapView, centerX, centerY, originEast, originSouth, 0, 0);
                final double halfWidth = mapView.width / 2.0 - radius, halfHeight = mapView.height / 2.0 - radius;
                for (int corner = 0; corner < 4; corner++) {
                    final double cornerX = corner == 1 || corner == 2 ? -halfWidth : halfWidth;
                    final double cornerY = corner < 2 ? halfHeight : -halfHeight;
                    for (int vertex = corner * SIDES / 4; vertex <= (corner + 1) * SIDES / 4; vertex++) {
                        terrainVertex(mapView, centerX, centerY, originEast, originSouth, cornerX + radius * CIRCLE_X[vertex], cornerY + radius * CIRCLE_Y[vertex]);
                    }
                }
                // Repeats the first outline vertex (angle 0 of corner 0) to close the fan.
                terrainVertex(mapView, centerX, centerY, originEast, originSouth, halfWidth + radius, halfHeight);
            } else {
                // With no corner radius the map is a plain quad.
                GL11.glBegin(GL11.GL_QUADS);
                terrainVertex(mapView, centerX, centerY, originEast, originSouth, -mapView.width / 2.0, -mapView.height / 2.0);
                terrainVertex(mapView, centerX, centerY, originEast, originSouth, mapView.width / 2.0, -mapView.height / 2.0);
                terrainVertex(mapView, centerX, centerY, originEast, originSouth, mapView.width / 2.0, mapView.height / 2.0);
                terrainVertex(mapView, centerX, centerY, originEast, originSouth, -mapView.width / 2.0, mapView.height / 2.0);
            }
            GL11.glEnd();
        } finally { GL11.glPopAttrib(); }
    }

    /**
     * The geometry stays axis-aligned in screen space. Each vertex's screen offset is mapped back
     * to a world offset through the inverse transform, so rotation and zoom appear in the texture
     * coordinates.
     */
    private static void terrainVertex(MinimapView mapView, double centerX, double centerY, double originEast, double originSouth, double x, double y) {
        GL11.glTexCoord2d((originEast + mapView.east(x, y)) / 512.0, (originSouth + mapView.south(x, y)) / 512.0);
        GL11.glVertex2d(centerX + x, centerY + y);
    }

    private void drawWaypoint(MinimapView mapView, float centerX, float centerY, RenderAccess.Vec position, Waypoint waypoint, float terrainRadius) {
        // The waypoint's world offset from the player is projected into screen pixels around the
        // map centre.
        double x = mapView.screenX(waypoint.x() - position.x, waypoint.z() - position.z);
        double y = mapView.screenY(waypoint.x() - position.x, waypoint.z() - position.z);
        // With distant waypoints hidden, pins outside the clipped map shape are dropped.
        if (!showDistant.isOn() && !mapView.contains(x, y, terrainRadius)) return;
        // A pin past the edge inset by 5 pixels is pulled back along its direction onto that edge,
        // and pins already inside keep a ratio of 1. Example: a round 128-pixel map gives a limit
        // of 59, so a pin at distance 118 has ratio 2 and is drawn at 59.
        final double outsideScale = Math.max(1, mapView.edgeRatio(x, y, ICON_RADIUS + 1));
        x /= outsideScale;
        y /= outsideScale;
        // Square maps with large enough rounded corners also keep pins inside the corner arc.
        // Example: width 128 and terrain radius 16 put the arc centre at 48. A pin at (59, 59) is
        // 15.56 past it against a maximum of 11, so each axis moves in by about 3.22.
        if (!mapView.round && terrainRadius > ICON_RADIUS + 1) {
            final double cornerX = Math.max(0, Math.abs(x) - (mapView.width / 2.0 - terrainRadius));
            final double cornerY = Math.max(0, Math.abs(y) - (mapView.height / 2.0 - terrainRadius));
            final double distance = Math.hypot(cornerX, cornerY);
            final double maxDistance = terrainRadius - ICON_RADIUS - 1;
            if (distance > maxDistance) {
                x -= Math.copySign(cornerX * (1 - maxDistance / distance), x);
                y -= Math.copySign(cornerY * (1 - maxDistance / distance), y);
            }
        }
        final float pinX = (float) (centerX + x), pinY = (float) (centerY + y);
        GL11.glDisable(GL11.GL_TEXTURE_2D);
        GL11.glBegin(GL11.GL_TRIANGLES);
        // A dark 4-pixel diamond drawn first acts as an outline, then the waypoint colour is drawn
        // on top at 2.75 pixels, forced opaque.
        color(0xE617191D);
        diamond(pinX, pinY, ICON_RADIUS);
        color(0xFF000000 | waypoint.color());
        diamond(pinX, pinY, 2.75f);
        GL11.glEnd();
    }

    /**
     * Two triangles sharing the horizontal diagonal: the top half, then the bottom half.
     */
    private static void diamond(float x, float y, float radius) {
        GL11.glVertex2f(x, y - radius);
        GL11.glVertex2f(x - radius, y);
        GL11.glVertex2f(x + radius, y);
        GL11.glVertex2f(x, y + radius);
        GL11.glVertex2f(x + radius, y);
        GL11.glVertex2f(x - radius, y);
    }

    private void drawCompass(Renderer r, MinimapView mapView, float centerX, float centerY, MapText info) {
        final HudFont keyFont = style.font(r, r.key);
        // Letters sit half a text height plus 3 pixels inside the edge.
        final float margin = keyFont.drawHeight / 2 + 3;
        final float[] directionX = new float[DIRECTIONS.length], directionY = new float[DIRECTIONS.length];
        for (int i = 0; i < DIRECTIONS.length; i++) {
            final int east = i == 1 ? 1 : i == 3 ? -1 : 0;
            final int south = i == 2 ? 1 : i == 0 ? -1 : 0;
            // Each letter's unit world offset is projected, then divided by its edge ratio so that
            // it lands exactly on the inset edge. Zoom cancels out. Example: unrotated north at
            // zoom 2 is (0, -2), and its ratio is 2 / (64 - margin).
            final double x = mapView.screenX(east, south), y = mapView.screenY(east, south);
            final double scale = mapView.edgeRatio(x, y, margin);
            directionX[i] = (float) (centerX + x / scale);
            directionY[i] = (float) (centerY + y / scale);
        }
        for (int i = 0; i < DIRECTIONS.length; i++) {
            // An extra pixel is reserved for the shadow only on round maps, where the curve limits
            // the width.
            final float shadow = mapView.round && compassShadow.isOn() ? 1 : 0;
            final float allowedHalf = mapView.compassHalfWidth(directionY[i] - centerY, keyFont.drawHeight / 2f + shadow);
            float leftLimit = centerX - allowedHalf, rightLimit = centerX + allowedHalf;
            // With a customised format the labels may be wide, so any two letters whose centres
            // are vertically less than a line apart split the horizontal space at their midpoint,
            // with a 1-pixel gap on each side.
            if (!format.isDefault()) {
                for (int other = 0; other < DIRECTIONS.length; other++) {
                    if (i == other || Math.abs(directionY[i] - directionY[other]) >= keyFont.drawHeight + 2) continue;
                    final float boundary = (directionX[i] + directionX[other]) / 2;
                    if (directionX[other] < directionX[i]) leftLimit = Math.max(leftLimit, boundary + 1);
                    else rightLimit = Math.min(rightLimit, boundary - 1);
                }
            }
            final HudFormat.Line direction = info.row("Direction", DIRECTIONS[i]);
            final float naturalWidth = direction.width(keyFont);
            // Letters with no room left or with empty text are skipped.
            if (rightLimit <= leftLimit || naturalWidth <= 0) continue;
            // Labels only shrink to fit, never grow.
            final float scale = Math.min(1, (rightLimit - leftLimit) / (naturalWidth + shadow));
            final float scaledWidth = naturalWidth * scale;
            // Centred on the letter's point, then clamped so that the scaled text and its shadow
            // stay within the limits.
            final float left = Math.max(leftLimit, Math.min(rightLimit - scaledWidth - shadow * scale, directionX[i] - scaledWidth / 2));
            final float top = directionY[i] - keyFont.drawHeight * scale / 2;
            // At full size the label is drawn directly. Otherwise a pushed matrix scales it about
            // its top-left corner.
            if (scale == 1) drawDirection(r, keyFont, direction, left, top);
            else {
                GL11.glPushMatrix();
                try {
                    GL11.glTranslatef(left, top, 0);
                    GL11.glScalef(scale, scale, 1);
                    drawDirection(r, keyFont, direction, 0, 0);
                } finally { GL11.glPopMatrix(); }
            }
        }
    }

    private void drawDirection(Renderer r, HudFont keyFont, HudFormat.Line direction, float left, float top) {
        final List<String> parts = direction.parts();
        for (int i = 0; i < parts.size(); i++) {
            final String part = parts.get(i);
            // The shadow is each part drawn 1 pixel down and right in translucent black, skipped
            // for fonts that use game text.
            if (compassShadow.isOn() && !keyFont.usesGameText()) keyFont.draw(r, part, left + 1, top + 1, style.textColor(0xC0000000));
            keyFont.draw(r, part, left, top, style.textColor(format.partColor(i, compassColor.get())));
            // Each part takes its own format colour, falling back to the compass colour, and the
            // next part starts where this one ends.
            left += keyFont.width(part);
        }
    }

    private void drawPlayer(float centerX, float centerY, float yaw, float size) {
        GL11.glDisable(GL11.GL_TEXTURE_2D);
        GL11.glPushMatrix();
        try {
            GL11.glTranslatef(centerX, centerY, 0);
            // Rotates about the map centre, in degrees, so the arrow geometry can be defined
            // pointing up.
            GL11.glRotatef(yaw, 0, 0, 1);
            GL11.glBegin(GL11.GL_TRIANGLES);
            color(0xF017191D);
            // A dark arrow 1.25 pixels larger is drawn first as an outline under the coloured one.
            arrow(size + 1.25f);
            color(0xFF000000 | playerColor.get());
            arrow(size);
            GL11.glEnd();
        } finally { GL11.glPopMatrix(); }
    }

    /**
     * Two triangles, left and right halves, sharing the tip at -size and a notch at 0.4 size, with
     * the back corners at ±0.7 size and 0.8 size down.
     */
    private static void arrow(float size) {
        GL11.glVertex2f(0, -size);
        GL11.glVertex2f(-size * 0.7f, size * 0.8f);
        GL11.glVertex2f(0, size * 0.4f);
        GL11.glVertex2f(0, -size);
        GL11.glVertex2f(0, size * 0.4f);
        GL11.glVertex2f(size * 0.7f, size * 0.8f);
    }

    /**
     * Splits a packed ARGB int into the float components that glColor4f expects.
     */
    private static void color(int argb) { GL11.glColor4f(Theme.r(argb), Theme.g(argb), Theme.b(argb), Theme.a(argb)); }

    private List<Info> info(MapText text) {
        final List<Info> result = new ArrayList<>(3);
        if (showCoordinates.isOn()) result.add(new Info(text.row("Coordinates", text.x + "  " + text.y + "  " + text.z), color()));
        // The biome line uses the biome's own colour, forced opaque, when the preset colour is on,
        // and the text colour otherwise.
        if (showBiome.isOn() && biomeName != null) result.add(new Info(text.row("Biome", biomeName), presetBiomeColor.isOn() ? 0xFF000000 | biomeColor : color()));
        if (showClock.isOn() && worldTime != null) result.add(new Info(text.row("Clock", clock(worldTime, militaryTime.isOn(), showAmPm.isOn())), color()));
        return result;
    }

    static String clock(long worldTime, boolean military, boolean amPm) {
        // The time wraps into one 24000-tick day even when negative, and is shifted 6000 ticks so
        // tick 0 reads 06:00. 1000 ticks make one hour, so 1000 → 7000 → 420 minutes → 7:00 AM.
        // 18000 → 0 → "00:00" in military time or "12:00 AM" in 12-hour form.
        final int minutes = (int)(((Math.floorMod(worldTime, 24000L) + 6000L) % 24000L) * 60 / 1000);
        final int hours = minutes / 60;
        // Maps hours 0..23 to 12, 1..11, 12, 1..11 for the 12-hour clock.
        final int displayHour = military ? hours : (hours + 11) % 12 + 1;
        final String time = String.format(Locale.ROOT, military ? "%02d:%02d" : "%d:%02d", displayHour, minutes % 60);
        // The suffix is added only for the 12-hour clock with AM/PM enabled.
        return military || !amPm ? time : time + (hours < 12 ? " AM" : " PM");
    }

    private void drawInfo(Renderer r, HudFont valueFont, Info info, float pad, int width, float y) {
        // Fit on keeps the whole line and shrinks it below. Fit off truncates it with an ellipsis
        // to the map width first.
        final HudFormat.Line line = fitText.isOn() ? info.text : info.text.ellipsis(valueFont, width);
        final float actualWidth = line.width(valueFont);
        // Example: a 160-pixel line on a 128-pixel map is scaled by 0.8. Lines that already fit
        // stay at 1.
        final float scale = actualWidth > width ? width / actualWidth : 1;
        GL11.glPushMatrix();
        try {
            // Centred under the map, with the offset rounded to a whole pixel.
            GL11.glTranslatef(pad + Math.round((width - actualWidth * scale) / 2), y, 0);
            GL11.glScalef(scale, scale, 1);
            format.draw(r, valueFont, line, 0, 0, info.color);
        } finally { GL11.glPopMatrix(); }
    }

    private final class MapText {
        final String x, y, z;

        MapText(RenderAccess.Vec position) {
            // Floored rather than cast, so -0.5 reads -1, the block the player is in, instead of
            // 0.
            x = Integer.toString((int) Math.floor(position.x));
            y = Integer.toString((int) Math.floor(position.y));
            z = Integer.toString((int) Math.floor(position.z));
        }

        HudFormat.Line row(String key, String value) {
            // Fills the format template with the value and the field name, plus the x, y and z
            // placeholders that any row can reference.
            return format.row("", value, "field", key, "x", x, "y", y, "z", z);
        }
    }

    private static final class Info {
        /**
         * One readout line with the ARGB colour passed to format.draw.
         */
        final HudFormat.Line text;
        final int color;

        Info(HudFormat.Line text, int color) {
            this.text = text;
            this.color = color;
        }
    }
}
