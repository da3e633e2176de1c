package neutron.core.module.mods.colorsaturation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.ByteBuffer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.Display;
import org.lwjgl.opengl.DisplayMode;
import org.lwjgl.opengl.GL11;

/** Color Saturation's pass grades the real framebuffer (Xvfb in CI). */
class WorldColorPassGlTest {
    private static final int W = 64, H = 48;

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

    private static int[] pixel(int x, int y) {
        ByteBuffer rgb = BufferUtils.createByteBuffer(4);
        GL11.glReadPixels(x, y, 1, 1, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, rgb);
        return new int[] { rgb.get(0) & 0xFF, rgb.get(1) & 0xFF, rgb.get(2) & 0xFF };
    }

    @Test
    void grayscaleAndHueTurnRecolourThePicture() {
        WorldColorPass pass = new WorldColorPass();
        try {
            GL11.glViewport(0, 0, W, H);
            GL11.glClearColor(1F, 0F, 0F, 1F);
            GL11.glClear(GL11.GL_COLOR_BUFFER_BIT);
            pass.draw(0F, 1F, 1F, 0F);
            int[] gray = pixel(W / 2, H / 2);
            assertEquals(54, gray[0], 2);
            assertEquals(54, gray[1], 2);
            assertEquals(54, gray[2], 2);

            GL11.glClear(GL11.GL_COLOR_BUFFER_BIT);
            pass.draw(1F, 1F, 1F, 1F / 3F);
            int[] turned = pixel(3, 3);
            assertEquals(0, turned[0], 2);
            assertEquals(255, turned[1], 2);
            assertEquals(GL11.GL_NO_ERROR, GL11.glGetError());
        } finally {
            pass.release();
        }
    }
}
