/*
 * Renders every bar from a BossFeed port, stacked in one top-anchored panel. Enabling the feature
 * installs draw as the port's renderer and disabling removes it. Each pass first lays out rows,
 * then paints them all inside a clipped panel.
 */
package neutron.core.portable.features.a2f;

import java.util.ArrayList;
import java.util.List;

import neutron.core.features.bossbar.BossbarText;
import neutron.core.ui.hud.HudLayout;
import neutron.spi.Canvas;
import neutron.spi.Frame;
import neutron.spi.port.BossFeed;

final class Bossbar extends HudFeature {
    private final BossFeed port;

    Bossbar(final BossFeed port) {
        super("Bossbar", BossFeed.class, Plate.STANDARD, HudLayout.Anchor.TOP, 0, 8, 50, 0, 0, 0, false,
                "", "{label}{value}", 13);
        this.port = port;
        define("Hide Bar", false);
        define("Hide Boss Name", false);
        define("Bar Color", 0xFFCD56DA);
        define("Bar Opacity", 100);
    }

    @Override public void enable() { port.setRenderer(this::draw); }
    @Override public void disable() { port.setRenderer(null); }

    private void draw(final Canvas c, final Frame f, final List<BossFeed.Bar> bars) {
        placement.clearMeasurement();
        // Widths are in scaled units: the box setting is capped to the frame's pixel width divided
        // by the scale.
        final float width = Math.min(placement.boxWidth(0f), (float) (f.pixelWidth() / placement.scale()));
        final float height = (float) (f.pixelHeight() / placement.scale());
        final float innerWidth = Math.max(0, width - 2f * padX());
        final float percentage = number("Bar Opacity", 0.0, 100.0, 1.0) / 100f;
        // Truncated to whole pixels so that fill and track widths line up with an int bar width.
        final float fullBarWidth = on("Hide Bar") || percentage <= 0f ? 0 : (int) innerWidth;
        // With both parts hidden, no row could have any content, so the pass ends before
        // measuring.
        if (on("Hide Boss Name") && fullBarWidth == 0) return;
        final List<Row> rows = new ArrayList<>();
        float y = padY();
        for (BossFeed.Bar source : bars) {
            // Rows whose top is already past the frame height are dropped.
            if (y >= height) break;
            // NaN or infinite progress counts as empty; anything else is clamped to 0–1.
            final float health = Float.isFinite(source.progress) ? BossbarText.progress(source.progress) : 0f;
            final String boss_name = BossbarText.visibleName(source.name == null ? "" : source.name);
            final Line name = on("Hide Boss Name") ? new Line(this) : format("", boss_name,
                    boss_name, "percent", Integer.toString(BossbarText.fillWidth(health, 100)), false, false);
            name.fit(c, innerWidth - 2f);
            // A line that measures zero width, whether hidden or empty, takes no height.
            final float nameHeight = name.width(c) == 0f ? 0f : lineHeight(c) + 1f;
            if (nameHeight == 0f && fullBarWidth == 0) continue;
            // Rows after the first are separated by 4px.
            if (!rows.isEmpty()) y += 4f;
            final float barTop = y + nameHeight + (nameHeight > 0f && fullBarWidth > 0 ? 2f : 0f);
            rows.add(new Row(name, y, barTop, health));
            // The next row starts below this row's 5px bar, or right below its name when bars are
            // hidden.
            y = barTop + (fullBarWidth > 0 ? 5 : 0);
        }
        if (rows.isEmpty()) return;
        // The bottom padding is added, but the box never grows taller than the frame.
        final float boxHeight = Math.min(height, y + padY());
        panel(c, f, width, boxHeight, () -> {
            // Clipping to the box hides any part of the last row that runs past the capped height.
            c.pushClip(0, 0, width, boxHeight);
            try {
                final float barX = (width - fullBarWidth) / 2f;
                for (Row row : rows) {
                    row.name.draw(c, (width - row.name.width(c)) / 2f, row.y);
                    // Same rounding as the full path: progress 0.25 on a 120px bar fills 30px.
                    final float fill = BossbarText.fillWidth(row.progress, (int) fullBarWidth);
                    if (fill > 0) {
                        c.rect(barX, row.barY, fill, 5, alpha(color("Bar Color"), percentage));
                    }
                    if (fullBarWidth > fill) {
                        c.rect(barX + fill, row.barY, fullBarWidth - fill, 5,
                                alpha(0x271D31, percentage));
                    }
                }
            } finally { c.popClip(); }
        });
    }

    /**
     * Positions worked out in the layout pass, so the paint pass only draws them.
     */
    private final class Row {
        final HudFeature.Line name;
        final float y, barY;
        final float progress;

        Row(final HudFeature.Line name, final float y, final float barY, final float progress) {
            this.name = name; this.y = y; this.barY = barY; this.progress = progress;
        }
    }
}
