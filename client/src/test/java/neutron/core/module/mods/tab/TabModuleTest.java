/*
 * Checks TabModule's ping text and the colour it gives a latency.
 */
package neutron.core.module.mods.tab;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** The numeric ping text and its colour buckets. */
class TabModuleTest {

    @Test
    void pingTextAndColourByLatency() {
        TabModule tab = new TabModule(null, null, null);
        // A ping of -1 reads as unknown: a dash, and an opaque grey colour.
        assertEquals("-", TabModule.pingText(-1));
        assertEquals("42", TabModule.pingText(42));
        assertEquals(0xFFAAAAAA, tab.color(-1));
        // The colour steps at 150; 300 and 600 fall in later buckets.
        assertEquals(0x0055FF55, tab.color(149));
        assertEquals(0x00FFFF55, tab.color(150));
        assertEquals(0x00FF5555, tab.color(300));
        assertEquals(0x00AA0000, tab.color(600));
        // With the dynamic setting off, a ping of 600 gets the fixed colour.
        tab.getSetting("Dynamic Ping Color").fromJson(false);
        assertEquals(0x00FFFFFF, tab.color(600), "fixed Ping Color");
    }
}
