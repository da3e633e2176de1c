/*
 * Draws two independently placed overlays each frame: a branded watermark plate and a
 * right-anchored list of enabled modules. Both read their colors and padding from the shared
 * HudStyle and their text from the HudFormat templates. Each overlay is wrapped in its placement's
 * begin/end pair. The list rebuilds its rows from ModuleManager on every frame, orders them
 * through ArrayListOrder, and slides newly seen rows in from the right. The slide state is kept in
 * an AnimState that persists across frames. watermarkHeight and arrayHeight report fixed-size
 * estimates that other code can query without drawing.
 */
package neutron.core.module.demo;

import java.util.ArrayList;
import java.util.List;

import neutron.core.features.hud.ArrayListOrder;
import neutron.core.game.GameAccess;
import neutron.core.module.Category;
import neutron.core.module.Module;
import neutron.core.module.ModuleManager;
import neutron.core.module.hud.HudFont;
import neutron.core.module.hud.HudFormat;
import neutron.core.module.hud.HudOverlayModule;
import neutron.core.module.hud.HudPlacement;
import neutron.core.module.hud.HudStyle;
import neutron.core.module.settings.BoolSetting;
import neutron.core.ui.anim.AnimState;
import neutron.core.ui.hud.HudLayout;
import neutron.core.ui.theme.Theme;

/**
 * The display overlay: a Neutron watermark in the top-left and an ArrayList of enabled modules in
 * the top-right, each with its own placement.
 */
public final class HudModule extends HudOverlayModule {
    /** Fixed heights reported for the watermark and for each ArrayList row. */
    static final int WATERMARK_HEIGHT = 31;
    /**
     * arrayHeight multiplies this by the enabled-module count, so four enabled modules report 4 *
     * 23 = 92.
     */
    static final int ARRAY_ROW_HEIGHT = 23;
    /**
     * Horizontal offset a row starts at the first time its key is seen; drawRow eases it toward 0.
     */
    private static final float ARRAY_SLIDE = 26f;

    private final BoolSetting watermark = register(new BoolSetting("Watermark", true));
    private final BoolSetting arrayList = register(new BoolSetting("ArrayList", true));
    private final BoolSetting gradient = register(new BoolSetting("Gradient Text", true));

    /** One placement per overlay, tied to its toggle. */
    private final HudPlacement watermarkPlacement =
            addPlacement("Watermark", HudLayout.Anchor.TOP_LEFT, 10, 10, watermark);
    /**
     * The negative x offset keeps the list 10 units inward from the right edge, and the placement
     * is tied to the ArrayList toggle.
     */
    private final HudPlacement arrayPlacement =
            addPlacement("ArrayList", HudLayout.Anchor.TOP_RIGHT, -10, 10, arrayList);

    /** Chrome shared by every line. */
    private final HudStyle style = new HudStyle(this, -1, HudStyle.Panel.STANDARD, 8, 2, false);

    /** The line templates and their legend. */
    private final HudFormat format = new HudFormat(this, style,
            "", "{label}{value}",
            "Watermark: {label} = brand, {value} = version, {brand}, {version}. "
            + "ArrayList: {label} = prefix, {value} or {name} = module, {category}.");
    /**
     * Keyed per row and kept across frames, so rows that were already visible do not slide in
     * again.
     */
    private final AnimState slide = new AnimState();
    private final ModuleManager modules;

    /**
     * The theme's accent setting is registered alongside this module's own settings.
     */
    public HudModule(GameAccess game, ModuleManager modules, neutron.core.ui.theme.Theme theme) {
        super(game, "HUD", "Watermark and module ArrayList overlay.", Category.RENDER);
        this.modules = modules;
        register(theme.accentSetting());
    }

    @Override
    protected void drawHud(neutron.core.ui.render.Renderer r, int width, int height, float partialTicks) {
        if (watermark.isOn()) drawWatermark(r, width, height);
        if (arrayList.isOn()) drawArrayList(r, width, height);
    }

