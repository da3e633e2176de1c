/*
 * Builds a minimap HUD panel: each tick it samples terrain colors around the player into a grid,
 * and each frame it draws that grid with waypoints, a compass, a player marker and optional text
 * rows below it. enable must run before tick, key or hud, because all three use the surface it
 * fetches. tick sets player, view, heading and colors, which hud and the drawing helpers then
 * read. When nothing moved and no tile changed, tick keeps the existing grid. When the grid is
 * refilled, spanRadius is reset so the spans are rebuilt on the next draw.
 */
package neutron.core.portable.features.g2m2;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.function.Function;

import neutron.core.features.minimap.MinimapView;
import neutron.core.features.waypoints.Waypoint;
import neutron.core.portable.ui.UiFont;
import neutron.core.ui.hud.HudLayout;
import neutron.spi.Canvas;
import neutron.spi.Frame;
import neutron.spi.VersionAdapter;
import neutron.spi.port.MinimapSurface;
import neutron.spi.state.PlayerState;

final class Minimap extends Panel {
	private final MinimapTiles tiles = new MinimapTiles();
	private int columns, terrainRows;
	private static final String[] DIRECTIONS = { "N", "E", "S", "W" };
	/**
	 * Row-major grid of sampled colors with a row stride of columns; columns and terrainRows are
	 * capped at 256, so every index fits.
	 */
	private final int[] colors = new int[256 * 256];
	private final MinimapSpans spans = new MinimapSpans();
	/**
	 * -1 marks the spans as out of date; drawMap rebuilds them whenever its inner radius differs
	 * from this value.
	 */
	private float spanRadius = -1, heading;
	private MinimapSurface surface;
	private Object world;
	private PlayerState player;
	private MinimapView view;
	private long dayTime;
	private int biomeColor;
	private final Function<Object, List<Waypoint>> visibleWaypoints;

	Minimap(VersionAdapter adapter, Function<Object, List<Waypoint>> visibleWaypoints) {
		super(adapter, "Minimap", "{label}{value}", HudLayout.Anchor.TOP_RIGHT, -12, 12, 98, 2, MinimapSurface.class);
		this.visibleWaypoints = visibleWaypoints;
		define("Shape", "Square");
		define("Map Width", 8);
		define("Map Height", 8);
		define("Map Zoom", 1);
		define("Zoom In", 13);
		define("Zoom Out", 12);
		define("Rotate With Player", true);
		define("Compass", true);
		define("Compass Color", 0xFFFFFFFF);
		define("Compass Shadow", true);
		define("Player Marker Color", 0xFF348BFF);
		define("Player Marker Size", 5);
		define("Show Waypoints", true);
		define("Show Distant Waypoints", true);
		define("Show Coordinates", true);
		define("Show Biome", false);
		define("Preset Biome Color", true);
		define("Show Clock", false);
		define("Show AM/PM", true);
		define("Military Time", false);
		define("Fit Text to Width", true);
	}

	@Override
	public void enable() {
		surface = port(MinimapSurface.class);
	}

