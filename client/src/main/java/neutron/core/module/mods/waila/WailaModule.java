/*
 * Draws a HUD panel naming the block or entity under the crosshair, with optional rows for
 * registry id, coordinates, harvest hint, break time, light level and entity health. Each frame
 * drawHud fetches one target from the waila access, and lines() turns it into coloured rows
 * through addLine and the TargetReadout helpers. drawHud then truncates the rows, sizes the panel
 * with TargetPanelLayout and the placement, and paints plate, icon and text. Nothing carries over
 * between frames; all state lives in the registered settings.
 */
package neutron.core.module.mods.waila;

import java.util.ArrayList;
import java.util.List;

import neutron.core.features.waila.TargetReadout;
import neutron.core.game.GameAccess;
import neutron.core.game.RenderAccess;
import neutron.core.module.Category;
import neutron.core.module.ModuleManager;
import neutron.core.module.hud.HudElement;
import neutron.core.module.hud.HudFont;
import neutron.core.module.hud.HudFormat;
import neutron.core.module.hud.HudStyle;
import neutron.core.module.settings.BoolSetting;
import neutron.core.module.settings.ColorSetting;
import neutron.core.module.settings.NumberSetting;
import neutron.core.render.TargetPanelLayout;
import neutron.core.ui.hud.HudLayout;
import neutron.core.ui.render.Renderer;

/** Reads out the block or entity under the crosshair. Needs the {@code waila} capability ({@link
 *  neutron.core.game.RenderAccess.Waila} via {@link GameAccess#waila()}). The row text comes from the
 *  shared {@link TargetReadout} helpers; style drives how the panel renders. */
public final class WailaModule extends HudElement {

	/**
	 * Queried once per frame for the target and used to draw its icon; register passes null here
	 * when there is no game.
	 */
	private final RenderAccess.Waila access;

	/**
	 * The default template is the label followed straight by the value, so a row split by addLine
	 * reads as its original text; rows also bind name and field, which the last string lists.
	 */
	private final HudFormat format = new HudFormat(this, style, "",
		"{label}{value}",
		"{label} {value} {name} (target name) {field} (row type)");

	/**
	 * Each Show toggle gates one row in lines(), and the colour setting after it tints that row;
	 * the name, registry id and health rows use the module colour instead.
	 */
	private final BoolSetting alwaysShow = register(new BoolSetting("Always Show", false));
	private final BoolSetting showEntities = register(new BoolSetting("Show Entities", true));
	private final BoolSetting showHealth = register(new BoolSetting("Show Entity Health", true));
	private final BoolSetting showRegistryId = register(new BoolSetting("Show Registry ID", false));
	private final BoolSetting showCoords = register(new BoolSetting("Show Block Coordinates", true));
	private final ColorSetting coordsColor = register(new ColorSetting("Block Coordinates Color", 0xFFFFFFFF));
	private final BoolSetting showTool = register(new BoolSetting("Show Harvest Tool Hint", true));
	private final ColorSetting toolColor = register(new ColorSetting("Harvest Tool Color", 0xFFFFFFFF));
	private final BoolSetting showBreakTime = register(new BoolSetting("Show Break Time (Vanilla)", false));
	private final ColorSetting breakTimeColor = register(new ColorSetting("Break Time Color", 0xFFFFFFFF));
	private final BoolSetting showLight = register(new BoolSetting("Show Light Level", false));
	private final ColorSetting lightColor = register(new ColorSetting("Light Level Color", 0xFFFFFFFF));

	// The fill plate drawn behind the readout: a background toggle plus rounded, bordered styling.
	private final BoolSetting background = (BoolSetting) getSetting("Background");
	private final ColorSetting backgroundColor = register(new ColorSetting("Background Color", 0xFF000000));
	/**
	 * The 0 to 255 value becomes the alpha byte in argb(), overriding the alpha of the chosen
	 * colour.
	 */
	private final NumberSetting backgroundOpacity = register(new NumberSetting("Background Opacity", 0, 255, 1, 128));
	private final NumberSetting radius = register(new NumberSetting("Corner Radius", 0, 32, 1, 0));
	private final BoolSetting border = register(new BoolSetting("Border", false));
	private final ColorSetting borderColor = register(new ColorSetting("Border Color", 0xFF000000));
	private final NumberSetting borderOpacity = register(new NumberSetting("Border Opacity", 0, 255, 1, 159));
	private final NumberSetting borderThickness = register(new NumberSetting("Border Thickness", 1, 3, 1, 1));

