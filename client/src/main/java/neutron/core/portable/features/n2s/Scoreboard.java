/*
 * Takes over the sidebar while enabled: enable registers capture with SidebarAccess, which filters
 * a snapshot down to at most 15 visible rows and stores them with the title. The next draw takes
 * those rows once and formats the title, names and optional scores into ScoreboardText. It fits
 * them to the panel width and draws header, body, border and text inside placement.draw. Settings
 * are named values defined in the constructor and read back by name.
 */
package neutron.core.portable.features.n2s;

import java.util.ArrayList;
import java.util.List;

import neutron.core.features.scoreboard.ScoreboardText;
import neutron.core.portable.ui.UiFont;
import neutron.core.ui.hud.HudLayout;
import neutron.spi.Canvas;
import neutron.spi.Frame;
import neutron.spi.port.SidebarAccess;

/** Sidebar panel drawn from a captured snapshot in place of the vanilla scoreboard. */
final class Scoreboard extends Panel {
    private final SidebarAccess access;

    private static final float SCORE_GAP = 12;

    private static final int SCORE_RED = 0xffff5555;

    private String title;

    /**
     * Filled by capture and emptied by draw and disable, so each snapshot is drawn at most once.
     */
    private List<SidebarAccess.Row> pendingRows;

    Scoreboard(SidebarAccess access) {
        super("Scoreboard", SidebarAccess.class, Plate.SIDEBAR,
                HudLayout.Anchor.RIGHT, -8, 0, 100, 35, 8, 5, -1, "{label}{value}");
        this.access = access;
        define("Corner Radius", 0);
        define("Numbers", false);
        define("Hide Scoreboard", false);
        define("Background Color", 0xff000000);
        define("Header Color", 0xff000000);
        define("Border", false);
        define("Border Color", 0xff000000);
        define("Border Thickness", 1);
        define("Header Opacity", 31.5);
        define("Background Opacity", 31.5);
        define("Border Opacity", 62.5);
        define("Text Shadow", false);
    }

    /* Registers the capture hook that takes over the sidebar while enabled. */
    public void enable() {
        access.replacement(this::capture);
    }

    public void disable() {
        // Passing null removes the hook, and the pending rows and title are cleared so that
        // re-enabling cannot draw an old snapshot.
        access.replacement(null);
        pendingRows = null;
        title = null;
    }

    boolean capture(SidebarAccess.Snapshot snapshot) {
        pendingRows = null;
        // When hidden, the panel takes over without capturing, so nothing is drawn; a null
        // snapshot leaves the sidebar alone.
        if (on("Hide Scoreboard")) return true;
        if (snapshot == null) return false;
        List<SidebarAccess.Row> rows = new ArrayList<>(15);
        for (SidebarAccess.Row row : snapshot.rows()) {
            if (!row.hidden()) rows.add(row);
            // Hidden rows are skipped, and the list stops at 15 visible rows.
            if (rows.size() == 15) break;
        }
        // With no visible rows, false is returned and title keeps its previous value.
        if (rows.isEmpty()) return false;
        title = snapshot.title();
        pendingRows = rows;
        return true;
    }

    void draw(Canvas r, Frame frame) {
        String titleText = title;
        List<SidebarAccess.Row> rows = pendingRows;
        // Rows are taken and cleared before any check, so a draw without a new capture returns
        // early.
        pendingRows = null;
        if (rows == null || on("Hide Scoreboard")) return;
        HudFont font = font(r, UiFont.CAPTION);
        // The local ScoreboardText hides the title field; titleText holds the captured string.
        ScoreboardText title = formatted(titleText, titleText, "");
        List<ScoreboardText> names = new ArrayList<>(rows.size());
        boolean numbers = on("Numbers");
        List<ScoreboardText> points = new ArrayList<>(rows.size());
        int pointColor = format.separateValueColor() ? format.valueColor() : SCORE_RED;
        float boxWidth = placement.boxWidth(0);
        float maxWidth = boxWidth - padX() * 2;
        title.fit(font::width, maxWidth);
        for (SidebarAccess.Row row : rows) {
            ScoreboardText name = formatted(titleText, row.name(), row.points());
            names.add(name);
            float nameWidth = maxWidth;
            if (numbers) {
                // Each score becomes its own ScoreboardText with pointColor as the default, so its
                // color codes are honored. It is fitted to maxWidth before the name width is
                // reduced by its fitted width.
                ScoreboardText value = new ScoreboardText(row.points(), pointColor);
                value.fit(font::width, maxWidth);
                points.add(value);
                // Example: maxWidth 84 and a fitted score 12 wide leave 84 - 24 = 60 for the name.
                nameWidth -= SCORE_GAP + value.width(font::width);
            }
            name.fit(font::width, nameWidth);
        }

        float spacing = font.drawHeight + 2;
        float headerHeight = font.drawHeight + padY() * 2;
        float boxHeight = headerHeight + names.size() * spacing + padY();
        float w = boxWidth;
        float h = boxHeight;
        placement.draw(r, frame, w, h, () -> {
            if (on("Background")) drawBackground(r, w, h, headerHeight);
            if (on("Border")) drawBorder(r, w, h);
            // The title is centered in the box, and each score is right-aligned against the inner
            // padding.
            drawText(r, font, title, (w - title.width(font::width)) / 2, padY());
            float y = headerHeight;
            for (int i = 0; i < names.size(); i++) {
                drawText(r, font, names.get(i), padX(), y);
                if (numbers) {
                    ScoreboardText value = points.get(i);
                    drawText(r, font, value, w - padX() - value.width(font::width), y);
                }
                y += spacing;
            }
        });
    }

    private ScoreboardText formatted(String title, String name, String points) {
        HudFormat.Line line = format.row("", name, new String[] {
                "title", title, "name", name, "points", points
        });
        return new ScoreboardText(line.parts(), i -> format.partColor(i, color()));
    }

    /** Draws header and body as one rounded panel, split into two colors by clipping. */
    private void drawBackground(Canvas r, float w, float h, float headerHeight) {
        int header = argb("Header");
        int background = argb("Background");
        float roundness = number("Corner Radius", 0, 32, 1);
        // A radius of 0 draws two plain rectangles. Otherwise one rounded panel is drawn twice,
        // clipped to the header band and then to the body, with clips one unit past the outer
        // edges.
        if (roundness == 0) {
            r.rect(0, 0, w, headerHeight, header);
            r.rect(0, headerHeight, w, h - headerHeight, background);
        } else {
            r.pushClip(-1, -1, w + 2, headerHeight + 1);
            try { r.rounded(0, 0, w, h, roundness, header); } finally { r.popClip(); }
            r.pushClip(-1, headerHeight, w + 2, h - headerHeight + 1);
            try { r.rounded(0, 0, w, h, roundness, background); } finally { r.popClip(); }
        }
    }

    private void drawText(Canvas r, HudFont font, ScoreboardText text, float x, float y) {
        for (ScoreboardText.Span span : text.spans) {
            label(r, font, span.text, x, y, span.color);
            // Each span starts where the previous span's measured width ends.
            x += font.width(span.text);
        }
    }

    private void drawBorder(Canvas r, float w, float h) {
        r.ring(0, 0, w, h, number("Corner Radius", 0, 32, 1),
                number("Border Thickness", 1, 3, 1), argb("Border"));
    }

    private int argb(String region) {
        // Reads "<region> Color" and "<region> Opacity" and passes the opacity as a fraction, so
        // 31.5 becomes 0.315.
        return alpha(color(region + " Color"), number(region + " Opacity", 0, 100, 0.5) / 100);
    }
}