	@Override
	public void tick() {
		var previousPlayer = player;
		var previousView = view;
		world = surface.world();
		// The player is read only while a world exists; with no player the tiles are cleared and
		// the last view stays untouched.
		player = world == null ? null : game.playerState();
		if (player == null) {
			tiles.clear();
			return;
		}

		boolean rotate = flag("Rotate With Player");
		// Map size is 16 pixels per setting step, so Map Width 8 gives a 128-pixel-wide view.
		view = new MinimapView(16 * (int)number("Map Width", 1, 16, 1), 16 * (int)number("Map Height", 1, 16, 1), "Round".equals(string("Shape", 8)), number("Map Zoom", 1, 2, 0.1), player.yaw, rotate);
		// When rotating with the player the marker stays at 0 degrees; otherwise it turns by yaw +
		// 180, so yaw 0 draws it at 180.
		heading = rotate ? 0 : player.yaw + 180;
		// Zero means no preset biome color, and hud then falls back to the panel's normal color.
		biomeColor = flag("Show Biome") && flag("Preset Biome Color") && player.biomeName != null ? surface.biomeColor((int)Math.floor(player.x), (int)Math.floor(player.y), (int)Math.floor(player.z)) : 0;
		if (flag("Show Clock")) dayTime = surface.dayTime();

		// A dimension change clears the cached tiles so terrain from two dimensions is never
		// mixed.
		if (previousPlayer != null && !Objects.equals(previousPlayer.dimension, player.dimension)) tiles.clear();
		boolean changed = tiles.update(surface, world, player.x, player.z, view);
		// The grid is resampled only when tiles changed or position, size, zoom or rotation (via
		// cos and sin) differ from the last tick; previousView is set whenever previousPlayer was.
		if (!changed && previousPlayer != null && previousPlayer.x == player.x && previousPlayer.z == player.z
				&& previousView.width == view.width && previousView.height == view.height
				&& previousView.zoom == view.zoom && previousView.cos == view.cos && previousView.sin == view.sin) return;

		columns = Math.min(256, view.width);
		terrainRows = Math.min(256, view.height);
		for (int row = 0; row < terrainRows; row++) {
			// Each cell is sampled at its center, measured from the map center; with a height of
			// 128 and 128 rows, row 0 gives 0.5 - 64 = -63.5.
			double y = (row + .5) * view.height / terrainRows - view.height / 2.0;
			for (int col = 0; col < columns; col++) {
				double x = (col + .5) * view.width / columns - view.width / 2.0;
				// The screen offset is turned into an east/south offset, added to the player
				// position and floored to a block coordinate before the tile lookup.
				colors[row * columns + col] = tiles.color((int)Math.floor(player.x + view.east(x, y)), (int)Math.floor(player.z + view.south(x, y)));
			}
		}
		// The colors just changed, so the spans must be prepared again.
		spanRadius = -1;
	}

	@Override
	public void key(int key, boolean pressed, boolean repeat) {
		// Key releases, auto-repeats, key code 0, no world and open screens are all ignored.
		if (!pressed || repeat || key == 0 || surface.world() == null || game.isScreenOpen()) return;
		int step;
		if (key == binding("Zoom In")) step = 1;
		else if (key == binding("Zoom Out")) step = -1;
		else return;
		// Zoom is stepped in whole tenths to avoid float drift, then clamped to 10..20, so 1.5
		// becomes 15, then 16, then 1.6.
		long tenths = Math.round(number("Map Zoom", 1, 2, .1) * 10);
		settings.put("Map Zoom", Math.max(10, Math.min(20, tenths + step)) / 10.0);
	}

	@Override
	public void hud(Canvas c, Frame frame) {
		placement.clearMeasurement();
		// State from tick is drawn only if it belongs to the surface's current world.
		if (player == null || world != surface.world()) return;

		var rows = new ArrayList<HudFormat.Line>();
		if (flag("Show Coordinates")) rows.add(row("Coordinates", floor(player.x) + "  " + floor(player.y) + "  " + floor(player.z)));
		var biome = flag("Show Biome") && player.biomeName != null ? row("Biome", player.biomeName) : null;
		if (biome != null) rows.add(biome);
		if (flag("Show Clock")) rows.add(row("Clock", clock()));

		var font = font(c, UiFont.VALUE);
		float px = number("Padding X", 0, 32, 1);
		float py = number("Padding Y", 0, 32, 1);
		float width = view.width;
		// Text rows stack below the padded map, each taking font.drawHeight + 3.
		float height = view.height + py * 2;
		placement.drawBox(c, frame, width + px * 2, height + rows.size() * (font.drawHeight + 3), () -> {
			drawMap(c, px, py);
			float y = height + 3;
			for (var line : rows) {
				// With Fit Text to Width the full line is kept and scaled down below; otherwise it
				// is cut with an ellipsis to the map width.
				var text = flag("Fit Text to Width") ? line : line.ellipsis(font, width);
				float textWidth = text.width(font);
				// Never enlarge the map text, and scale down any label that is wider than the map.
				float scale = textWidth > width ? width / textWidth : 1;
				c.pushTransform(px + (width - textWidth * scale) / 2, y, scale, scale, 0);
				// The biome row is found by identity, and only that row uses the preset biome
				// color.
				try { format.draw(c, font, text, 0, 0, line == biome && biomeColor != 0 ? biomeColor : color("Color")); }
				finally { c.popTransform(); }
				y += font.drawHeight + 3;
			}
		});
	}