	// horizontalSpacing pads the sides of the text, verticalSpacing pads above/below it and between rows;
	// each is added to its style padding.
	private final NumberSetting horizontalSpacing = register(new NumberSetting("Horizontal Spacing", 1, 10, 1, 3));
	private final NumberSetting verticalSpacing = register(new NumberSetting("Vertical Spacing", 1, 10, 1, 3));

	private WailaModule(GameAccess game, RenderAccess.Waila access) {
		super(game, "WAILA", "Identifies the block or entity under the crosshair.",
			Category.HUD, 50, 5, HudLayout.Anchor.TOP, 0, 24, 0xFFFFFFFF,
			HudStyle.Panel.CUSTOM, 0, 0);
		this.access = access;
	}

	/** Registers the module unless a game is present without the waila capability. */
	public static void register(ModuleManager modules, GameAccess game) {
		RenderAccess.Waila access = game == null ? null : game.waila();
		// With a game that lacks the waila capability nothing is registered; with no game at all
		// the module is registered and access stays null.
		if (game == null || access != null) modules.register(new WailaModule(game, access));
	}

	@Override protected void drawHud(Renderer r, int width, int height, float partialTicks) {
		// Leaves before fetching a target, so outside a world nothing is queried or drawn.
		if (!game.isInWorld()) return;
		// Fetch once per frame: model the target first, decide visibility from the model. Always Show
		// keeps the panel up ("No target") when nothing is aimed at.
		RenderAccess.Waila.Target target = access.target(showEntities.isOn());
		if (target == null && !alwaysShow.isOn()) return;

		List<Line> lines = lines(target);
		HudFont font = style.font(r, r.caption);
		// Turning the border off gives its thickness back to the text, since inset feeds both
		// pads.
		float inset = border.isOn() ? borderThickness.getFloat() : 0f;
		// Side padding = spacing + border inset + style padding; the vertical padding is built the same way.
		float padX = horizontalSpacing.getFloat() + inset + style.padX();
		float gap = verticalSpacing.getFloat();
		float padY = gap + inset + style.padY();

		// Text room is the box width, capped at the screen width in placement-scaled units, less
		// both side pads; e.g. box 200, screen 480 at scale 2 and padX 5 give min(200, 240) - 10 =
		// 190.
		float maxTextWidth = Math.min(boxWidth.getFloat(), width / placement.scale().getFloat()) - 2f * padX;
		Object icon = target == null ? null : target.icon();
		float iconScale = icon == null ? 1f : Math.max(1, game.guiScale());
		TargetPanelLayout layout = new TargetPanelLayout(icon != null, maxTextWidth, horizontalSpacing.getFloat(),
			iconScale, lines.size(), font.drawHeight, gap);
		// Done only after the layout, which was sized with the full width, so the icon column is
		// then taken from the room the rows may use.
		maxTextWidth -= layout.iconColumn;
		float textWidth = 0f;
		HudFormat.Line[] labels = new HudFormat.Line[lines.size()];
		for (int i = 0; i < labels.length; i++) {
			// Each row is cut to the remaining room, and textWidth keeps the widest cut row so the
			// panel shrinks to its content.
			labels[i] = lines.get(i).text.ellipsis(font, maxTextWidth);
			textWidth = Math.max(textWidth, labels[i].width(font));
		}
		// The panel width is rounded up and passed through the placement; drawing uses the returned size.
		float width2 = placement.layoutWidth((float) Math.ceil(layout.iconColumn + textWidth + 2 * padX));
		float height2 = layout.contentHeight + 2 * padY;

		placement.begin(width, height, width2, height2);
		// end() runs in finally, so a failure while drawing never leaves the placement begun.
		try {
			drawPanel(r, width2, height2, inset);
			if (layout.iconColumn > 0f)
				access.drawIcon(icon, padX, padY + layout.iconY, iconScale);
			// Position the text block inside the panel as the style's alignment asks.
			float textH = labels.length * font.drawHeight + (labels.length - 1) * gap;
			// The text block is every row plus the gaps between them: 3 rows of height 9 with gap
			// 3 give 27 + 6 = 33.
			float y = style.textY(0f, height2, textH, padY);
			for (int i = 0; i < labels.length; i++) {
				// textX is given the span right of the icon column, and the left pad includes that
				// column, so rows are placed beside the icon.
				format.draw(r, font, labels[i],
					style.textX(layout.iconColumn, width2 - layout.iconColumn, labels[i].width(font), padX +
					layout.iconColumn), y, lines.get(i).color);
				y += font.drawHeight + gap;
			}
		} finally {
			placement.end();
		}
	}

