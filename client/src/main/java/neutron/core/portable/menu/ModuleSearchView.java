/*
 * What the grid shows while the search text matches settings: the matching modules as cards, then
 * a list of the matching settings, each row naming the setting and its module. Picking a row opens
 * that module's settings at the row's setting.
 */
package neutron.core.portable.menu;

import java.util.List;
import java.util.function.Consumer;

import neutron.core.portable.ui.PixelRect;
import neutron.core.portable.ui.UiFont;
import neutron.core.portable.ui.UiFrame;
import neutron.core.portable.ui.UiTheme;
import neutron.core.ui.theme.Theme;

/** Module cards and setting matches of a search. */
public final class ModuleSearchView {
    static final float HEADING = 26f;
    static final float ROW = 40f;
    static final float ROW_GAP = 6f;

    private ModuleSearchView() {}

    /** Height of the view: the modules heading and cards (when any), then the settings heading and rows. */
    static float height(int modules, int matches, float width, boolean classic) {
        float height = 0f;
        if (modules > 0) height += HEADING + ModuleGrid.height(modules, width, classic) + 14f;
        return height + HEADING + matches * (ROW + ROW_GAP);
    }

    /**
     * Draws the view in body, scrolled by what scroll returns for its overflow. Module cards behave
     * as in the grid; a click on a setting row hands its match to pick.
     */
    public static <T> void draw(UiFrame frame, UiTheme theme, boolean classic, int onAccent, PixelRect body,
                                List<T> modules, List<ModuleSearch.Match<T>> matches, ModuleGrid.Model<T> model,
                                Consumer<ModuleSearch.Match<T>> pick, ModuleGrid.Scroll scroll, ModuleGrid.Hits hits,
                                float dt, float mouseX, float mouseY, float e) {
        float offset = scroll.f(height(modules.size(), matches.size(), body.width, classic) - body.height, dt);
        frame.clipped(body, () -> {
            float y = body.y - offset;
            if (!modules.isEmpty()) {
                heading(frame, "Modules", body.x, y, e);
                y += HEADING;
                ModuleGrid.cards(frame, theme, classic, onAccent, modules, model, body, y, null, hits, mouseX, mouseY, e);
                y += ModuleGrid.height(modules.size(), body.width, classic) + 14f;
            }
            heading(frame, "Settings", body.x, y, e);
            y += HEADING;
            for (ModuleSearch.Match<T> match : matches) {
                if (y < body.y + body.height && y + ROW > body.y) {
                    PixelRect row = new PixelRect(body.x, y, body.width, ROW);
                    boolean hover = row.contains(mouseX, mouseY) && body.contains(mouseX, mouseY);
                    int fill = classic ? theme.tile : 0xff1b1d22;
                    frame.canvas.rounded(row.x, row.y, row.width, row.height, classic ? theme.tileRadius : 6f,
                            Theme.fade(hover ? Theme.mix(fill, 0xffffffff, 0.05f) : fill, e));
                    String label = match.setting.presentation.label;
                    String section = match.setting.presentation.section;
                    String where = model.name(match.module) + (section.isEmpty() ? "" : " \u203a " + section);
                    frame.textCenteredY(UiFont.LABEL, frame.ellipsis(UiFont.LABEL, label, row.width * 0.55f),
                            row.x + 12f, row.y + ROW / 2f, Theme.fade(theme.text, e));
                    String shown = frame.ellipsis(UiFont.CAPTION, where, row.width * 0.4f);
                    float width = frame.canvas.textWidth(UiFont.CAPTION.face, UiFont.CAPTION.size, shown);
                    frame.textCenteredY(UiFont.CAPTION, shown, row.x + row.width - 12f - width, row.y + ROW / 2f,
                            Theme.fade(MenuControls.DIM, e));
                    ModuleGrid.hit(hits, body, row.x, row.y, row.width, row.height, () -> pick.accept(match), null);
                }
                y += ROW + ROW_GAP;
            }
        });
    }

    private static void heading(UiFrame frame, String text, float x, float y, float e) {
        frame.textCenteredY(UiFont.CAPTION, text, x + 2f, y + HEADING / 2f, Theme.fade(MenuControls.DIM, e));
    }
}
