package neutron.core.ui.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import neutron.core.ui.theme.Theme;
import neutron.test.GlWindow;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.lwjgl.opengl.GL11;

/** Draws through Renderer into a real LWJGL 2 window (Xvfb in CI) and reads the pixels back. */
class RendererGlTest {
    private static final int W = 320, H = 200;

    @RegisterExtension
    static final GlWindow WINDOW = new GlWindow(W, H);

    @Test
    void roundedRectAndTextLandWhereTheyAreDrawn() {
        Renderer renderer = new Renderer(new Theme());
        renderer.init();
        try {
            GL11.glClearColor(0f, 0f, 0f, 1f);
            GL11.glClear(GL11.GL_COLOR_BUFFER_BIT);
            renderer.begin(W, H);
            try {
                renderer.rounded(20, 20, 100, 60, 16, 0xFFFF0000);
                renderer.text(renderer.body, "Neutron HUD", 20, 120, 0xFFFFFFFF);
                // A clip keeps this second rectangle out of x >= 250.
                renderer.pushScissor(200, 20, 50, 60);
                renderer.rect(200, 20, 100, 60, 0xFF00FF00);
                renderer.popScissor();
            } finally {
                renderer.end();
            }

            // Inside the rounded rect: red; its corner is cut by the radius; outside: background.
            assertEquals(0xFF0000, GlWindow.rgb(70, 50));
            assertEquals(0xFF0000, GlWindow.rgb(21, 50));
            assertEquals(0x000000, GlWindow.rgb(21, 21));
            assertEquals(0x000000, GlWindow.rgb(150, 50));
            // The clipped rectangle stops at the scissor edge.
            assertEquals(0x00FF00, GlWindow.rgb(240, 50));
            assertEquals(0x000000, GlWindow.rgb(260, 50));

            // The text line has bright ink in its box and none to its right or above it.
            int ink = brightPixels(20, 120, 110, 141);
            assertTrue(ink > 40, "text ink pixels: " + ink);
            assertEquals(0, brightPixels(170, 120, 190, 141));
            assertEquals(0, brightPixels(20, 95, 110, 118));
            assertEquals(GL11.GL_NO_ERROR, GL11.glGetError());
        } finally {
            renderer.dispose();
        }
    }

    @Test
    void theGameStateSurvivesAFrameAndPrimitivesDrawnOutsideOne() {
        Renderer renderer = new Renderer(new Theme());
        renderer.init();
        try {
            GL11.glEnable(GL11.GL_TEXTURE_2D);
            GL11.glEnable(GL11.GL_ALPHA_TEST);
            GL11.glDisable(GL11.GL_BLEND);
            // Outside begin()/end(), as the vanilla menu paint and the tab ping draw.
            renderer.rounded(0, 0, 0.5f, 0.5f, 0.1f, 0xFFFFFFFF);
            renderer.text(renderer.value, "42", 0, 0, 0xFFFFFFFF);
            assertGameState();
            renderer.begin(W, H);
            renderer.pushScissor(10, 10, 20, 20);
            renderer.rounded(10, 10, 20, 20, 4, 0xFFFFFFFF);
            // end() drops the clip that was never popped.
            renderer.end();
            assertGameState();
            assertTrue(!GL11.glIsEnabled(GL11.GL_SCISSOR_TEST));
        } finally {
            renderer.dispose();
        }
    }

    private static void assertGameState() {
        assertTrue(GL11.glIsEnabled(GL11.GL_TEXTURE_2D));
        assertTrue(GL11.glIsEnabled(GL11.GL_ALPHA_TEST));
        assertTrue(!GL11.glIsEnabled(GL11.GL_BLEND));
        assertEquals(GL11.GL_NO_ERROR, GL11.glGetError());
    }

    private static int brightPixels(int x0, int y0, int x1, int y1) {
        int count = 0;
        for (int y = y0; y < y1; y++) {
            for (int x = x0; x < x1; x++) {
                int color = GlWindow.rgb(x, y);
                if ((color & 0xff) > 128 && (color >> 8 & 0xff) > 128) count++;
            }
        }
        return count;
    }
}
