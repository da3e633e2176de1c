/*
 * Decides whether a themed menu part should be drawn, and if so passes it to one lazily created
 * `MenuPaint` along with the game's GUI scale. Buttons and their labels get a hover fraction that
 * eases in and out per widget. Returning false tells the caller to keep its own drawing. The
 * title screen, with its account chip and its Accounts, Wardrobe and Settings buttons, and the
 * loading splash are drawn from the same parts.
 */
package neutron.core.module.mods.vanillastyle;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import neutron.core.game.GameAccess;
import neutron.core.game.RenderAccess;
import neutron.core.portable.ui.PixelRect;
import neutron.core.ui.render.Renderer;
import neutron.core.ui.theme.MenuLabels;
import neutron.core.ui.theme.MenuStyle;
import neutron.core.ui.theme.ThemeScreens;

public final class MenuStyleModule {
    /** The title screen's row of buttons under its column, left to right, and their labels. */
    private static final ThemeScreens.Action[] TITLE_ROW = {ThemeScreens.Action.ACCOUNTS, ThemeScreens.Action.WARDROBE,
            ThemeScreens.Action.SETTINGS};
    private static final String[] TITLE_ROW_LABELS = {"Accounts", "Wardrobe", "Settings"};
    private final GameAccess game;
    private MenuPaint paint;
    /**
     * Weak keys let a widget's hover entry be dropped once nothing else refers to the widget.
     */
    private final Map<Object, Hover> hovers = new WeakHashMap<>();
    /** Where the title screen last put its account chip and its row of buttons. */
    private final Map<ThemeScreens.Action, PixelRect> titleControls = new EnumMap<>(ThemeScreens.Action.class);

    public MenuStyleModule(GameAccess game) {
        this.game = game;
    }

    /**
     * Maps each part number to the style toggle that controls it; labels need both buttons and
     * font enabled, and unknown parts are refused.
     */
    public static boolean accepts(MenuStyle style, int part) {
        switch (part) {
            case 0:
            case 2:
                return style.buttons.isOn();
            case 1:
                return style.buttons.isOn() && style.font.isOn();
            case 3:
            case 4:
                return style.backgrounds.isOn();
            case 5:
            case 6:
                return style.lists.isOn();
            case 7:
                return style.fields.isOn();
            default:
                return false;
        }
    }

    public boolean draw(Renderer r, MenuStyle style, Object widget, int part, int x, int y, int w, int h,
                        int state, String label) {
        // A button without a label, a label the theme does not support, and part 6 unless state is
        // 255 are all declined and left to the caller.
        if (part == 0 && (label == null || label.isEmpty())) return false;
        if (part == 1 && !supportsLabel(label)) return false;
        if (part == 6 && state != 255) return false;
        float hover = 0f;
        if (part == 0 || part == 1) {
            // The button and its label share one hover entry per widget, and a state of 3 counts
            // as hovered.
            Hover animation = hovers.computeIfAbsent(widget, key -> new Hover());
            hover = animation.update(state == 3, System.nanoTime());
        }
        if (paint == null) paint = new MenuPaint();
        paint.draw(r, style, game.guiScale(), part, x, y, w, h, state, label, hover);
        return true;
    }

    /**
     * Whole screens, the title screen and the loading splash, take the style while it takes both
     * their backdrop and their buttons.
     */
    public static boolean takesScreens(MenuStyle style) {
        return accepts(style, 3) && accepts(style, 0);
    }