	private List<Line> lines(RenderAccess.Waila.Target target) {
		List<Line> lines = new ArrayList<>(5);
		// The name row always comes first, reading "No target" when Always Show keeps the panel up
		// without one.
		String name = target == null ? "No target" : plainName(target.name());
		addLine(lines, name, "Name", "", name, color());
		if (target instanceof RenderAccess.Waila.BlockTarget) {
			RenderAccess.Waila.BlockTarget block = (RenderAccess.Waila.BlockTarget) target;
			if (showRegistryId.isOn())
				addLine(lines, name, "Registry ID", "", block.registryId(), color());
			if (showCoords.isOn()) addLine(lines, name, "Coordinates", "", block.coordinates(), coordsColor.get());
			if (showTool.isOn()) addLine(lines, name, "Tool", "Harvest tool: ", block.harvestHint(), toolColor.get());
			if (showBreakTime.isOn())
				addLine(lines, name, "Break time", "Break time: ", breakTime(block.damagePerTick()),
					breakTimeColor.get());
			// The text is built with its own prefix, so the label is always "Light " and the value
			// is the level.
			if (showLight.isOn()) addLine(lines, name, "Light", "Light ", "Light " + block.light(), lightColor.get());
		}
		if (showHealth.isOn() && target instanceof RenderAccess.Waila.EntityTarget) {
			RenderAccess.Waila.EntityTarget entity = (RenderAccess.Waila.EntityTarget) target;
			if (entity.hasHealth())
				addLine(lines, name, "Health", "Health ", health(entity.health(), entity.maxHealth()), color());
		}
		return lines;
	}

	/**
	 * Example: "Harvest tool: Pickaxe" with prefix "Harvest tool: " splits into that prefix as
	 * label and "Pickaxe" as value; text without the prefix leaves the label empty.
	 */
	private void addLine(List<Line> lines, String name, String field, String prefix, String text, int color) {
		if (text == null) return;
		// Split the fixed prefix into `label` and the rest of the text into `value`.
		String label = text.startsWith(prefix) ? prefix : "";
		String value = text.substring(label.length());
		lines.add(new Line(format.row(label, value, "name", name, "field", field), color));
	}

	private static final class Line {
		private final HudFormat.Line text;
		private final int color;

		private Line(HudFormat.Line text, int color) {
			this.text = text;
			this.color = color;
		}
	}

	static String plainName(String name) {
		return TargetReadout.plainName(name);
	}

	static String health(float health, float max) {
		return TargetReadout.health(health, max);
	}

	static String breakTime(float damagePerTick) {
		return TargetReadout.breakTime(damagePerTick);
	}

	/** Paints the panel plate: the fill only while Background is on, plus the border colour. */
	private void drawPanel(Renderer r, float width, float height, float inset) {
		// A zero fill has zero alpha; the border colour is always passed, and inset decides how
		// wide it is drawn.
		int fill = background.isOn() ? argb(backgroundColor, backgroundOpacity) : 0;
		HudStyle.insetPlate(r, 0f, width, height, radius.getFloat(), inset, fill, argb(borderColor, borderOpacity));
	}

	private static int argb(ColorSetting color, NumberSetting opacity) {
		// Opacity replaces the colour's alpha byte: opacity 128 with 0xFF000000 gives 0x80000000.
		return ((int) opacity.getDouble() << 24) | (color.get() & 0x00FFFFFF);
	}
}
