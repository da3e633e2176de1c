/*
 * Checks the HUD text helpers. HudText.ellipsis fits a string or a run of pieces into a width
 * using a given measure, ServerAddressText.display formats the connected address, and PingText
 * gives a ping's text, unit and colour.
 */
package neutron.core.ui.hud;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.function.ToDoubleFunction;

import org.junit.jupiter.api.Test;

class HudTextTest {
    /** One unit per character. */
    private static final ToDoubleFunction<String> LENGTH = String::length;

    @Test
    void shortensWithAnEllipsisAndDropsTrailingSpaces() {
        assertEquals("Server", HudText.ellipsis("Server", LENGTH, 6));
        // Three characters plus the ellipsis fill width 4.
        assertEquals("Ser\u2026", HudText.ellipsis("Server", LENGTH, 4));
        // The text "a " plus the ellipsis would fit, but the trailing space is dropped.
        assertEquals("a\u2026", HudText.ellipsis("a bcd", LENGTH, 3));
        // Width 0.5 cannot hold even the ellipsis, so nothing is shown.
        assertEquals("", HudText.ellipsis("Server", LENGTH, 0.5f));
    }

    @Test
    void piecesAreFittedAsOneRunAndTheFirstAlwaysStays() {
        // The FPS plate: digits first, then the unit gets what is left.
        assertEquals(Arrays.asList("60", " f\u2026"), HudText.ellipsis(Arrays.asList("60", " fps", "x"), LENGTH, 5));
        // At width 0 the first piece stays as an empty string, while later pieces are dropped.
        assertEquals(Collections.singletonList(""), HudText.ellipsis(Arrays.asList("1234", " fps"), LENGTH, 0));
    }

    @Test
    void addressesDropThePortButKeepIpv6Literals() {
        assertEquals("mc.example.net", ServerAddressText.display("mc.example.net:25565", false, () -> false));
        assertEquals("[::1]", ServerAddressText.display("[::1]:25565", false, () -> false));
        // A bare IPv6 literal is kept whole rather than split into host and port.
        assertEquals("::1", ServerAddressText.display("::1", false, () -> false));
        assertEquals("Singleplayer", ServerAddressText.display(null, true, () -> true));
        assertEquals("Not connected", ServerAddressText.display("", true, () -> false));
    }

    @Test
    void anUnknownPingIsDimAndHasNoUnit() {
        // An unknown ping of -1 shows a dash, no unit and the dim colour.
        assertEquals("-", PingText.value(-1));
        assertEquals("", PingText.suffix(-1, "ms"));
        assertEquals(0x80FFFFFF, PingText.color(-1, 0xFFFFFFFF, 0x80FFFFFF, true));
        assertEquals(PingText.MEDIUM, PingText.color(150, 0xFFFFFFFF, 0x80FFFFFF, true));
        assertEquals(0xFFFFFFFF, PingText.color(700, 0xFFFFFFFF, 0x80FFFFFF, false));
    }
}
