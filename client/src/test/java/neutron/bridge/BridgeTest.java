/*
 * Checks the static hook entry points of Bridge in two states: with no handler, where each hook
 * hands back the vanilla value it was given or a fixed default, and with an anonymous Handler
 * installed, where the methods it overrides take the call and the rest keep their defaults. The
 * handler is static state shared by every test, so it is cleared after each one.
 */
package neutron.bridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class BridgeTest {
    @AfterEach
    void uninstall() {
        // The handler is static, so without this a handler installed by one test would still
        // answer the hooks in the next.
        Bridge.setHandler(null);
    }

    @Test
    void withoutHandlerHooksGiveTheVanillaResult() {
        assertEquals(70f, Bridge.fieldOfView(70f, true));
        assertEquals("Steve", Bridge.nametagText(null, "Steve", 1, 2, 3, null));
        // The two ints come back packed into one long, the first in the high 32 bits and the
        // second in the low: 7 << 32 | 9 is 30064771081.
        assertEquals((7L << 32) | 9L, Bridge.guiScaleLayout(null, 7, 9));
        // Cancel hooks do not cancel; the particle-admit and sprite-animate hooks admit.
        assertFalse(Bridge.hideNametag());
        assertFalse(Bridge.styleMenu(null, 0, 0, 0, 20, 20, 1, "Done"));
        assertTrue(Bridge.visualAdmit(null));
        assertTrue(Bridge.visualAnimate(null));
        // A begin hook gives no context, and an end hook still runs a context it is handed.
        assertNull(Bridge.beginGuiScaleDraw(null, false));
        AtomicInteger ended = new AtomicInteger();
        Bridge.endGuiScaleDraw(ended::incrementAndGet);
        // The null context that follows must be passed over without counting or throwing, so the
        // counter stays at 1.
        Bridge.endGuiScaleDraw(null);
        assertEquals(1, ended.get());
    }

    @Test
    void installedHandlerReceivesTheCallUntilRemoved() {
        Object screen = new Object();
        // A one-element array, because the anonymous handler cannot assign a local variable but
        // can store into an array it captures.
        Object[] seen = new Object[1];
        Bridge.setHandler(new Bridge.Handler() {
            @Override
            public float fieldOfView(float vanilla, boolean flag) {
                return vanilla * 2;
            }

            @Override
            public void clickGuiClosed(Object closed) {
                seen[0] = closed;
            }

            @Override
            public boolean hideNametag() {
                // Throws so the test can show that a handler's exception reaches the caller of
                // Bridge.hideNametag rather than being swallowed.
                throw new IllegalStateException("handler failed");
            }
        });
        // The handler doubles the vanilla 70 to 140; this override ignores the flag.
        assertEquals(140f, Bridge.fieldOfView(70f, false));
        Bridge.clickGuiClosed(screen);
        assertSame(screen, seen[0]);
        // Methods the handler leaves alone keep their vanilla default; its exceptions propagate.
        assertEquals("Steve", Bridge.nickHiderText("Steve"));
        assertThrows(IllegalStateException.class, Bridge::hideNametag);
        // Removing the handler puts the hook back on its vanilla result, 70.
        Bridge.setHandler(null);
        assertEquals(70f, Bridge.fieldOfView(70f, false));
    }
}
