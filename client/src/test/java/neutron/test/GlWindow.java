package neutron.test;

import java.nio.ByteBuffer;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.extension.AfterAllCallback;
import org.junit.jupiter.api.extension.BeforeAllCallback;
import org.junit.jupiter.api.extension.ExtensionContext;
import org.lwjgl.BufferUtils;
import org.lwjgl.LWJGLException;
import org.lwjgl.opengl.Display;
import org.lwjgl.opengl.DisplayMode;
import org.lwjgl.opengl.GL11;

/**
 * Test helper: a real LWJGL 2 window for the GL tests (Xvfb in CI), skipped where there is no X
 * display or no OpenGL, and pixels read back from it counted from the top-left. A test class
 * holds one for all its tests with {@code @RegisterExtension static final GlWindow WINDOW = new GlWindow(w, h)};
 * a single test may {@link #open} and {@link #close} one itself.
 */
public final class GlWindow implements BeforeAllCallback, AfterAllCallback {
    private static int height;
    private static boolean opened;
    private final int w, h;

    public GlWindow(int width, int height) {
        this.w = width;
        this.h = height;
    }

    @Override
    public void beforeAll(ExtensionContext context) {
        open(w, h);
    }

    @Override
    public void afterAll(ExtensionContext context) {
        close();
    }

    /** Opens a width x height window, or aborts the test when none can be had. */
    public static void open(int width, int height) {
        Assumptions.assumeTrue(System.getenv("DISPLAY") != null, "needs an X display (xvfb-run)");
        try {
            Display.setDisplayMode(new DisplayMode(width, height));
            Display.create();
            opened = true;
        } catch (LWJGLException unavailable) {
            Assumptions.abort("no OpenGL window: " + unavailable);
        }
        GlWindow.height = height;
        GL11.glViewport(0, 0, width, height);
    }

    /** Destroys the window; touches no Display class when none was opened (it fails without X). */
    public static void close() {
        if (opened) Display.destroy();
        opened = false;
    }

    /** 0xRRGGBB of the pixel at (x, y) counted from the window's top-left. */
    public static int rgb(int x, int y) {
        ByteBuffer pixel = BufferUtils.createByteBuffer(4);
        GL11.glReadPixels(x, height - 1 - y, 1, 1, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, pixel);
        return (pixel.get(0) & 0xff) << 16 | (pixel.get(1) & 0xff) << 8 | pixel.get(2) & 0xff;
    }
}
