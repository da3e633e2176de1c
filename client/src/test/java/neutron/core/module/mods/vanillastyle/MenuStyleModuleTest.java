package neutron.core.module.mods.vanillastyle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;

import neutron.core.game.GameAccess;
import neutron.core.ui.render.Renderer;
import neutron.core.ui.theme.MenuStyle;
import neutron.core.ui.theme.Theme;
import neutron.test.GlWindow;

import org.junit.jupiter.api.Test;
import org.lwjgl.opengl.GL11;

/** Which menu parts the vanilla menu style takes over, and where it paints them. */
class MenuStyleModuleTest {
    private static final int W = 200, H = 120, SCALE = 2;

    /** A game at GUI scale 2 in the window's size; no other call is expected. */
    private static GameAccess game() {
        return (GameAccess) Proxy.newProxyInstance(GameAccess.class.getClassLoader(),
                new Class<?>[] { GameAccess.class }, (proxy, method, args) -> {
                    if (method.getName().equals("guiScale")) return SCALE;
                    if (method.getName().equals("scaledSize")) return new int[] {W / SCALE, H / SCALE};
                    throw new UnsupportedOperationException(method.getName());
                });
    }

    @Test
    void partsAreTakenOnlyWhenTheirStyleIsOnAndTheyCarryWhatTheyNeed() {
        MenuStyle style = new MenuStyle();
        assertTrue(MenuStyleModule.accepts(style, 1));
        style.font.set(false);
        assertFalse(MenuStyleModule.accepts(style, 1));
        assertTrue(MenuStyleModule.accepts(style, 2));
        style.lists.set(false);
        assertFalse(MenuStyleModule.accepts(style, 5));
        assertFalse(MenuStyleModule.accepts(style, 8));
        // Declined before anything is painted: an unlabelled button and a strip that is not
        // opaque are left to the game.
        MenuStyleModule module = new MenuStyleModule(game());
        assertFalse(module.draw(null, style, new Object(), 0, 0, 0, 200, 20, 1, ""));
        assertFalse(module.draw(null, style, new Object(), 6, 0, 0, 100, 30, 128, null));
        assertEquals(30, MenuPart.pixels(10, 3));
    }

    @Test
    void aListBackgroundIsPaintedBetweenItsEdgesInPixels() {
        GlWindow.open(W, H);
        MenuStyleModule module = new MenuStyleModule(game());
        Renderer renderer = new Renderer(new Theme());
        try {
            renderer.init();
            guiProjection();
            GL11.glClearColor(0f, 0f, 0f, 1f);
            GL11.glClear(GL11.GL_COLOR_BUFFER_BIT);
            MenuStyle style = new MenuStyle();
            // Part 5 passes left, top, right and bottom: GUI 10..60 by 10..40, pixels 20..120 by
            // 20..80.
            assertTrue(module.draw(renderer, style, new Object(), 5, 10, 10, 60, 40, 0, null));
            int tile = style.tile.argb();
            int alpha = tile >>> 24;
            // The tile colour at its opacity over the black background.
            int expected = ((tile >> 16 & 0xff) * alpha / 255) << 16 | ((tile >> 8 & 0xff) * alpha / 255) << 8
                    | (tile & 0xff) * alpha / 255;
            assertClose(expected, GlWindow.rgb(70, 50));
            assertClose(expected, GlWindow.rgb(21, 21));
            assertEquals(0, GlWindow.rgb(18, 50));
            assertEquals(0, GlWindow.rgb(122, 50));
            assertEquals(0, GlWindow.rgb(70, 82));
            assertEquals(GL11.GL_NO_ERROR, GL11.glGetError());
        } finally {
            module.dispose();
            renderer.dispose();
            GlWindow.close();
        }
    }

    @Test
    void theWorldSplashFillsItsBarToTheProgress() {
        GlWindow.open(W, H);
        MenuStyleModule module = new MenuStyleModule(game());
        Renderer renderer = new Renderer(new Theme());
        try {
            renderer.init();
            guiProjection();
            MenuStyle style = new MenuStyle();
            // The bar spans GUI 0..100 (the whole window) with its accent line at pixels 92 to 96.
            module.splash(renderer, style, 50);
            assertClose(style.accent.get(), GlWindow.rgb(40, 94));
            assertTrue((GlWindow.rgb(160, 94) & 0xff) < 0x60, "the dark track, not the accent, past half");
            module.splash(renderer, style, 100);
            assertClose(style.accent.get(), GlWindow.rgb(160, 94));
        } finally {
            module.dispose();
            renderer.dispose();
            GlWindow.close();
        }
    }

    /** The game's GUI projection: GUI units scaled by 2 onto the window. */
    private static void guiProjection() {
        GL11.glMatrixMode(GL11.GL_PROJECTION);
        GL11.glLoadIdentity();
        GL11.glOrtho(0, W / (double) SCALE, H / (double) SCALE, 0, -1, 1);
        GL11.glMatrixMode(GL11.GL_MODELVIEW);
        GL11.glLoadIdentity();
    }

    private static void assertClose(int expected, int actual) {
        for (int shift = 0; shift <= 16; shift += 8) {
            int difference = Math.abs((expected >> shift & 0xff) - (actual >> shift & 0xff));
            assertTrue(difference <= 2, Integer.toHexString(expected) + " vs " + Integer.toHexString(actual));
        }
    }
}
