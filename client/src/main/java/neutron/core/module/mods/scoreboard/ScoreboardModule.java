/*
 * Replaces the sidebar scoreboard with a HUD panel drawn from rows captured just before the HUD
 * draw. captureSidebar stores a snapshot in pendingSidebar, and drawHud consumes it once, so a
 * frame without a fresh capture draws nothing. The title and each row go through the HUD format
 * into a ScoreboardText and are fitted to the panel width, leaving room for the score column when
 * Numbers is on. They are then drawn over a two-color background with an optional border.
 */
package neutron.core.module.mods.scoreboard;

import java.util.ArrayList;
import java.util.List;

import neutron.bridge.Bridge;
import neutron.core.features.scoreboard.ScoreboardText;
import neutron.core.game.GameAccess;
import neutron.core.game.RenderAccess;
import neutron.core.module.Category;
import neutron.core.module.hud.HudElement;
import neutron.core.module.hud.HudFont;
import neutron.core.module.hud.HudFormat;
import neutron.core.module.hud.HudStyle;
import neutron.core.module.settings.BoolSetting;
import neutron.core.module.settings.ColorSetting;
import neutron.core.module.settings.NumberSetting;
import neutron.core.ui.hud.HudLayout;
import neutron.core.ui.render.Renderer;

public final class ScoreboardModule extends HudElement {
    /**
     * Horizontal space kept between a row's name and its right-aligned score.
     */
    private static final float SCORE_GAP = 12;
    private static final int SCORE_RED = 0xffff5555;
    private final HudFormat format = new HudFormat(this, style, "", "{label}{value}",
            "{label} {value} {title} {name} {points}. Numbers adds a right-aligned score column.");
    private final NumberSetting radius = register(new NumberSetting("Corner Radius", 0, 32, 1, 0));
    private final BoolSetting numbers = register(new BoolSetting("Numbers", false));
    private final BoolSetting hide = register(new BoolSetting("Hide Scoreboard", false));
    private final ColorSetting backgroundColor = register(new ColorSetting("Background Color", 0));
    private final NumberSetting backgroundOpacity = opacitySetting("Background Opacity", 31.5);
    private final ColorSetting headerColor = register(new ColorSetting("Header Color", 0));
    private final NumberSetting headerOpacity = opacitySetting("Header Opacity", 31.5);
    private final BoolSetting border = register(new BoolSetting("Border", false));
    private final ColorSetting borderColor = register(new ColorSetting("Border Color", 0));
    private final NumberSetting borderOpacity = opacitySetting("Border Opacity", 62.5);
    private final NumberSetting borderThickness = register(new NumberSetting("Border Thickness", 1, 3, 1, 1));
    private final RenderAccess.Scoreboard access;
    /**
     * Set by captureSidebar and cleared by drawHud and onDisable, so each capture is drawn at most
     * once.
     */
    private Sidebar pendingSidebar;

    public ScoreboardModule(GameAccess game, RenderAccess.Scoreboard access) {
        super(game, "Scoreboard", "Customizes the sidebar scoreboard.", Category.HUD,
                100, 35, HudLayout.Anchor.RIGHT, -8, 0, -1, HudStyle.Panel.CUSTOM, 8, 5, false, true);
        this.access = access;
    }

    /** Captures the sidebar for the next HUD draw; true when the sidebar is hidden or replaced. */
    public boolean captureSidebar(Object objective) {
        // Cleared first so that a hidden or empty sidebar leaves no stale snapshot for the next
        // draw.
        pendingSidebar = null;
        if (!hide.isOn()) {
            Object board = access.board(objective);
            List<Sidebar.Row> rows = Sidebar.visibleRows(access.sortedScores(board, objective), access::name,
                    (score, name) -> new Sidebar.Row(access.formattedName(board, name), access.points(score)));
            if (!rows.isEmpty()) pendingSidebar = new Sidebar(access.title(objective), rows);
        }
        // True when the panel takes over, either because it is hidden or because a non-empty
        // sidebar was captured; false when nothing was captured while visible.
        return hide.isOn() || pendingSidebar != null;
    }

    protected void onDisable() { pendingSidebar = null; }

