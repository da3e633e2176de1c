/*
 * Defines the class bytes that ScreenClass.generate builds for the MCP mappings in a child class
 * loader, creates an instance as a GuiScreen, and checks that drawing and key input go through the
 * static Bridge handler. The installed handler copies its draw arguments into an array and takes
 * every key except code 1. The test GuiScreen exposes vanillaKey, which the assertions read as the
 * last key code passed on to the vanilla keyTyped, or -1 while none has been. The handler is
 * global state, so it is cleared after each test.
 */
package neutron.core.hook;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.lang.reflect.Method;

import net.minecraft.client.gui.GuiScreen;
import neutron.bridge.Bridge;
import neutron.core.mapping.Mappings;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Defines the generated click GUI screen against the test GuiScreen, as CoreLoader would. */
class ScreenClassTest {
    /**
     * The parent is the test's own loader, so the generated class resolves GuiScreen and Bridge to
     * the same classes the test uses; the subclass exists because defineClass is protected.
     */
    private static final class Definer extends ClassLoader {
        Definer() {
            super(ScreenClassTest.class.getClassLoader());
        }

        /**
         * A null name lets defineClass take the class name from the bytes themselves.
         */
        Class<?> define(byte[] bytes) {
            return defineClass(null, bytes, 0, bytes.length);
        }
    }

    /**
     * Bridge.setHandler sets static state, so a handler left installed here would leak into later
     * tests.
     */
    @AfterEach
    void uninstall() {
        Bridge.setHandler(null);
    }

    @Test
    void generatedScreenDrawsAndTypesThroughTheBridge() throws Exception {
        // asSubclass throws ClassCastException at once if the generated class does not extend
        // GuiScreen, and getConstructor needs a public no-argument constructor.
        GuiScreen screen = (GuiScreen) new Definer().define(ScreenClass.generate(Mappings.MCP))
                .asSubclass(GuiScreen.class).getConstructor().newInstance();
        // getMethod finds only public methods, so the generated override of keyTyped must be
        // public.
        Method keyTyped = screen.getClass().getMethod("keyTyped", char.class, int.class);
        // The six slots match the six arguments that clickGuiDraw receives.
        Object[] drawn = new Object[6];
        Bridge.setHandler(new Bridge.Handler() {
            @Override
            public void clickGuiDraw(Object s, int mouseX, int mouseY, int width, int height, float partialTicks) {
                Object[] args = {s, mouseX, mouseY, width, height, partialTicks};
                System.arraycopy(args, 0, drawn, 0, args.length);
            }

            @Override
            public boolean clickGuiKeyTyped(Object s, char character, int keyCode) {
                // Returning true takes the key. Returning false for key code 1 declines it and
                // leaves it to the vanilla path.
                return keyCode != 1;
            }
        });
        screen.drawScreen(5, 6, 0.5f);
        // The generated draw passes the screen itself, the mouse position 5 and 6, a size of 320
        // by 240 and the partial ticks 0.5 to the handler unchanged.
        assertArrayEquals(new Object[]{screen, 5, 6, 320, 240, 0.5f}, drawn);
        assertFalse(screen.doesGuiPauseGame());

        // A key the client takes never reaches the vanilla keyTyped; one it declines (here
        // Escape) does, as every key does while no handler is installed.
        keyTyped.invoke(screen, 'a', 30);
        // Key 30 was taken by the handler, so vanillaKey still holds -1.
        assertEquals(-1, screen.vanillaKey);
        keyTyped.invoke(screen, '\u001b', 1);
        assertEquals(1, screen.vanillaKey);
        // Clearing the handler here shows the fallback: with no handler installed, key 30 reaches
        // vanilla.
        Bridge.setHandler(null);
        keyTyped.invoke(screen, 'a', 30);
        assertEquals(30, screen.vanillaKey);
    }
}
