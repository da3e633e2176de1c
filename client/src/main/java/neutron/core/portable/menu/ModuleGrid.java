/*
 * The module grid: one card per module with its icon, name, category, an on/off switch (or the
 * reason it cannot run), a favourite star and a settings button. Cards fill as many columns as the
 * body allows and scroll vertically; only visible cards are drawn and given click targets.
 */
package neutron.core.portable.menu;

import java.util.List;

import neutron.core.portable.ui.PixelRect;
import neutron.core.portable.ui.UiFont;
import neutron.core.portable.ui.UiFrame;
import neutron.core.portable.ui.UiTheme;
import neutron.core.ui.anim.AnimState;
import neutron.core.ui.theme.Theme;
import neutron.spi.Canvas;

/** Card grid of modules. */
public final class ModuleGrid {
    static final float MODERN_MIN_WIDTH = 171f;
    static final float MODERN_GAP = 9f;
    static final float MODERN_HEIGHT = 116f;
    static final float CLASSIC_MIN_WIDTH = 206f;
    static final float CLASSIC_GAP = 12f;
    static final float CLASSIC_HEIGHT = 100f;
    static final float SWITCH_W = 36f;
    static final float SWITCH_H = 20f;
    static final String STAR = "\uf005";
    static final String GEAR = "\uf013";
    private static final UiFont GLYPH = new UiFont("icons", 21f);

    private ModuleGrid() {}

    /** What the grid needs to know about, and do with, one module. */
    public interface Model<T> {
        /** Why the module cannot run here, or null when it can. */
        String unavailable(T module);

        String name(T module);

        /** The icon glyph in the icon font. */
        String glyph(T module);

        boolean enabled(T module);

        /** The category's display name. */
        String category(T module);

        boolean favorite(T module);

        void toggleFavorite(T module);

        void toggle(T module);

        /** Opens the module's settings. */
        void settings(T module);
    }

    /** Reports the scroll limit for this frame and returns the offset to draw at. */
    public interface Scroll {
        float f(float limit, float dt);
    }

    /** Receives one click target with its left and right button actions (either may be null). */
    public interface Hits {
        void add(float x, float y, float w, float h, Runnable primary, Runnable secondary);
    }

    /** Columns of cards that fit a width, at least one. */
    static int columns(float width, boolean classic) {
        float min = classic ? CLASSIC_MIN_WIDTH : MODERN_MIN_WIDTH;
        float gap = classic ? CLASSIC_GAP : MODERN_GAP;
        return Math.max(1, (int) ((width + gap) / (min + gap)));
    }

    /** Height of count cards laid out in a width; 0 for none. */
    static float height(int count, float width, boolean classic) {
        if (count <= 0) return 0f;
        int rows = (count + columns(width, classic) - 1) / columns(width, classic);
        float gap = classic ? CLASSIC_GAP : MODERN_GAP;
        return rows * ((classic ? CLASSIC_HEIGHT : MODERN_HEIGHT) + gap) - gap;
    }

    /**
     * Draws the grid in body, scrolled by what scroll returns for this frame's overflow. An empty
     * list shows a hint instead: no search results while searching, or an empty filter otherwise.
     */
    public static <T> void draw(UiFrame frame, UiTheme theme, boolean classic, int onAccent, List<T> modules,
                                Model<T> model, boolean notSearching, PixelRect body, AnimState anims, Scroll scroll,
                                Hits hits, float mouseX, float mouseY, float e) {
        float content = height(modules.size(), body.width, classic);
        float offset = scroll.f(content - body.height, anims == null ? 0f : anims.dt());
        if (modules.isEmpty()) {
            String hint = notSearching ? "No modules here yet. Star a module to add it to Favorites."
                    : "No modules match your search.";
            frame.centeredText(UiFont.BODY, frame.ellipsis(UiFont.BODY, hint, body.width - 20f),
                    new PixelRect(body.x, body.y, body.width, Math.min(body.height, 80f)),
                    Theme.fade(MenuControls.DIM, e));
            return;
        }
        frame.clipped(body, () -> cards(frame, theme, classic, onAccent, modules, model, body, body.y - offset,
                anims, hits, mouseX, mouseY, e));
    }

