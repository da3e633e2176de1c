/*
 * Draws the portable HUD: a watermark through the inherited top-left placement and a module list
 * through its own top-right placement. The list's rows come from a supplier of name-to-category
 * pairs that is read every frame. The rows are ordered by ArrayListOrder and drawn as stacked
 * plates, and each row slides in from the right through a FrameMotion keyed by module name. Each
 * overlay is drawn only when its placement reports it visible. Colors, padding, fonts and flags
 * come from the inherited setting accessors.
 */
package neutron.core.portable.features.hud;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import neutron.core.features.hud.ArrayListOrder;
import neutron.core.portable.hudedit.HudPlacement;
import neutron.core.portable.ui.FrameMotion;
import neutron.core.portable.ui.UiFont;
import neutron.core.ui.hud.HudLayout;
import neutron.spi.Canvas;
import neutron.spi.Frame;
import neutron.spi.GameAccess;

public final class HudOverlay extends HudModule {
    private static final String BRAND = "Neutron";
    private static final int MARGIN = 10;
    /**
     * The negative x offset mirrors the watermark's margin, but measured inward from the right
     * edge.
     */
    private final HudPlacement array = addPlacement("ArrayList", HudLayout.Anchor.TOP_RIGHT, -MARGIN,
            MARGIN);
    private final HudFormat format = new HudFormat(this, "", "{label}{value}");
    private final FrameMotion slide = new FrameMotion();
    private final String version;
    /**
     * Read once per drawArrayList call; the keys are module names and the values are category
     * labels.
     */
    private final Supplier<Map<String, String>> activeModules;

    public HudOverlay(GameAccess game, String version, Supplier<Map<String, String>> activeModules) {
        super(game, "HUD", "Watermark", HudLayout.Anchor.TOP_LEFT, MARGIN, MARGIN);
        this.version = version;
        this.activeModules = activeModules;
    }

    @Override
    float padY() {
        // Vertical padding is read from a numeric setting rather than from a fixed value.
        return number("Padding Y", 0, 32, 1, 2);
    }

    @Override
    boolean defaultTextShadow() {
        return false;
    }

    @Override
    void draw(Canvas canvas, Frame frame) {
        // Each overlay is gated separately by its own placement's visibility.
        if (placement.visible()) drawWatermark(canvas, frame);
        if (array.visible()) drawArrayList(canvas, frame);
    }

    private void drawWatermark(Canvas canvas, Frame frame) {
        HudFont title = font(canvas, UiFont.BRAND);
        HudFont detail = font(canvas, UiFont.VALUE);
        float x = padX() + 2 + borderInset(), y = padY() + 3 + borderInset();
        // The text x equals the 16-unit atom plus a 6-unit gap.
        float textX = x + 22, width = placement.boxWidth(144);
        // Subtracting x a second time gives right padding equal to the left padding.
        float available = width - textX - x;
        boolean standard = format.usesDefaultTemplate();
        String versionText = detail.ellipsis(version, available);
        // The version is fitted first, so the brand is truncated before the version is.
        String titleText = title.ellipsis(format.label(BRAND), available - detail.width(versionText) - 6);
        HudFormat.Line line = format.row(BRAND + " ", version, "brand", BRAND, "version", version)
                .ellipsis(title, available);
        float textHeight = standard
                ? Math.max(titleText.isEmpty() ? 0 : title.drawHeight, detail.drawHeight)
                : title.drawHeight;
        // The box fits the taller of the 16-unit atom and the text, plus padding above and below.
        float height = Math.max(16, textHeight) + 2f * y;
        placement.draw(canvas, frame, width, height, () -> {
            plate(canvas, width, height);
            drawAtom(canvas, Math.round(x), (float) Math.floor((height - 16) / 2));
            float titleY = (height - title.drawHeight) / 2f;
            if (standard) {
                float versionX = textX;
                // The version shifts right by the title width and the gap only when the title is
                // drawn.
                if (!titleText.isEmpty()) {
                    label(canvas, title, titleText, textX, titleY, color());
                    versionX += title.width(titleText) + 6;
                }
                if (!versionText.isEmpty()) {
                    int color = format.separateValueColor()
                            ? format.valueColor() : HudColors.mix(color(), 0xFF000000, 0.33333334f);
                    label(canvas, detail, versionText, versionX, (height - detail.drawHeight) / 2f, color);
                }
            } else format.draw(canvas, title, line, textX, titleY, color());
        });
    }

    /**
     * The nucleus is 16 * 4/24 ≈ 2.67 units wide and is inset (16 - 2.67) / 2 ≈ 6.67 units. Its
     * corner radius is half its size, so it draws as a circle centered in the orbit image.
     */
    private void drawAtom(Canvas canvas, float x, float y) {
        int accent = accent();
        canvas.image("neutron/ui/atom-orbits.png", x, y, 16, 16, accent);
        float nucleus = 16 * (4f / 24f);
        float p = (16 - nucleus) / 2f;
        canvas.rounded(x + p, y + p, nucleus, nucleus, nucleus / 2f, accent);
    }

    private void drawArrayList(Canvas canvas, Frame frame) {
        slide.update();
        HudFont font = font(canvas, UiFont.SEMIBOLD);
        List<Row> rows = new ArrayList<>();
        // Rows follow the map's iteration order, and the stable sort keeps that order among rows
        // of equal width.
        activeModules.get().forEach((name, category) -> rows.add(new Row(name,
                format.row("", name, "name", name, "category", category), font)));
        if (rows.isEmpty()) return;
        ArrayListOrder.sort(rows, row -> row.width);
        float width = array.boxWidth(144), x = padX() + borderInset();
        // Every row shares this height, which is the font height plus vertical padding and border
        // inset on both sides.
        float height = font.drawHeight + 2f * (padY() + borderInset());
        float r = radius();
        // A white text color means the accent is used instead.
        int start = color() == 0xFFFFFFFF ? accent() : color();
        // With Gradient Text off, start and end are equal, so drawGradient yields a flat color.
        int end = flag("Gradient Text", true) ? HudColors.mix(start, 0xFFFFFFFF, 0.18f) : start;
        array.draw(canvas, frame, width, rows.size() * height, () -> {
            for (int i = 0; i < rows.size(); i++) {
                Row row = rows.get(i);
                if (!slide.has(row.name)) slide.set(row.name, 26f);
                // The local float shadows the field, so the field is reached through this.slide.
                float slide = Math.round(this.slide.approach(row.name, 0, 12f));
                // Inner rows extend one radius above and below, and the clip trims that overhang,
                // so only the outer corners of the stack stay rounded.
                float y = i * height, top = i == 0 ? 0 : r, bottom = i == rows.size() - 1 ? 0 : r;
                canvas.pushClip(slide, y, width - slide, height);
                try {
                    plate(canvas, slide, y - top, width, height + top + bottom, 0);
                    HudFormat.Line line = row.line.ellipsis(font, width - 2f * x);
                    format.drawGradient(canvas, font, line, slide + x, y + (height - font.drawHeight) / 2f,
                            start, end);
                } finally { canvas.popClip(); }
            }
        });
    }

    private static final class Row {
        final String name; final HudFormat.Line line; final int width;
        Row(String name, HudFormat.Line line, HudFont font) {
            this.name = name; this.line = line;
            // Padding is left out of the width; it is the same for every row, so the ordering is
            // unaffected.
            width = (int) Math.ceil(line.width(font));
        }
    }
}
