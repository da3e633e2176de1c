/*
 * Draws a panel for the block or entity under the crosshair, with optional extra rows and entity
 * health. draw fetches one target from the CrosshairTargetAccess port, and lines() turns it into
 * coloured rows via addLine and the TargetReadout helpers. draw then truncates the rows, sizes the
 * panel with TargetPanelLayout and the placement, and paints plate, icon and text inside placed().
 * Border, padding, placement, alignment and the module colour are inherited.
 */
package neutron.core.portable.features.s2z;

import neutron.core.features.waila.TargetReadout;
import neutron.core.module.settings.BoolSetting;
import neutron.core.module.settings.ColorSetting;
import neutron.core.module.settings.NumberSetting;
import neutron.core.portable.ui.UiFont;
import neutron.core.render.TargetPanelLayout;
import neutron.core.ui.hud.HudLayout;
import neutron.spi.Canvas;
import neutron.spi.Frame;
import neutron.spi.VersionAdapter;
import neutron.spi.port.CrosshairTargetAccess;
import neutron.spi.port.TargetIcon;

/** What the player is looking at: the block or entity under the crosshair, with optional extras
 *  (registry id, coordinates, harvest hint, break time, light level) and entity health. Needs the
 *  {@link CrosshairTargetAccess} port. Row text comes from the shared {@link TargetReadout} helpers;
 *  row geometry from the shared {@link TargetPanelLayout}. */
final class WailaModule extends Panel {

	/**
	 * Each Show toggle gates one row in lines(), with the colour setting after it tinting that
	 * row.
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

	// horizontalSpacing is the side gutter around the text, verticalSpacing the gap above/below it and
	// between rows; each is added to the shared Panel padding.
	private final NumberSetting horizontalSpacing = register(new NumberSetting("Horizontal Spacing", 1, 10, 1, 3));
	private final NumberSetting verticalSpacing = register(new NumberSetting("Vertical Spacing", 1, 10, 1, 3));

	/**
	 * The port class passed last is the one draw later fetches with port().
	 */
	WailaModule(VersionAdapter adapter) {
		super(adapter, "WAILA", HudLayout.Anchor.TOP, 0, 24,
			50, 5, 0xFFFFFFFF, Panel.Style.CUSTOM,
			CrosshairTargetAccess.class);
	}

	/**
	 * With "{label}{value}" a row split by addLine reads as its original text.
	 */
	private final HudFormat format = new HudFormat(this,
		"{label}{value}",
		null);

	/** Draws the panel for the current crosshair target; nothing is drawn without a target unless
	 *  Always Show is on. */
	void draw(Canvas r, Frame frame) {
		// Fetch once per frame: model the target first, decide visibility from the model. Always
		// Show keeps "No target" on screen.
		CrosshairTargetAccess.Target target =
			((CrosshairTargetAccess) port(CrosshairTargetAccess.class)).target(showEntities.isOn());
		if (target == null && !alwaysShow.isOn()) return;

		java.util.List<Line> lines = lines(target);
		HudFont font = font(r, UiFont.CAPTION);
		// Side padding = spacing + border inset + panel padding; the vertical padding is built the same way.
		float border = this.border.isOn() ? thickness.getFloat() : 0f;
		float padX = horizontalSpacing.getFloat() + border + paddingX.getFloat();
		float gap = verticalSpacing.getFloat();
		float padY = gap + border + paddingY.getFloat();

		// Text room is the box width, capped at the frame width in placement-scaled units, less
		// both side pads; e.g. box 200, 640 pixels at scale 2 and padX 6 give 200 - 12 = 188.
		float maxTextWidth = Math.min(placement.boxWidth(0f), (float) frame.pixelWidth() / (float) placement.scale()) - 2f * padX;
		// Only targets that implement TargetIcon.Source get an icon; others are laid out as
		// icon-less.
		TargetIcon icon = target instanceof TargetIcon.Source ? ((TargetIcon.Source) target).icon() : null;
		float iconScale = icon == null ? 1f : (float) Math.max(1.0, game.guiScale());
		TargetPanelLayout layout = new TargetPanelLayout(icon != null, maxTextWidth, horizontalSpacing.getFloat(),
			iconScale, lines.size(), font.drawHeight, gap);
		// Taken after the layout was built from the full width, leaving the rest for the rows.
		maxTextWidth -= layout.iconColumn;
		float textWidth = 0f;
		HudFormat.Line[] labels = new HudFormat.Line[lines.size()];
		for (int i = 0; i < labels.length; i++) {
			// Each row is cut to the remaining room; textWidth keeps the widest so the panel fits
			// its content.
			labels[i] = lines.get(i).text.ellipsis(font, maxTextWidth);
			textWidth = Math.max(textWidth, labels[i].width(font));
		}
		// The panel width is rounded up and passed through the placement; drawing uses the returned size.
		float width2 = placement.layoutWidth((float) Math.ceil(layout.iconColumn + textWidth + 2 * padX));
		float height2 = layout.contentHeight + 2 * padY;

		// Every size is worked out before placed(); the lambda only paints, and any local it reads
		// must be effectively final, which is why the reassigned maxTextWidth stays outside it.
		placed(r, frame, width2, height2, () -> {
			plate(r, width2, height2, true);
			if (layout.iconColumn > 0f) {
				// Draw the icon scaled at its slot; the transform is always restored.
				r.pushTransform(padX, padY + layout.iconY, iconScale, iconScale, 0f);
				try { icon.draw(r, 0f, 0f); } finally { r.popTransform(); }
			}
			// Position the text block inside the panel as the panel's alignment asks.
			float textH = labels.length * font.drawHeight + (labels.length - 1) * gap;
			// textH is the rows plus the gaps between them, e.g. 4 rows of 9 with gap 3 give 36 +
			// 9 = 45, and textY places that block as the alignment asks.
			float y = textY(0f, height2, textH, padY);
			for (int i = 0; i < labels.length; i++) {
				// Alignment works in the span right of the icon column, whose width is also added
				// to the left pad.
				format.draw(r, font, labels[i], textX(layout.iconColumn, width2 - layout.iconColumn, labels[i].width(font),
					padX + layout.iconColumn), y, lines.get(i).color);
				y += font.drawHeight + gap;
			}
		});
	}

