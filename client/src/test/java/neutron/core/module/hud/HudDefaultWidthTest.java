/*
 * For each of ten HUD module names, builds a bare HudOverlayModule and reads its default
 * Background Width. It then asserts that a long sample text, measured with the font that module
 * uses, fits with 8 pixels of padding on each side. A renderer is initialised inside a small GL
 * window for the measuring and disposed of afterwards.
 */
package neutron.core.module.hud;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import neutron.core.module.Category;
import neutron.core.module.settings.NumberSetting;
import neutron.core.ui.render.FontRenderer;
import neutron.core.ui.render.Renderer;
import neutron.core.ui.theme.Theme;
import neutron.test.GlWindow;

/** Each HUD module's widest usual text fits its default Background Width inside the default padding. */
class HudDefaultWidthTest {
    /**
     * Static, so one 64x64 window serves the whole class while the renderer is initialised and
     * measures text.
     */
    @RegisterExtension
    static final GlWindow WINDOW = new GlWindow(64, 64);

    @Test
    void theDefaultWidthsHoldTheModulesTextWhole() {
        Renderer renderer = new Renderer(new Theme());
        renderer.init();
        try {
            // Each row gives a module name, the font (value or caption) it measures with, and its
            // widest usual text.
            Object[][] texts = {
                    {"Stopwatch", renderer.value, "Stopwatch: 1:00:00.00"},
                    {"Saturation", renderer.value, "Saturation 20.0 (+12.8)"},
                    {"Reach Display", renderer.value, "Reach 3.00 blocks"},
                    {"Knockback Trainer", renderer.value, "Average H 0.412  V 0.360"},
                    {"Cooldowns", renderer.value, "Golden Apple 29.9s"},
                    {"Item Counter", renderer.caption, "Splash Healing Potions  64"},
                    {"Horse Stats", renderer.caption, "Jump Height  10.79 blocks/s"},
                    {"Playtime", renderer.caption, "Session  [00:00:19]"},
                    {"Height Limit", renderer.caption, "64 blocks remaining"},
                    {"WAILA", renderer.caption, "Health 21.0 / 21.0 HP"}};
            for (Object[] row : texts) {
                String name = (String) row[0];
                // Only the name differs between these modules, so the name alone picks the default
                // width read below. drawHud is left empty because nothing is drawn.
                HudOverlayModule module = new HudOverlayModule(null, name, "", Category.HUD) {
                    @Override
                    protected void drawHud(Renderer r, int screenWidth, int screenHeight, float partialTicks) {}
                };
                double width = ((NumberSetting) module.getSetting("Background Width")).getDouble();
                float text = ((FontRenderer) row[1]).width((String) row[2]);
                // 8 is the default padding on each side (WAILA's target icon column takes as much).
                assertTrue(text + 2 * 8 <= width, name + ": " + text + " + padding > " + width);
            }
        } finally {
            // Runs even when an assertion fails, so the renderer's GL resources are released.
            renderer.dispose();
        }
    }
}
