/*
 * The Video settings page: a row of group tabs under the title, then one row per module of the
 * current group with its icon, name, description and an on/off switch (or why it cannot run).
 * The caller draws tabs, plates and switches and registers the clicks through Controls.
 */
package neutron.core.portable.menu;

import java.util.List;
import java.util.Map;
import java.util.function.Function;

import neutron.core.portable.ui.PixelRect;
import neutron.core.portable.ui.UiFont;
import neutron.core.portable.ui.UiFrame;
import neutron.core.portable.ui.UiTheme;

/** Tabs and module rows of the Video page. */
public final class VideoPage {
    static final float TAB_H = 30f;
    static final float TAB_GAP = 8f;
    static final float ROW_H = 56f;
    static final float ROW_GAP = 8f;
    private static final UiFont GLYPH = new UiFont("icons", 21f);

    private VideoPage() {}

    /** What the page asks of its caller. */
    public interface Controls<G, M> {
        /** Draws a tab and registers its click. */
        void tab(G group, PixelRect bounds, boolean active);

        /** Draws a row's background. */
        void plate(M module, PixelRect bounds, boolean hovered);

        /** Why the module cannot run here, or null. */
        String unavailable(M module);

        String name(M module);

        String description(M module);

        /** The icon glyph in the icon font, or null. */
        String icon(M module);

        /** Draws the row's switch. */
        void toggle(M module, PixelRect bounds);

        /** Registers the clicks of a row: its switch (empty for unavailable modules) and the whole row. */
        void actions(M module, PixelRect switchHit, PixelRect row);
    }

    /** The body's width: the window minus margins, at most 600 in the classic layout. */
    static float bodyWidth(float windowWidth, boolean classic) {
        return classic ? Math.min(600f, windowWidth - 40f) : windowWidth - 40f;
    }

    /**
     * Draws the tabs, wrapping onto more lines when they do not fit, under the window's title bar
     * and returns the body below them down to bodyBottom.
     */
    public static <G, M> PixelRect tabs(UiFrame frame, PixelRect window, float bodyBottom, boolean classic,
                                        Map<G, List<M>> groups, Function<G, String> label, G current,
                                        Controls<G, M> controls) {
        float width = bodyWidth(window.width, classic);
        float left = window.x + (window.width - width) / 2f;
        float x = left;
        float y = window.y + 64f;
        for (G group : groups.keySet()) {
            String text = label.apply(group);
            float w = frame.canvas.textWidth(UiFont.LABEL.face, UiFont.LABEL.size, text) + 28f;
            if (x > left && x + w > left + width) {
                x = left;
                y += TAB_H + TAB_GAP;
            }
            controls.tab(group, new PixelRect(x, y, Math.min(w, width), TAB_H), group.equals(current));
            x += w + TAB_GAP;
        }
        float top = y + TAB_H + 12f;
        return new PixelRect(left, top, width, Math.max(0f, bodyBottom - top));
    }

    /** Height of n rows. */
    public static float contentHeight(int rows) {
        return rows <= 0 ? 0f : rows * (ROW_H + ROW_GAP) - ROW_GAP;
    }

    /**
     * Draws the rows in body scrolled by scroll, clipped to the body. text, dim and accent are the
     * already faded colours of names, descriptions and icons.
     */
    public static <M> void rows(UiFrame frame, UiTheme theme, PixelRect body, float scroll, List<M> modules,
                                boolean classic, float mouseX, float mouseY, int text, int dim, int accent,
                                Controls<?, M> controls) {
        frame.clipped(body, () -> {
            float y = body.y - scroll;
            for (M module : modules) {
                if (y < body.y + body.height && y + ROW_H > body.y) {
                    PixelRect row = new PixelRect(body.x, y, body.width, ROW_H);
                    boolean hovered = row.contains(mouseX, mouseY) && body.contains(mouseX, mouseY);
                    controls.plate(module, row, hovered);
                    String icon = controls.icon(module);
                    float textX = row.x + 14f;
                    if (icon != null) {
                        frame.textCenteredY(GLYPH, icon, row.x + 14f, row.y + ROW_H / 2f, accent);
                        textX = row.x + 46f;
                    }
                    String unavailable = controls.unavailable(module);
                    float right = row.x + row.width - 14f;
                    PixelRect switchHit;
                    if (unavailable == null) {
                        switchHit = new PixelRect(right - ModuleGrid.SWITCH_W, row.y + (ROW_H - ModuleGrid.SWITCH_H) / 2f,
                                ModuleGrid.SWITCH_W, ModuleGrid.SWITCH_H);
                        controls.toggle(module, switchHit);
                    } else {
                        String reason = frame.ellipsis(UiFont.CAPTION, unavailable, row.width * 0.4f);
                        float w = frame.canvas.textWidth(UiFont.CAPTION.face, UiFont.CAPTION.size, reason);
                        frame.textCenteredY(UiFont.CAPTION, reason, right - w, row.y + ROW_H / 2f, dim);
                        switchHit = new PixelRect(right, row.y, 0f, 0f);
                        right -= w;
                    }
                    float textWidth = Math.max(0f, right - ModuleGrid.SWITCH_W - 12f - textX);
                    frame.text(UiFont.SEMIBOLD, frame.ellipsis(UiFont.SEMIBOLD, controls.name(module), textWidth), textX,
                            row.y + 10f, text);
                    String description = controls.description(module);
                    if (description != null && !description.isEmpty()) {
                        frame.text(UiFont.CAPTION, frame.ellipsis(UiFont.CAPTION, description, textWidth), textX,
                                row.y + 30f, dim);
                    }
                    controls.actions(module, switchHit, row);
                }
                y += ROW_H + ROW_GAP;
            }
        });
    }
}
