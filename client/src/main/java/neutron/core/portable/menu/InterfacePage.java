/*
 * The Interface page: style presets, the menu's style settings (colours, scale, fonts, blur and
 * the rest the caller lists), the interface scale, window actions (reset the window, open
 * profiles, reload a named theme) and the developer block. The page lays the content out; the
 * caller draws plates, preset buttons, setting rows and action buttons through Controls, so they
 * look and click like the rest of the menu.
 */
package neutron.core.portable.menu;

import java.util.ArrayList;
import java.util.List;
import java.util.function.ToIntFunction;

import neutron.core.module.config.ThemePresets;
import neutron.core.module.settings.Setting;
import neutron.core.portable.ui.PixelRect;
import neutron.core.portable.ui.UiFont;
import neutron.core.portable.ui.UiFrame;
import neutron.core.ui.theme.MenuStyle;
import neutron.core.ui.theme.Theme;

/** Layout and drawing of the Interface page. */
public final class InterfacePage {
    static final float MAX_WIDTH = 600f;
    static final float TITLE_BAR = 60f;
    static final float HEADING = 28f;
    static final float PRESET_W = 72f;
    static final float PRESET_H = 28f;
    static final float GAP = 8f;
    static final float NOTE = 22f;
    static final float ACTION_W = 120f;
    static final float ACTION_H = 30f;
    static final float PAD = 12f;

    private InterfacePage() {}

    /** What the page asks of its caller. */
    public interface Controls<S> {
        /** Draws the background of a setting row. */
        void plate(PixelRect bounds);

        /** Draws a preset button and registers its click. */
        void preset(String name, PixelRect bounds, boolean active);

        /** Draws a setting row's content and registers its clicks. */
        void setting(S setting, PixelRect bounds);

        /** Draws an action button (focused: has the keyboard focus) and registers invoke for its click. */
        void action(String label, PixelRect bounds, boolean focused, Runnable invoke);
    }

    /** The page body: at most 600 wide, centred, from under the title bar down to bodyBottom. */
    public static PixelRect body(PixelRect window, float bodyBottom) {
        float width = Math.max(0f, Math.min(MAX_WIDTH, window.width - 40f));
        float top = window.y + TITLE_BAR;
        return new PixelRect(window.x + (window.width - width) / 2f, top, width, Math.max(0f, bodyBottom - top));
    }

    /** Rows of preset buttons that fit a width. */
    static int presetRows(int presets, float width) {
        int perRow = Math.max(1, (int) ((width + GAP) / (PRESET_W + GAP)));
        return (presets + perRow - 1) / perRow;
    }

    /** Whether the style's values may be changed (no named theme, or a writable one). */
    private static boolean editable(ThemePresets presets) {
        return presets == null || presets.editable();
    }

    /** The labelled actions of the Window section. */
    private static List<String> actions(boolean hasProfiles, ThemePresets presets) {
        List<String> labels = new ArrayList<>();
        labels.add("Reset window");
        if (hasProfiles) labels.add("Profiles");
        if (presets != null && !presets.name.get().isEmpty()) labels.add("Reload theme");
        return labels;
    }

    /** Height of everything draw shows, for the page's scroll limit. */
    public static float contentHeight(Setting<?> scale, List<Setting<?>> settings, ToIntFunction<Setting<?>> rowHeight,
                                      DeveloperSettings developer, float width, boolean hasProfiles,
                                      ThemePresets presets) {
        float height = HEADING;
        if (editable(presets)) height += presetRows(MenuStyle.presets().size(), width) * (PRESET_H + GAP);
        else height += NOTE;
        height += GAP;
        for (Setting<?> setting : settings) height += rowHeight.applyAsInt(setting) + GAP;
        height += rowHeight.applyAsInt(scale) + GAP;
        height += HEADING + rows(actions(hasProfiles, presets).size(), width) * (ACTION_H + GAP) + GAP;
        return height + developer.height();
    }

    private static int rows(int actions, float width) {
        int perRow = Math.max(1, (int) ((width + GAP) / (ACTION_W + GAP)));
        return Math.max(1, (actions + perRow - 1) / perRow);
    }

    /**
     * Draws the page in body scrolled by scroll. preset is the style's current preset name; text
     * the faded text colour. resetWindow and openProfiles (null when there are no profiles) back
     * the Window actions; Reload theme re-reads a named theme and then runs presetChanged.
     */
    public static void draw(UiFrame frame, PixelRect body, float scroll, String preset, int text, Setting<?> scale,
                            List<Setting<?>> settings, ToIntFunction<Setting<?>> rowHeight, Runnable resetWindow,
                            Runnable openProfiles, DeveloperSettings developer, ThemePresets presets,
                            Runnable presetChanged, Controls<Setting<?>> controls) {
        int dim = Theme.fade(text, 0.62f);
        frame.clipped(body, () -> {
            float top = body.y - scroll;
            float y = top;
            heading(frame, "Style", body.x, y, text);
            y += HEADING;
            if (editable(presets)) {
                int perRow = Math.max(1, (int) ((body.width + GAP) / (PRESET_W + GAP)));
                List<String> names = MenuStyle.presets();
                for (int i = 0; i < names.size(); i++) {
                    float px = body.x + (i % perRow) * (PRESET_W + GAP);
                    float py = y + (i / perRow) * (PRESET_H + GAP);
                    controls.preset(names.get(i), new PixelRect(px, py, PRESET_W, PRESET_H), names.get(i).equals(preset));
                }
                y += presetRows(names.size(), body.width) * (PRESET_H + GAP);
            } else {
                frame.text(UiFont.CAPTION, frame.ellipsis(UiFont.CAPTION,
                        "This theme's file is read-only, so its style is locked.", body.width), body.x, y + 3f, dim);
                y += NOTE;
            }
            y += GAP;
            List<Setting<?>> rows = new ArrayList<>(settings);
            rows.add(scale);
            for (Setting<?> setting : rows) {
                float h = rowHeight.applyAsInt(setting);
                if (y < body.y + body.height && y + h > body.y) {
                    controls.plate(new PixelRect(body.x, y, body.width, h));
                    controls.setting(setting, new PixelRect(body.x + PAD, y, body.width - 2f * PAD, h));
                }
                y += h + GAP;
            }
            heading(frame, "Window", body.x, y, text);
            y += HEADING;
            List<String> labels = actions(openProfiles != null, presets);
            int perRow = Math.max(1, (int) ((body.width + GAP) / (ACTION_W + GAP)));
            for (int i = 0; i < labels.size(); i++) {
                String label = labels.get(i);
                Runnable invoke = "Reset window".equals(label) ? resetWindow
                        : "Profiles".equals(label) ? openProfiles : () -> {
                            presets.reload();
                            presetChanged.run();
                        };
                controls.action(label, new PixelRect(body.x + (i % perRow) * (ACTION_W + GAP),
                        y + (i / perRow) * (ACTION_H + GAP), ACTION_W, ACTION_H), false, invoke);
            }
            y += rows(labels.size(), body.width) * (ACTION_H + GAP) + GAP;
            developer.draw(frame, body.x, y, y - top, body.width, text, dim, controls);
        });
    }

    private static void heading(UiFrame frame, String text, float x, float y, int color) {
        frame.textCenteredY(UiFont.SEMIBOLD, text, x, y + HEADING / 2f, color);
    }
}