    /** Current height of the visible watermark, or 0 when it is hidden. */
    int watermarkHeight() {
        // Returns 0 when either the module is disabled or the Watermark toggle is off.
        return isEnabled() && watermark.isOn() ? WATERMARK_HEIGHT : 0;
    }

    /** Total height of the ArrayList, based on the enabled modules, or 0 when it is hidden. */
    int arrayHeight() {
        // The count comes from the live enabled list, so this value changes as modules are
        // toggled.
        return isEnabled() && arrayList.isOn() ? modules.enabledModules().size() * ARRAY_ROW_HEIGHT : 0;
    }

    /** The in-game watermark: a small atom mark, the brand, and a separately-tinted version. */
    private void drawWatermark(neutron.core.ui.render.Renderer r, int screenWidth, int screenHeight) {
        final String brand = "Neutron";
        final String version = "1.8.9";
        HudFont title = style.font(r, r.brand);
        HudFont detail = style.font(r, r.value);
        HudFormat.Line line = format.row(brand + " ", version,
                "brand", brand, "version", version);
        boolean standardLayout = format.usesDefaultTemplate();
        String titleText = format.label(brand);

        // The extra 2 and 3 units pad the mark and text inside the border inset on top of the
        // style padding.
        float padX = style.padX() + 2 + style.borderInset();
        float padY = style.padY() + 3 + style.borderInset();
        float mark = 16;
        float gap = 6;
        // Text begins after the 16-unit mark plus 6 units of spacing.
        float textX = padX + mark + 6;
        float width = boxWidth.getFloat();
        // The right padding mirrors padX, so the space left for text is the box width minus
        // padding on both sides.
        float textRight = width - padX;
        /*
         * The default watermark keeps the brand and its version separately tinted. Custom
         * templates are drawn as one formatted line.
         */
        float available = textRight - textX;
        // The version is fitted first and the brand gets what remains; with 100 units available
        // and a 30-unit version, the brand may use 100 - 30 - 6 = 64.
        String detailText = detail.ellipsis(version, available);
        String titleFitted = title.ellipsis(titleText, available - detail.width(detailText) - gap);
        // When the brand ellipsizes to nothing, the version starts at textX with no gap.
        float detailX = standardLayout
                ? textX + (titleFitted.isEmpty() ? 0 : title.width(titleFitted) + gap)
                : textX;
        line = line.ellipsis(title, available);

        /* The box is the taller of the mark and the text, inset by the padding on both sides. */
        float textHeight = standardLayout
                ? Math.max(titleFitted.isEmpty() ? 0 : title.drawHeight, detail.drawHeight)
                : title.drawHeight;
        // The box height follows the taller of mark and text; with padY 5 and 10-unit text this
        // gives max(16, 10) + 10 = 26.
        float height = Math.max(mark, textHeight) + 2 * padY;
        // begin and end are paired in try/finally, so the placement is always closed even if
        // drawing throws.
        watermarkPlacement.begin(screenWidth, screenHeight, width, height);
        try {
            style.plate(r, 0, 0, width, height, 1);

            // Vertically centered, with the y position floored to a whole unit.
            r.atom(padX, (float) Math.floor((height - mark) / 2f), 16, r.theme.accent());
            int clr = style.color.get();
            float titleY = (height - title.drawHeight) / 2f;
            if (standardLayout) {
                style.label(r, title, titleFitted, textX, titleY, clr, 1);
                // Without a separate value color, the version uses the text color blended toward
                // opaque black.
                int valueColor = format.separateValueColor()
                        ? format.valueColor()
                        : Theme.mix(clr, 0xFF000000, 0.33333334f);
                style.label(r, detail, detailText, detailX,
                        (height - detail.drawHeight) / 2f, valueColor, 1);
            } else {
                format.draw(r, title, line, textX, titleY, clr);
            }
        } finally {
            watermarkPlacement.end();
        }
    }

