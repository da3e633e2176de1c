/*
 * Draws a module grid through a test canvas and records each click target it registers. The test
 * then replays clicks in registration order to see which action a point reaches. The model marks
 * "Old" unavailable, logs every action, and reports no module as enabled or favourite.
 */
package neutron.core.portable.menu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import neutron.core.portable.ui.PixelRect;
import neutron.core.portable.ui.UiFrame;
import neutron.core.portable.ui.UiTheme;

class ModuleGridTest {
    private final List<String> log = new ArrayList<>();
    /**
     * This set stays empty, so every module is drawn as off.
     */
    private final Set<String> enabled = new HashSet<>();

    private final ModuleGrid.Model<String> model = new ModuleGrid.Model<String>() {
        public String unavailable(String module) { return module.equals("Old") ? "Not available on 1.8.9" : null; }
        public String name(String module) { return module; }
        public String glyph(String module) { return null; }
        public boolean enabled(String module) { return enabled.contains(module); }
        public String category(String module) { return "Hud"; }
        public boolean favorite(String module) { return false; }
        public void toggleFavorite(String module) { log.add("star " + module); }
        public void toggle(String module) { log.add("toggle " + module); }
        public void settings(String module) { log.add("settings " + module); }
    };

    /** Clicks at (x, y) the way the menu does: the first target containing the point. */
    private void click(List<float[]> bounds, List<Runnable> actions, float x, float y) {
        // Bounds are x, y, width and height with half-open edges. The first hit wins even when its
        // action is null, so registration order decides which of two overlapping targets gets the
        // click.
        for (int i = 0; i < bounds.size(); i++) {
            float[] b = bounds.get(i);
            if (x >= b[0] && x < b[0] + b[2] && y >= b[1] && y < b[1] + b[3]) {
                if (actions.get(i) != null) actions.get(i).run();
                return;
            }
        }
    }

    @Test
    void smallControlsWinOverTheCardAndHiddenCardsGetNoTargets() {
        List<float[]> bounds = new ArrayList<>();
        List<Runnable> actions = new ArrayList<>();
        // A one-slot array lets the lambda hand out the scroll maximum it was given.
        float[] limit = new float[1];
        // A 360-wide body holds two 175.5-wide columns; cards are 116 high with 9 between rows.
        ModuleGrid.draw(new UiFrame(new TestCanvas(), 800, 600), new UiTheme(-1, -1, 0, 0, 0, 0, 4f, 8f), false, -1,
                Arrays.asList("Clock", "Old", "Ping"), model, true, new PixelRect(0f, 0f, 360f, 150f), null,
                (max, dt) -> {
                    limit[0] = max;
                    return 0f;
                }, (x, y, w, h, primary, secondary) -> {
                    bounds.add(new float[] {x, y, w, h});
                    actions.add(primary);
                }, -1f, -1f, 1f);
        // Three cards in two columns make two rows: 116 + 9 + 116 = 241 high, which is 91 more
        // than the 150 high body.
        assertEquals(241f - 150f, limit[0], 0.01f);
        // This point is inside the card's bottom strip, 30 in from its right edge. That is the
        // star, and it must win over the card behind it.
        click(bounds, actions, 175.5f - 30f + 5f, 86f + 5f);
        click(bounds, actions, 14f + 5f, 86f + 5f);
        // Away from the small controls, the card itself opens settings.
        click(bounds, actions, 60f, 20f);
        // This is where a toggle would sit on the unavailable Old card. The click falls through to
        // the card and opens its settings.
        click(bounds, actions, 190f + 14f + 5f, 86f + 5f);
        assertEquals(Arrays.asList("star Clock", "toggle Clock", "settings Clock", "settings Old"), log);
        // The third card starts at 125 and is cut at the body's bottom (150).
        assertTrue(bounds.stream().allMatch(b -> b[1] + b[3] <= 150f));
    }
}
