/*
 * Base of the HUD modules that draw one box: a single placement (built from the anchor and offsets
 * the module passes), a HudStyle, and the layouts most of them share: one value in a box
 * (drawSingleValue) and rows of values (drawValues). Older versions stored such a box as a
 * position in percent of the free screen space ("X" and "Y", 0-100); loadLegacyLayout migrates
 * that to an anchored placement at the same spot, anchored to the screen third it lies in. The
 * legacy percentages passed to the constructor stand in for a saved coordinate that is missing.
 */
package neutron.core.module.hud;

import java.util.LinkedHashMap;
import java.util.Map;

import neutron.core.game.GameAccess;
import neutron.core.module.Category;
import neutron.core.ui.hud.HudLayout;
import neutron.core.ui.render.FontRenderer;
import neutron.core.ui.render.Renderer;
import neutron.core.ui.theme.Theme;

/** A HUD module with one placed box. */
public abstract class HudElement extends HudOverlayModule {
    /** The saved keys of the legacy percent layout. */
    static final String LEGACY_X = "X", LEGACY_Y = "Y";
    /** Space between rows of text. */
    static final float ROW_GAP = 2f;
    private static final int FRESH = 0xFF55FF55, WORN = 0xFFFFFF55, BROKEN = 0xFFFF5555;

    protected final HudPlacement placement;
    protected final HudStyle style;
    private final float legacyX, legacyY;

    protected HudElement(GameAccess game, String name, String description, Category category,
            float legacyXPercent, float legacyYPercent, HudLayout.Anchor anchor, float offsetX, float offsetY,
            int color) {
        this(game, name, description, category, legacyXPercent, legacyYPercent, anchor, offsetX, offsetY, color,
                HudStyle.Panel.STANDARD, 8, 4);
    }

    protected HudElement(GameAccess game, String name, String description, Category category,
            float legacyXPercent, float legacyYPercent, HudLayout.Anchor anchor, float offsetX, float offsetY,
            int color, HudStyle.Panel panel, int padX, int padY) {
        this(game, name, description, category, legacyXPercent, legacyYPercent, anchor, offsetX, offsetY, color,
                panel, padX, padY, true, true);
    }

    /** textShadow and background are the defaults of the Text Shadow and Background settings. */
    protected HudElement(GameAccess game, String name, String description, Category category,
            float legacyXPercent, float legacyYPercent, HudLayout.Anchor anchor, float offsetX, float offsetY,
            int color, HudStyle.Panel panel, int padX, int padY, boolean textShadow, boolean background) {
        super(game, name, description, category);
        this.legacyX = legacyXPercent;
        this.legacyY = legacyYPercent;
        this.placement = addPlacement(null, anchor, offsetX, offsetY, null);
        this.style = new HudStyle(this, color, panel, padX, padY, textShadow, background);
    }

    /** The text colour as ARGB. */
    public int color() {
        return style.textColor();
    }

    /** The text colour at half opacity, for missing or unknown values. */
    public int dimColor() {
        return Theme.fade(color(), 0.5f);
    }

    /** Green for a new item through yellow at half worn to red when worn out (wornFraction 0 to 1). */
    public int damageColor(float wornFraction) {
        float worn = Math.max(0f, Math.min(1f, wornFraction));
        return worn < 0.5f ? Theme.mix(FRESH, WORN, worn * 2f) : Theme.mix(WORN, BROKEN, (worn - 0.5f) * 2f);
    }

    /** The box background at the element's origin. */
    protected void plate(Renderer renderer, float width, float height) {
        style.plate(renderer, 0f, 0f, width, height, 1f);
    }

    protected void label(Renderer renderer, HudFont font, String text, float x, float y, int color) {
        style.label(renderer, font, text, x, y, color, 1f);
    }

    /** Height of rows lines of text with ROW_GAP between them; 0 for no rows. */
    protected float lineHeight(HudFont font, int rows) {
        return rows <= 0 ? 0f : rows * font.drawHeight + (rows - 1) * ROW_GAP;
    }

