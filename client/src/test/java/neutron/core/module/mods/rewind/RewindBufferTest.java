/*
 * Drives RewindBuffer through a join, later frames and clip requests, checking which frames a clip
 * returns, how their times are shifted, and how a byte budget drops old frames.
 */
package neutron.core.module.mods.rewind;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

import neutron.core.replay.ReplayFile;

class RewindBufferTest {
    @Test
    void clipKeepsWindowSpacingAndFoldsOlderFramesToTheStart() {
        RewindBuffer buffer = new RewindBuffer(1000);
        buffer.add(0, new byte[]{9}); // before any join: no world, not kept
        buffer.join(1000, new byte[]{1});
        buffer.add(2000, new byte[]{2});
        buffer.add(8000, new byte[]{3});
        buffer.add(9500, new byte[]{4});
        // A 5000 window ending at 10000 starts at 5000: the frames at 1000 and 2000 fold to 0, and
        // 8000 and 9500 become 3000 and 4500.
        List<ReplayFile.Frame> clip = buffer.clip(10_000, 5000);
        assertEquals(4, clip.size());
        assertArrayEquals(new int[]{0, 0, 3000, 4500}, clip.stream().mapToInt(f -> f.time).toArray());
        assertEquals(1, clip.get(0).data[0]);
        // A window reaching back past the join starts at the join.
        assertEquals(1000, buffer.clip(10_000, 60_000).get(1).time);
    }

    @Test
    void budgetDropsOldestFramesButNeverTheJoin() {
        RewindBuffer buffer = new RewindBuffer(4);
        buffer.join(0, new byte[]{1, 0, 0, 0, 0, 0});
        buffer.add(10, new byte[]{2, 2});
        buffer.add(20, new byte[]{3, 3});
        buffer.add(30, new byte[]{4, 4});
        // Three 2-byte frames over a budget of 4 leave 4 counted bytes, so the six-byte join frame
        // is not in that count.
        assertEquals(4, buffer.bytes());
        List<ReplayFile.Frame> clip = buffer.clip(30, 1000);
        assertEquals(3, clip.size());
        assertEquals(1, clip.get(0).data[0]);
        assertEquals(3, clip.get(1).data[0]);
        buffer.clear();
        assertTrue(buffer.clip(30, 1000).isEmpty());
    }
}
