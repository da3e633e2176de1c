/*
 * Paints a white-left, black-right picture on the real framebuffer opened by GlWindow, runs
 * GaussianBlur.draw over it and reads red back from single pixels. A first pass with full opacity
 * and no tint checks that only the seam softens, and a second pass with a tint checks how the tint
 * and the opacity darken white.
 */
package neutron.core.module.mods.menublur;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import neutron.test.GlWindow;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.lwjgl.opengl.GL11;

/** Menu Blur's blur and tint on the real framebuffer (Xvfb in CI). */
class GaussianBlurGlTest {
    private static final int W = 64, H = 48;

    @RegisterExtension
    static final GlWindow WINDOW = new GlWindow(W, H);

    private static int red(int x, int y) {
        return GlWindow.rgb(x, y) >> 16;
    }

    /** White left half, black right half. */
    private static void halves() {
        GL11.glClearColor(0F, 0F, 0F, 1F);
        GL11.glClear(GL11.GL_COLOR_BUFFER_BIT);
        GL11.glEnable(GL11.GL_SCISSOR_TEST);
        // The scissor limits the white clear to columns 0 to 31, so column 32 is the first black
        // one.
        GL11.glScissor(0, 0, W / 2, H);
        GL11.glClearColor(1F, 1F, 1F, 1F);
        GL11.glClear(GL11.GL_COLOR_BUFFER_BIT);
        GL11.glDisable(GL11.GL_SCISSOR_TEST);
    }

    @Test
    void blursTheEdgeKeepsFlatAreasAndTintsAtTheFadeOpacity() {
        try (GaussianBlur blur = new GaussianBlur()) {
            halves();
            blur.draw(6, 1F, 0);
            // Column 32 sits right on the seam, so a radius-6 blur must pull it strictly between
            // black and white.
            int edge = red(W / 2, H / 2);
            assertTrue(edge > 40 && edge < 215, "edge softened: " + edge);
            // Columns 2 and 61 lie far more than 6 pixels from the seam, so they keep their flat
            // value within 2.
            assertEquals(255, red(2, H / 2), 2);
            assertEquals(0, red(W - 3, H / 2), 2);

            // A 50% black background at half opacity darkens white by a quarter.
            halves();
            blur.draw(6, 0.5F, 0x80000000);
            assertEquals(191, red(2, H / 2), 3);
            // Any GL call that failed during either draw would leave an error flag here.
            assertEquals(GL11.GL_NO_ERROR, GL11.glGetError());
        }
    }
}
