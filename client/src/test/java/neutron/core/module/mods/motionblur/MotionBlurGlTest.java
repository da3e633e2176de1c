package neutron.core.module.mods.motionblur;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Constructor;
import java.lang.reflect.Proxy;

import neutron.core.game.GameAccess;
import neutron.core.game.RenderAccess;
import neutron.core.mapping.Mappings;
import neutron.test.GlWindow;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.lwjgl.opengl.GL11;

/** Motion Blur blends the kept frame over the next one (Xvfb in CI). */
class MotionBlurGlTest {
    private static final int W = 64, H = 48;

    /** Stands in for the client object: Motion Blur reads only its world field. */
    static final class Client {
        Object theWorld = new Object();
    }

    @RegisterExtension
    static final GlWindow WINDOW = new GlWindow(W, H);

    /** Red and blue of the middle pixel. */
    private static int[] pixel() {
        int rgb = GlWindow.rgb(W / 2, H / 2);
        return new int[] { rgb >> 16, rgb & 0xFF };
    }

    private static void clear(float r, float b) {
        GL11.glClearColor(r, 0F, b, 1F);
        GL11.glClear(GL11.GL_COLOR_BUFFER_BIT);
    }

    @Test
    void thePreviousFrameTrailsAtTheStrengthsOpacityUntilTheWorldUnloads() throws Exception {
        // The constructor is not accessible from here, so it is fetched by reflection and opened
        // with setAccessible.
        Constructor<RenderAccess> create = RenderAccess.class.getDeclaredConstructor(Class.class, Mappings.class, Object.class);
        create.setAccessible(true);
        Client client = new Client();
        RenderAccess access = create.newInstance(Client.class, Mappings.MCP, client);
        GameAccess game = (GameAccess) Proxy.newProxyInstance(GameAccess.class.getClassLoader(),
                new Class<?>[] { GameAccess.class },
                (proxy, method, args) -> "framebufferSize".equals(method.getName()) ? new int[] { W, H } : null);
        MotionBlurModule blur = new MotionBlurModule(game, access.new MotionBlur());

        clear(1F, 0F);
        blur.apply();
        // With nothing kept yet, the red frame stays as drawn.
        assertEquals(255, pixel()[0], 2, "the first frame only fills the kept picture");
        clear(0F, 1F);
        blur.apply();
        // Strength 5 draws the red frame at 45% over the blue one.
        int[] mixed = pixel();
        // 45% of 255 gives about 115 red, and the blue left over (55% of 255) gives about 140.
        assertEquals(115, mixed[0], 3);
        assertEquals(140, mixed[1], 3);

        client.theWorld = null;
        // This apply runs while the world is null, which drops the kept red frame.
        blur.apply();
        client.theWorld = new Object();
        clear(0F, 1F);
        blur.apply();
        // The blue frame is all that shows, so no red from before the change remains.
        assertEquals(0, pixel()[0], 2, "nothing kept across a world change");
        assertEquals(GL11.GL_NO_ERROR, GL11.glGetError());
    }
}
