/*
 * Decides whether a themed menu part should be drawn, and if so passes it to one lazily created
 * `MenuPaint` along with the game's GUI scale. Buttons and their labels get a hover fraction that
 * eases in and out per widget. Returning false tells the caller to keep its own drawing.
 */
package neutron.core.module.mods.vanillastyle;

import java.util.Map;
import java.util.WeakHashMap;

import neutron.core.game.GameAccess;
import neutron.core.ui.render.Renderer;
import neutron.core.ui.theme.MenuLabels;
import neutron.core.ui.theme.MenuStyle;

public final class MenuStyleModule {
    private final GameAccess game;
    private MenuPaint paint;
    /**
     * Weak keys let a widget's hover entry be dropped once nothing else refers to the widget.
     */
    private final Map<Object, Hover> hovers = new WeakHashMap<>();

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