    /**
     * Draws the cards from top downward within body's width, skipping those outside body, and
     * registers their targets trimmed to body. Targets are added star and gear first, then the
     * switch, then the card, so the small controls win over the card under them.
     */
    static <T> void cards(UiFrame frame, UiTheme theme, boolean classic, int onAccent, List<T> modules,
                          Model<T> model, PixelRect body, float top, AnimState anims, Hits hits,
                          float mouseX, float mouseY, float e) {
        Canvas canvas = frame.canvas;
        int columns = columns(body.width, classic);
        float gap = classic ? CLASSIC_GAP : MODERN_GAP;
        float cardH = classic ? CLASSIC_HEIGHT : MODERN_HEIGHT;
        float cardW = (body.width - gap * (columns - 1)) / columns;
        float radius = classic ? theme.tileRadius : 8f;
        for (int i = 0; i < modules.size(); i++) {
            T module = modules.get(i);
            float x = body.x + (i % columns) * (cardW + gap);
            float y = top + (i / columns) * (cardH + gap);
            if (y >= body.y + body.height || y + cardH <= body.y) continue;
            String name = model.name(module);
            String unavailable = model.unavailable(module);
            boolean hover = mouseX >= x && mouseX < x + cardW && mouseY >= y && mouseY < y + cardH
                    && body.contains(mouseX, mouseY);
            int fill = classic ? theme.tile : 0xff1b1d22;
            if (hover) fill = Theme.mix(fill, 0xffffffff, 0.05f);
            canvas.rounded(x, y, cardW, cardH, radius, Theme.fade(fill, e));
            canvas.ring(x, y, cardW, cardH, radius, 1f, Theme.fade(classic ? theme.border : MenuControls.MODERN_BORDER, e));
            float alpha = unavailable == null ? e : e * 0.55f;
            String glyph = model.glyph(module);
            if (glyph != null) {
                frame.textCenteredY(GLYPH, glyph, x + 14f, y + 24f, Theme.fade(theme.accent, alpha));
            }
            frame.text(UiFont.SEMIBOLD, frame.ellipsis(UiFont.SEMIBOLD, name, cardW - 28f), x + 14f, y + 42f,
                    Theme.fade(theme.text, alpha));
            frame.text(UiFont.CAPTION, frame.ellipsis(UiFont.CAPTION, model.category(module), cardW - 28f), x + 14f,
                    y + 60f, Theme.fade(MenuControls.DIM, alpha));
            boolean favorite = model.favorite(module);
            float starX = x + cardW - 30f;
            float gearX = starX - 26f;
            float iconY = y + cardH - 30f;
            frame.textCenteredY(UiFont.ACTION_ICON, STAR, starX + 5f, iconY + 10f,
                    Theme.fade(favorite ? theme.accent : 0x40ffffff, e));
            hit(hits, body, starX, iconY, 22f, 20f, () -> model.toggleFavorite(module), null);
            Runnable settings = () -> model.settings(module);
            if (unavailable != null) {
                frame.text(UiFont.CAPTION, frame.ellipsis(UiFont.CAPTION, unavailable, gearX - x - 18f), x + 14f,
                        iconY + 2f, Theme.fade(0xffff8a65, e));
            } else {
                frame.textCenteredY(UiFont.ACTION_ICON, GEAR, gearX + 5f, iconY + 10f, Theme.fade(MenuControls.DIM, e));
                hit(hits, body, gearX, iconY, 22f, 20f, settings, settings);
                boolean enabled = model.enabled(module);
                float amount = anims == null ? (enabled ? 1f : 0f)
                        : anims.approach("grid:" + name, enabled ? 1f : 0f, 20f);
                toggle(canvas, theme, classic, onAccent, x + 14f, iconY, amount, e);
                hit(hits, body, x + 14f, iconY, SWITCH_W, SWITCH_H, () -> model.toggle(module), settings);
            }
            hit(hits, body, x, y, cardW, cardH, settings, settings);
        }
    }

    /** A 36 by 20 switch whose knob sits at the left for amount 0 and at the right for 1. */
    static void toggle(Canvas canvas, UiTheme theme, boolean classic, int onAccent, float x, float y, float amount,
                       float e) {
        int offTrack = classic ? 0x24ffffff : 0xff494b50;
        int onTrack = classic ? theme.accent : Theme.mix(theme.accent, 0xff000000, 0.18f);
        int knob = classic ? Theme.mix(theme.text, onAccent, amount) : theme.text;
        canvas.rounded(x, y, SWITCH_W, SWITCH_H, 999f, Theme.fade(Theme.mix(offTrack, onTrack, amount), e));
        canvas.rounded(x + 3f + 16f * amount, y + 3f, 14f, 14f, 999f, Theme.fade(knob, e));
    }

    /** Adds a target trimmed vertically to body; a target wholly outside adds nothing. */
    static void hit(Hits hits, PixelRect body, float x, float y, float w, float h, Runnable primary, Runnable secondary) {
        float start = Math.max(y, body.y);
        float end = Math.min(y + h, body.y + body.height);
        if (start < end) hits.add(x, start, w, end - start, primary, secondary);
    }
}