    /**
     * Active modules stack from top-right inward. Entries follow live enabled-state changes through
     * {@link ModuleManager} and re-sort by measured text width on each frame.
     */
    private void drawArrayList(neutron.core.ui.render.Renderer r, int width, int height) {
        // Advances the animations once per frame, before any approach call reads them.
        slide.update();
        HudFont font = style.font(r, r.semibold);
        float padX = style.padX() + style.borderInset();
        // Row height is the font height plus the vertical padding and border inset on both sides.
        float rowHeight = font.drawHeight + 2 * (style.padY() + style.borderInset());

        List<Row> rows = new ArrayList<>();
        for (Module module : modules.enabledModules()) {
            String name = module.getName();
            HudFormat.Line line = format.row("", name, "name", name,
                    "category", module.getCategory().display());
            // Width is rounded up to an int, and it is used only to order the rows; every row is
            // drawn out to the same right edge.
            rows.add(new Row(name, line, (int) Math.ceil(line.width(font) + 2 * padX)));
        }
        // Returning before begin means no placement pass runs when no module is enabled.
        if (rows.isEmpty()) return;
        ArrayListOrder.sort(rows, row -> row.width);

        int right = boxWidth.get().intValue();
        arrayPlacement.begin(width, height, right, rows.size() * rowHeight);
        try {
            for (int i = 0; i < rows.size(); i++) {
                drawRow(r, font, rows.get(i), right, i, rows.size(), rowHeight, padX);
            }
        } finally {
            arrayPlacement.end();
        }
    }

    private void drawRow(neutron.core.ui.render.Renderer r, HudFont font, Row row,
                          int right, int index, int count, float rowHeight, float padX) {
        /* Each row slides in from the right, keyed by its module name. */
        String key = "array:" + row.name;
        if (!slide.has(key)) slide.set(key, ARRAY_SLIDE);
        // A new row starts 26 units to the right and approaches 0 at rate 12; the value is rounded
        // to whole units.
        int x = Math.round(slide.approach(key, 0, 12f));
        // Text is ellipsized to the shared box width minus padding on both sides, not to the row's
        // own width.
        HudFormat.Line fitted = row.line.ellipsis(font, right - 2 * padX);

        float y = index * rowHeight;
        float radius = style.radius();
        // Inner rows draw their plate one radius taller above and below, and the scissor then cuts
        // that overhang. As a result, only the list's first top corners and last bottom corners
        // show as rounded.
        float top = index == 0 ? 0 : radius, bottom = index == count - 1 ? 0 : radius;
        // The style color defaults to -1 (opaque white), which here means the theme accent is used
        // instead.
        int accent = style.color.get() == 0xFFFFFFFF ? r.theme.accent() : style.color.get();

        // The clip starts at the slid x, so the part of a row still offset to the right is hidden.
        r.pushScissor(x, y, right - x, rowHeight);
        try {
            style.plate(r, x, y - top, right, rowHeight + top + bottom, 1);
            float ty = y + (rowHeight - font.drawHeight) / 2f;
            // The gradient runs from the accent toward a lighter mix of it with white.
            int gradientEnd = Theme.mix(accent, 0xFFFFFFFF, 0.18f);
            if (gradient.isOn()) {
                format.drawGradient(r, font, fitted, x + padX, ty, accent, gradientEnd);
            } else {
                format.draw(r, font, fitted, x + padX, ty, accent);
            }
        } finally {
            r.popScissor();
        }
    }

    /**
     * The name serves as the slide key, the line holds the formatted text, and the width is used
     * only for sorting.
     */
    private static final class Row {
        final String name;
        final HudFormat.Line line;
        final int width;

        Row(String name, HudFormat.Line line, int width) {
            this.name = name;
            this.line = line;
            this.width = width;
        }
    }
}
