/*
 * Checks the chat view's pure helpers with fixed inputs: timestamp text built from a formatter and
 * colour flags, background colour and slide offset from elapsed nanoseconds, and whether a new
 * line folds into the one before it, with its repeat count suffix. Every call is static, so no
 * game or screen is needed.
 */
package neutron.core.module.mods.chat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

import org.junit.jupiter.api.Test;

import neutron.core.features.chat.ChatDecoration;

/** Chat timestamps, the background fade and slide-in, and duplicate compaction. */
class ChatViewTest {
    /** 2024-03-09 13:05:07 UTC. */
    private static final long MOMENT = 1709989507000L;

    @Test
    void timestampsFollowTheClockSettingsAndChatColours() {
        DateTimeFormatter twelve = ChatDecoration.timeFormat(true, false, true, ZoneOffset.UTC);
        // With chat colours on, the given style prefix leads the stamp and a reset code follows
        // it; MOMENT is 13:05 UTC, which the 12-hour clock shows as 1:05 PM.
        assertEquals("§7§o[1:05 PM] §r", ChatView.stamp(twelve, MOMENT, "§7§o", true, true));
        DateTimeFormatter full = ChatDecoration.timeFormat(false, true, true, ZoneOffset.UTC);
        // AM/PM only goes with the 12-hour clock; without chat colours the style codes go too.
        assertEquals("13:05:07 ", ChatView.stamp(full, MOMENT, "§7", false, false));
    }

    @Test
    void backgroundOpacityScalesOnlyTheGameAlphaAndTheSlideEasesToZero() {
        // The game's alpha 0x80 scaled by 0.5 becomes 0x40, while the RGB of the second argument
        // passes through unchanged.
        assertEquals(0x40123456, ChatDecoration.background(0x80000000, 0x123456, 0.5F));
        double duration = 1.0E9 / 3;
        assertEquals(9F, ChatDecoration.slide(0L, duration));
        // Halfway through, the offset is 1.125, which is 9 × 0.5³; by twice the duration it has
        // reached 0.
        assertEquals(1.125F, ChatDecoration.slide((long) (duration / 2), duration), 1e-4F);
        assertEquals(0F, ChatDecoration.slide((long) duration * 2, duration));
    }

    @Test
    void repeatsFoldWithinTheWindowExceptBlankAndSeparatorLines() {
        // The previous line at 10 000 and the new one at 15 000 are 5 000 apart, inside the 10 000
        // window; at 25 000 the gap of 15 000 falls outside, yet a previous time of −1 still
        // folds.
        assertTrue(ChatView.repeats("hi", "hi", 15_000L, 10_000L, 10_000L, false, false));
        assertFalse(ChatView.repeats("hi", "hi", 25_000L, 10_000L, 10_000L, false, false), "outside the window");
        assertTrue(ChatView.repeats("hi", "hi", 25_000L, -1L, 10_000L, false, false), "unknown time");
        assertFalse(ChatView.repeats("hi", "Hi", 0L, 0L, 0L, false, false));
        assertFalse(ChatView.repeats("  ", "  ", 0L, 0L, 0L, true, false));
        assertFalse(ChatView.repeats("-----------", "-----------", 0L, 0L, 0L, false, true));
        assertTrue(ChatView.repeats("-----------", "-----------", 0L, 0L, 0L, false, false));
        assertFalse(ChatView.separator("abcd"));
        assertEquals(" §7(x3)", ChatView.suffix(3, true));
        // A count of 1 gets no suffix at all.
        assertEquals("", ChatView.suffix(1, true));
    }
}
