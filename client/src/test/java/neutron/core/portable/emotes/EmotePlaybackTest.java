/*
 * Checks EmotePlayback for the WAVE emote. An emote counts as active from its start until, but not
 * at, start plus its duration. Its pose weight is 0 at both edges and 1 at the middle.
 */
package neutron.core.portable.emotes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** When an emote plays and how strongly it replaces the game's pose. */
class EmotePlaybackTest {

    @Test
    void activeFromStartUntilDurationAndBlendedAtBothEnds() {
        // Start is 5 s, so start - 1 is still a positive time.
        long start = 5_000_000_000L;
        EmotePlayback wave = new EmotePlayback(Emote.WAVE, start);
        long duration = Emote.WAVE.durationNanos;
        assertFalse(wave.active(start - 1));
        assertTrue(wave.active(start));
        assertTrue(wave.active(start + duration - 1));
        assertFalse(wave.active(start + duration));
        assertEquals(0f, wave.pose(start).weight);
        // Both 100 ms after the start and 100 ms before the end the weight is 0.5, checked to
        // within 1e-4.
        assertEquals(0.5f, wave.pose(start + 100_000_000L).weight, 1e-4f);
        assertEquals(1f, wave.pose(start + duration / 2).weight);
        assertEquals(0.5f, wave.pose(start + duration - 100_000_000L).weight, 1e-4f);
        assertEquals(0f, wave.pose(start + duration).weight);
    }
}