	private void drawMap(Canvas c, float px, float py) {
		float width = view.width + px * 2;
		float height = view.height + py * 2;
		// A round map uses half the smaller side, which gives a full circle; a square map uses
		// Corner Radius, capped at that same half.
		float radius = Math.min(Math.min(width, height) / 2, view.round ? Float.MAX_VALUE : number("Corner Radius", 0, 32, 1));

		if (flag("Background"))
			c.rounded(0, 0, width, height, radius, alpha(color("Background Color"), number("Background Opacity", 0, 100, .1) / 100));

		// The terrain corner follows the outer box inside the padding; radius 8 with px 2 and py 3
		// gives 6.
		float innerRadius = view.round ? Math.min(view.width, view.height) / 2f : Math.max(0, radius - Math.min(px, py));
		if (innerRadius != spanRadius) {
			spans.prepare(colors, columns, terrainRows, view.width, view.height, innerRadius);
			spanRadius = innerRadius;
		}
		spans.draw(c, px, py, colors);
		if (flag("Border")) c.ring(0, 0, width, height, radius, number("Border Thickness", 1, 5, .5f), alpha(color("Border Color"), number("Border Opacity", 0, 100, .1) / 100));
		if (flag("Show Waypoints")) {
			boolean distant = flag("Show Distant Waypoints");
			for (var point : visibleWaypoints.apply(world)) drawWaypoint(c, point, width / 2, height / 2, innerRadius, distant);
		}
		// The compass is skipped when either side is under 48 pixels.
		if (flag("Compass") && Math.min(view.width, view.height) >= 48) drawCompass(c, width / 2, height / 2);

		c.pushTransform(width / 2, height / 2, 1, 1, heading);
		try {
			// The marker is capped at a third of the smaller side, so it never covers small maps.
			float size = Math.min(number("Player Marker Size", 1, 10, .5f), Math.min(view.width, view.height) / 3f);
			int paletteColor = color("Player Marker Color");
			// Four bars widen downward and together span -size to +size; size 6 gives widths 2, 4,
			// 6, 8 at y -6, -3, 0, 3.
			for (int i = 0; i < 4; i++) {
				float half = size * (i + 1) / 6;
				c.rect(-half, -size + i * size / 2, half * 2, size / 2, paletteColor);
			}
		} finally { c.popTransform(); }
	}

	private void drawWaypoint(Canvas c, Waypoint point, float cx, float cy, float cornerRadius, boolean distant) {
		double east = point.x() - player.x;
		double south = point.z() - player.z;
		double x = view.screenX(east, south);
		double y = view.screenY(east, south);
		// Without distant waypoints, points outside the map are dropped; with them, points are
		// pulled onto the edge below.
		if (!distant && !view.contains(x, y, cornerRadius)) return;
		float iconRadius = 4;
		// A ratio above 1 means the point lies past the inset edge, and dividing by it pulls the
		// point back; max(1) leaves inside points where they are.
		double edge = Math.max(1, view.edgeRatio(x, y, iconRadius + 1));
		x /= edge; y /= edge;
		// In a rounded corner the point is pulled along the corner's diagonal until it sits within
		// cornerRadius - iconRadius - 1 of the arc center.
		if (!view.round && cornerRadius > iconRadius + 1) {
			double cornerX = Math.max(0, Math.abs(x) - (view.width / 2.0 - cornerRadius));
			double cornerY = Math.max(0, Math.abs(y) - (view.height / 2.0 - cornerRadius));
			double distance = Math.hypot(cornerX, cornerY);
			double limit = cornerRadius - iconRadius - 1;
			if (distance > limit) {
				x -= Math.copySign(cornerX * (1 - limit / distance), x);
				y -= Math.copySign(cornerY * (1 - limit / distance), y);
			}
		}

		// The 45-degree turn draws both squares as diamonds; the inner one uses the waypoint color
		// with its alpha forced opaque.
		c.pushTransform(cx + (float)x, cy + (float)y, 1, 1, 45);
		try {
			float half = (float)(4 / Math.sqrt(2));
			c.rect(-half, -half, half * 2, half * 2, 0xE617191D);
			half = (float)(2.75 / Math.sqrt(2));
			c.rect(-half, -half, half * 2, half * 2, 0xFF000000 | point.color());
		} finally { c.popTransform(); }
	}