    /**
     * The title screen: the game's panorama under the style's scrim, the player's name as the
     * account chip, the screen's buttons laid out again as one centred column, 200 by 20 with 4
     * between them, and under it a row of Accounts, Wardrobe and Settings as wide as the column.
     */
    public boolean title(Renderer r, MenuStyle style, RenderAccess.TitleMenu menu, Object screen, int mouseX,
                         int mouseY, float ticks) {
        int[] size = game.scaledSize();
        menu.panorama(screen, mouseX, mouseY, ticks);
        draw(r, style, screen, 3, 0, 0, size[0], size[1], 0, null);
        List<?> buttons = menu.buttons(screen);
        int x = size[0] / 2 - 100, y = (size[1] - buttons.size() * 24 + 24) / 2;
        PixelRect chip = new PixelRect(x, y - 20, 200, 16);
        titleControls.put(ThemeScreens.Action.CHIP, chip);
        draw(r, style, screen, 1, size[0] / 2, y - 20, 0, 0, chip.contains(mouseX, mouseY) ? 3 : 1, menu.username());
        for (Object button : buttons) {
            menu.move(button, new PixelRect(x, y, 200, 20));
            y += 24;
        }
        buttons(r, style, menu, screen, mouseX, mouseY);
        for (int i = 0; i < TITLE_ROW.length; i++) {
            PixelRect bounds = new PixelRect(x + i * 68, y, 64, 20);
            titleControls.put(TITLE_ROW[i], bounds);
            button(r, style, TITLE_ROW[i], bounds, TITLE_ROW_LABELS[i], mouseX, mouseY);
        }
        return true;
    }

    /** The title screen's control under a left click, the account chip or one of its row, or null. */
    public ThemeScreens.Action titleControl(int mouseX, int mouseY, int button) {
        for (Map.Entry<ThemeScreens.Action, PixelRect> control : titleControls.entrySet()) {
            if (button == 0 && control.getValue().contains(mouseX, mouseY)) return control.getKey();
        }
        return null;
    }

    /** A left click runs the button under it as laid out; a click beside them does nothing. */
    public boolean click(RenderAccess.TitleMenu menu, Object screen, int mouseX, int mouseY, int button) {
        for (Object widget : menu.buttons(screen)) {
            if (button == 0 && menu.rect(widget).contains(mouseX, mouseY)) {
                menu.activate(screen, widget);
                break;
            }
        }
        return true;
    }

    /**
     * The loading splash over the screen the game drew: the style's backdrop and a bar, filled to
     * progress percent, or with a third of it sweeping along while the progress is unknown (below 0).
     */
    public void splash(Renderer r, MenuStyle style, int progress) {
        int[] size = game.scaledSize();
        int left = size[0] / 2 - 50, top = size[1] / 2 + 12;
        draw(r, style, null, 4, 0, 0, size[0], size[1], 0, null);
        draw(r, style, null, 7, left, top, left + 100, top + 8, 0, null);
        int from = progress < 0 ? (int) (System.currentTimeMillis() / 20 % 71) : 0;
        int to = progress < 0 ? from + 30 : Math.min(100, progress);
        if (to > from) draw(r, style, null, 2, left + from, top, to - from, 8, 1, null);
    }

    /** The screen's buttons in the style, the one under the mouse hovered. */
    public void buttons(Renderer r, MenuStyle style, RenderAccess.TitleMenu menu, Object screen, int mouseX,
                        int mouseY) {
        for (Object button : menu.buttons(screen)) {
            button(r, style, button, menu.rect(button), menu.label(button), mouseX, mouseY);
        }
    }

    private void button(Renderer r, MenuStyle style, Object button, PixelRect bounds, String label, int mouseX,
                        int mouseY) {
        int state = bounds.contains(mouseX, mouseY) ? 3 : 1;
        draw(r, style, button, 0, (int) bounds.x, (int) bounds.y, (int) bounds.width, (int) bounds.height, state,
                label);
        draw(r, style, button, 1, (int) (bounds.x + bounds.width / 2), (int) bounds.y + ((int) bounds.height - 8) / 2,
                (int) bounds.width, (int) bounds.height, state, label);
    }

    static boolean supportsLabel(String label) {
        return MenuLabels.supported(label);
    }

    static final class Hover {
        private long last;
        private float amount;

        float update(boolean over, long now) {
            // The first update gives no step. After that the amount moves toward 0 or 1 by the
            // elapsed time over 120 ms, so a 60 ms gap moves it by 0.5, and the result is clamped
            // between 0 and 1.
            float step = last == 0L ? 0f : Math.min(1f, (now - last) / 120_000_000f);
            last = now;
            amount = over ? Math.min(1f, amount + step) : Math.max(0f, amount - step);
            return amount;
        }
    }

    public void dispose() {
        hovers.clear();
        if (paint != null) { paint.dispose(); paint = null; }
    }
}