	private java.util.List<Line> lines(CrosshairTargetAccess.Target target) {
		java.util.List<Line> lines = new java.util.ArrayList<>(5);
		// The name row always comes first; "No target" only appears when Always Show keeps the
		// panel up.
		String name = target == null ? "No target" : plainName(target.name());
		addLine(lines, name, "Name", "", name, color());
		if (target instanceof CrosshairTargetAccess.BlockTarget) {
			CrosshairTargetAccess.BlockTarget block = (CrosshairTargetAccess.BlockTarget) target;
			if (showRegistryId.isOn()) {
				addLine(lines, name, "Registry ID", "", block.registryId(), color());
			}
			if (showCoords.isOn()) addLine(lines, name, "Coordinates", "", block.coordinates(), coordsColor.get());
			if (showTool.isOn()) {
				String hint = block.harvestHint();
				// The prefix follows the hint, so "Effective tool: Axe" splits into label
				// "Effective tool: " and value "Axe"; a null hint drops the row in addLine.
				String prefix = hint != null && hint.startsWith("Effective tool: ") ? "Effective tool: " : "Harvest tool: ";
				addLine(lines, name, "Tool", prefix, hint, toolColor.get());
			}
			if (showBreakTime.isOn())
				addLine(lines, name, "Break time", "Break time: ", breakTime(block.damagePerTick()), breakTimeColor.get());
			// Built with its own prefix, so the label is always "Light " and the value is the
			// level.
			if (showLight.isOn()) addLine(lines, name, "Light", "Light ", "Light " + block.light(), lightColor.get());
		}
		if (showHealth.isOn() && target instanceof CrosshairTargetAccess.EntityTarget) {
			CrosshairTargetAccess.EntityTarget entity = (CrosshairTargetAccess.EntityTarget) target;
			if (entity.hasHealth())
				addLine(lines, name, "Health", "Health ", health(entity.health(), entity.maxHealth()), color());
		}
		return lines;
	}

	/** Adds a row unless {@code text} is null: the fixed prefix lands in {@code label}, the rest of
	 *  the text in {@code value}, and the target name and row type are bound under {@code name} and
	 *  {@code field}. */
	private void addLine(java.util.List<Line> lines, String name, String field, String prefix, String text, int color) {
		if (text == null) return;
		// An empty prefix always gives an empty label, leaving the whole text as value.
		String label = text.startsWith(prefix) ? prefix : "";
		String value = text.substring(label.length());
		lines.add(new Line(format.row(label, value, "name", name, "field", field), color));
	}

	private static final class Line {
		private final HudFormat.Line text;
		private final int color;
		private Line(HudFormat.Line text, int color) { this.text = text; this.color = color; }
	}

	/** Row text helpers shared with the desktop module through {@link TargetReadout}. */
	static String plainName(String name) { return TargetReadout.plainName(name); }
	static String health(float health, float max) { return TargetReadout.health(health, max); }
	static String breakTime(float damagePerTick) { return TargetReadout.breakTime(damagePerTick); }

}