    /**
     * One line in a box width wide: the line is shortened to fit inside the padding and border,
     * placed by the style's alignment (left by default) and the box sized to one line of the
     * value font.
     */
    protected void drawSingleValue(Renderer renderer, int screenWidth, int screenHeight, float width,
            HudFormat format, int color, HudFormat.Line line) {
        HudFont font = style.font(renderer, renderer.value);
        float insetX = style.padX() + style.borderInset();
        float insetY = style.padY() + style.borderInset();
        float height = font.drawHeight + 2f * insetY;
        if (width <= 0f) return;
        HudFormat.Line shown = line.ellipsis(font, width - 2f * insetX);
        placement.begin(screenWidth, screenHeight, width, height);
        try {
            plate(renderer, width, height);
            float x = style.textX(0f, width, shown.width(font), insetX);
            float y = style.textY(0f, height, font.drawHeight, insetY);
            format.draw(renderer, font, shown, x, y, color);
        } finally {
            placement.end();
        }
    }

    /** Rows of lines in one colour; see the per-row colour form. */
    protected void drawValues(Renderer renderer, int screenWidth, int screenHeight, FontRenderer tier,
            HudFormat format, int color, HudFormat.Line... lines) {
        int[] colors = new int[lines.length];
        java.util.Arrays.fill(colors, color);
        drawValues(renderer, screenWidth, screenHeight, tier, format, colors, lines);
    }

    /**
     * Rows of lines, each in its colour, stacked in a box Background Width wide. Nothing is drawn
     * without rows. Rows are shortened to the inner width and aligned by the style.
     */
    protected void drawValues(Renderer renderer, int screenWidth, int screenHeight, FontRenderer tier,
            HudFormat format, int[] colors, HudFormat.Line[] lines) {
        if (lines.length == 0) return;
        HudFont font = style.font(renderer, tier);
        float width = boxWidth.getFloat();
        float insetX = style.padX() + style.borderInset();
        float insetY = style.padY() + style.borderInset();
        float textHeight = lineHeight(font, lines.length);
        float height = textHeight + 2f * insetY;
        placement.begin(screenWidth, screenHeight, width, height);
        try {
            plate(renderer, width, height);
            float top = style.textY(0f, height, textHeight, insetY);
            for (int i = 0; i < lines.length; i++) {
                HudFormat.Line shown = lines[i].ellipsis(font, width - 2f * insetX);
                float x = style.textX(0f, width, shown.width(font), insetX);
                format.draw(renderer, font, shown, x, top + i * (font.drawHeight + ROW_GAP), colors[i]);
            }
        } finally {
            placement.end();
        }
    }

    /**
     * Migrates a saved legacy percent position (keys X and Y) to the placement, unless the saved
     * settings already hold the placement's own layout.
     */
    @Override
    public void loadLegacyLayout(Map<String, Object> settings) {
        super.loadLegacyLayout(settings);
        Map<String, Object> legacy = new LinkedHashMap<>();
        for (String key : new String[] {LEGACY_X, LEGACY_Y}) {
            if (settings.get(key) instanceof Number) legacy.put(key, settings.get(key));
        }
        placement.migrate(settings, legacy, percentLayout(legacy));
    }

    /**
     * The legacy percent layout: x% and y% of the free space (screen minus element), clamped to
     * 0-100, anchored to the screen third holding the element's centre. A missing coordinate takes
     * the module's legacy default.
     */
    HudPlacement.LegacyLayout percentLayout(Map<String, Object> legacy) {
        float px = percent(legacy.get(LEGACY_X), legacyX);
        float py = percent(legacy.get(LEGACY_Y), legacyY);
        return new HudPlacement.LegacyLayout() {
            @Override
            public HudLayout.Bounds bounds(int screenWidth, int screenHeight, float width, float height) {
                return new HudLayout.Bounds(px / 100f * (screenWidth - width), py / 100f * (screenHeight - height),
                        width, height).onScreen(screenWidth, screenHeight);
            }

            @Override
            public HudLayout.Anchor anchor(HudLayout.Bounds bounds, int screenWidth, int screenHeight) {
                return HudLayout.Anchor.nearest(bounds, screenWidth, screenHeight);
            }
        };
    }

    private static float percent(Object saved, float fallback) {
        float value = saved instanceof Number ? ((Number) saved).floatValue() : fallback;
        return Float.isFinite(value) ? Math.max(0f, Math.min(100f, value)) : fallback;
    }
}
