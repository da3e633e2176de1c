/*
 * Clears a real GL window to red, runs the colour pass over it and reads pixels back, so the
 * shader's output is checked on the actual framebuffer. The pass is released in finally even when
 * an assertion fails.
 */
package neutron.core.module.mods.colorsaturation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import neutron.test.GlWindow;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.lwjgl.opengl.GL11;

/** Color Saturation's pass grades the real framebuffer (Xvfb in CI). */
class WorldColorPassGlTest {
    private static final int W = 64, H = 48;

    @RegisterExtension
    static final GlWindow WINDOW = new GlWindow(W, H);

    @Test
    void grayscaleAndHueTurnRecolourThePicture() {
        WorldColorPass pass = new WorldColorPass();
        try {
            GL11.glClearColor(1F, 0F, 0F, 1F);
            GL11.glClear(GL11.GL_COLOR_BUFFER_BIT);
            pass.draw(0F, 1F, 1F, 0F);
            int gray = GlWindow.rgb(W / 2, H / 2);
            // Fully desaturated red lands near 54 in each channel, within 2.
            assertEquals(54, gray >> 16, 2);
            assertEquals(54, gray >> 8 & 0xFF, 2);
            assertEquals(54, gray & 0xFF, 2);

            GL11.glClear(GL11.GL_COLOR_BUFFER_BIT);
            // A hue turn of one third moves pure red to pure green.
            pass.draw(1F, 1F, 1F, 1F / 3F);
            int turned = GlWindow.rgb(3, 3);
            assertEquals(0, turned >> 16, 2);
            assertEquals(255, turned >> 8 & 0xFF, 2);
            assertEquals(GL11.GL_NO_ERROR, GL11.glGetError());
        } finally {
            pass.release();
        }
    }
}