	private void drawCompass(Canvas c, float cx, float cy) {
		var font = font(c, UiFont.KEY);
		float[] centerX = new float[DIRECTIONS.length];
		float[] centerY = new float[DIRECTIONS.length];
		for (int i = 0; i < DIRECTIONS.length; i++) {
			// Index i maps to a unit direction: N (0,-1), E (1,0), S (0,1), W (-1,0).
			int east = i == 1 ? 1 : i == 3 ? -1 : 0;
			int south = i == 2 ? 1 : i == 0 ? -1 : 0;
			double x = view.screenX(east, south);
			double y = view.screenY(east, south);
			// Unlike waypoints, the ratio is applied without a lower bound, so each label center
			// is placed by the ratio inset by half the font height plus 3.
			double edge = view.edgeRatio(x, y, 3 + font.drawHeight / 2f);
			centerX[i] = cx + (float)(x / edge);
			centerY[i] = cy + (float)(y / edge);
		}
		for (int i = 0; i < DIRECTIONS.length; i++) {
			float left = cx - view.width / 2f, right = cx + view.width / 2f;
			// Split the horizontal space with labels on the same line so they don't overlap.
			if (!format.usesDefaultTemplate()) for (int j = 0; j < DIRECTIONS.length; j++) {
				if (i == j || Math.abs(centerY[i] - centerY[j]) >= font.drawHeight + 2) continue;
				float middle = (centerX[i] + centerX[j]) / 2;
				// A neighbor on the same line narrows this label's range to one pixel short of
				// their shared midpoint.
				if (centerX[j] < centerX[i]) left = Math.max(left, middle + 1);
				else right = Math.min(right, middle - 1);
			}
			var line = row("Direction", DIRECTIONS[i]);
			float textWidth = line.width(font);
			// A label with no room left or no width is skipped.
			if (right <= left || textWidth <= 0) continue;
			float scale = Math.min(1, (right - left) / textWidth);
			float width = textWidth * scale;
			// The label stays centered when possible and is otherwise clamped to the range from
			// left to right - width.
			float x = Math.max(left, Math.min(right - width, centerX[i] - width / 2));
			c.pushTransform(x, centerY[i] - font.drawHeight * scale / 2, scale, scale, 0);
			try {
				float offset = 0;
				// Parts are drawn left to right, each colored by its index and shifted by the
				// width of the parts before it.
				for (int part = 0; part < line.parts.size(); part++) {
					var text = line.parts.get(part);
					label(c, font, text, offset, 0, format.partColor(part, color("Compass Color")), flag("Compass Shadow"));
					offset += font.width(text);
				}
			} finally { c.popTransform(); }
		}
	}

	private HudFormat.Line row(String field, String value) {
		// The field name and floored coordinates are passed as template values for the row format.
		return format.row("", value, "field", field, "x", floor(player.x), "y", floor(player.y), "z", floor(player.z));
	}
	/**
	 * Math.floor keeps negative coordinates on the right block: -0.5 gives -1, not 0.
	 */
	private static String floor(double value) { return Integer.toString((int)Math.floor(value)); }
	private String clock() {
		// Day time wraps every 24000 ticks, and the +6000 shift makes tick 0 read as 06:00; 1000
		// ticks make an hour, so 18000 gives 00:00, and floorMod also wraps negative values.
		int minutes = (int)((Math.floorMod(dayTime, 24000) + 6000) % 24000) * 60 / 1000;
		int hour = minutes / 60;
		if (flag("Military Time")) return String.format(Locale.ROOT, "%02d:%02d", hour, minutes % 60);
		// (hour + 11) % 12 + 1 maps hour 0 to 12 and hour 13 to 1.
		var text = String.format(Locale.ROOT, "%d:%02d", (hour + 11) % 12 + 1, minutes % 60);
		return flag("Show AM/PM") ? text + (hour < 12 ? " AM" : " PM") : text;
	}
	@Override
	public void disable() { tiles.clear(); world = null; player = null; }
}
