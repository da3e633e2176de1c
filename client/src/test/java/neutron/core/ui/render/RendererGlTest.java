package neutron.core.ui.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;

import neutron.core.ui.theme.Theme;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.Display;
import org.lwjgl.opengl.DisplayMode;
import org.lwjgl.opengl.GL11;

/** Draws through Renderer into a real LWJGL 2 window (Xvfb in CI) and reads the pixels back. */
class RendererGlTest {
    private static final int W = 320, H = 200;

    @BeforeAll
    static void window() throws Exception {
        Assumptions.assumeTrue(System.getenv("DISPLAY") != null, "needs an X display (xvfb-run)");
        Display.setDisplayMode(new DisplayMode(W, H));
        Display.create();
    }

    @AfterAll
    static void close() {
        if (Display.isCreated()) Display.destroy();
    }

    @Test
    void roundedRectAndTextLandWhereTheyAreDrawn() {
        Renderer renderer = new Renderer(new Theme());
        renderer.init();
        try {
            GL11.glViewport(0, 0, W, H);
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
            GL11.glFinish();
            ByteBuffer pixels = BufferUtils.createByteBuffer(W * H * 4);
            GL11.glReadPixels(0, 0, W, H, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, pixels);

            // Inside the rounded rect: red; its corner is cut by the radius; outside: background.
            assertEquals(0xFF0000, rgb(pixels, 70, 50));
            assertEquals(0xFF0000, rgb(pixels, 21, 50));
            assertEquals(0x000000, rgb(pixels, 21, 21));
            assertEquals(0x000000, rgb(pixels, 150, 50));
            // The clipped rectangle stops at the scissor edge.
            assertEquals(0x00FF00, rgb(pixels, 240, 50));
            assertEquals(0x000000, rgb(pixels, 260, 50));

            // The text line has bright ink in its box and none to its right or above it.
            int ink = brightPixels(pixels, 20, 120, 110, 141);
            assertTrue(ink > 40, "text ink pixels: " + ink);
            assertEquals(0, brightPixels(pixels, 170, 120, 190, 141));
            assertEquals(0, brightPixels(pixels, 20, 95, 110, 118));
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

    /** RGB of the pixel at (x, y) counted from the top-left. */
    private static int rgb(ByteBuffer pixels, int x, int y) {
        int at = ((H - 1 - y) * W + x) * 4;
        return (pixels.get(at) & 0xff) << 16 | (pixels.get(at + 1) & 0xff) << 8 | pixels.get(at + 2) & 0xff;
    }

    private static int brightPixels(ByteBuffer pixels, int x0, int y0, int x1, int y1) {
        int count = 0;
        for (int y = y0; y < y1; y++) {
            for (int x = x0; x < x1; x++) {
                int color = rgb(pixels, x, y);
                if ((color & 0xff) > 128 && (color >> 8 & 0xff) > 128) count++;
            }
        }
        return count;
    }
}