    @Override
    protected void drawHud(Renderer r, int editWidth, int editHeight, float partialTicks) {
        Sidebar sidebar = pendingSidebar;
        // Taken and cleared before any check, so a second draw without a new capture returns
        // early.
        pendingSidebar = null;
        if (sidebar == null || hide.isOn()) return;
        HudFont font = style.font(r, r.caption);
        String titleText = Bridge.nickHiderText(sidebar.title);
        ScoreboardText title = formatted(titleText, titleText, "");
        List<ScoreboardText> names = new ArrayList<>(sidebar.rows.size());
        boolean showNumbers = numbers.isOn();
        float boxWidth = this.boxWidth.getFloat();
        float maxWidth = boxWidth - style.padX() * 2;
        title.fit(font::width, maxWidth);
        for (Sidebar.Row row : sidebar.rows) {
            ScoreboardText name = formatted(titleText, Bridge.nickHiderText(row.name), row.points);
            names.add(name);
            float nameWidth = maxWidth;
            // With Numbers on, the name loses the score's width plus SCORE_GAP. Example: boxWidth
            // 100 and padX 8 give maxWidth 84, and points "15" measuring 12 leave 84 - 24 = 60 for
            // the name.
            if (showNumbers) nameWidth -= SCORE_GAP + font.width(row.points);
            name.fit(font::width, nameWidth);
        }

        float spacing = font.drawHeight + 2;
        float headerHeight = font.drawHeight + style.padY() * 2;
        // One header band, one spacing per row and a bottom pad. Example: drawHeight 9 and padY 5
        // give spacing 11 and header 19, so 15 rows make 19 + 165 + 5 = 189.
        float boxHeight = headerHeight + names.size() * spacing + style.padY();

        placement.begin(editWidth, editHeight, boxWidth, boxHeight);
        // placement.end runs in finally, so a failure while drawing still closes the placement
        // begun above.
        try {
            // The Background toggle has no field here; it is looked up by name and cast to
            // BoolSetting.
            if (((BoolSetting) getSetting("Background")).isOn()) drawBackground(r, boxWidth, boxHeight, headerHeight);
            if (border.isOn()) drawBorder(r, boxWidth, boxHeight);

            // The title is centered by halving the space left after its fitted width.
            drawText(r, font, title, (boxWidth - title.width(font::width)) / 2, style.padY());
            float y = headerHeight;
            for (int i = 0; i < names.size(); i++) {
                drawText(r, font, names.get(i), style.padX(), y);
                if (showNumbers) {
                    // Scores are cut only to maxWidth and right-aligned against the inner padding.
                    // They use the format's value color when it is set apart, otherwise SCORE_RED.
                    String points = font.ellipsis(sidebar.rows.get(i).points, maxWidth);
                    int scoreColor = format.separateValueColor() ? format.valueColor() : SCORE_RED;
                    label(r, font, points, boxWidth - style.padX() - font.width(points), y, scoreColor);
                }
                y += spacing;
            }
        } finally { placement.end(); }
    }

    private ScoreboardText formatted(String title, String name, String points) {
        HudFormat.Line line = format.row("", name, new String[] {"title", title, "name", name, "points", points});
        // Each part's color comes from the format for index i; ScoreboardText then honors color
        // codes only in even parts.
        return new ScoreboardText(line.parts(), i -> format.partColor(i, color()));
    }

    /** Draws header and body as one rounded panel, split into two colors by clipping. */
    private void drawBackground(Renderer r, float w, float h, float headerHeight) {
        int header = argb(headerColor, headerOpacity);
        int background = argb(backgroundColor, backgroundOpacity);
        float roundness = radius.getFloat();
        if (roundness == 0) {
            r.rect(0, 0, w, headerHeight, header);
            r.rect(0, headerHeight, w, h - headerHeight, background);
        } else {
            // The same full-height rounded panel is drawn twice, clipped first to the header band
            // and then to the body, so only the outer corners are rounded. The clips reach one
            // unit past the outer edges, so only the seam at headerHeight is cut.
            r.pushScissor(-1, -1, w + 2, headerHeight + 1);
            try { r.rounded(0, 0, w, h, roundness, header); }
            finally { r.popScissor(); }
            r.pushScissor(-1, headerHeight, w + 2, h - headerHeight + 1);
            try { r.rounded(0, 0, w, h, roundness, background); }
            finally { r.popScissor(); }
        }
    }

    private void drawText(Renderer r, HudFont font, ScoreboardText text, float x, float y) {
        for (ScoreboardText.Span span : text.spans) {
            label(r, font, span.text, x, y, span.color);
            x += font.width(span.text);
        }
    }

    private void drawBorder(Renderer r, float w, float h) {
        HudStyle.insetPlate(r, 0, w, h, radius.getFloat(), borderThickness.getFloat(), 0, argb(borderColor, borderOpacity));
    }

    private NumberSetting opacitySetting(String name, double value) {
        return register(new NumberSetting(name, 0, 100, 0.5, value));
    }

    private static int argb(ColorSetting color, NumberSetting opacity) {
        // The opacity percentage becomes the top byte, and the color's own alpha is dropped.
        // Example: 31.5 gives round(80.325) = 80, and 62.5 gives 159.
        return Math.round(255 * opacity.getFloat() / 100) << 24 | color.get() & 0xffffff;
    }

}
