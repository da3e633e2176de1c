/*
 * Builds a ReplayTimeline over four frames at 0, 100, 200 and 300 ms whose Sink logs "restart" and
 * each frame's first byte. The first test checks that advance delivers frames at the current speed
 * and stops while paused. The second checks that seek forward catches up and that seek back
 * restarts from the first frame.
 */
package neutron.core.module.mods.replayview;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import neutron.core.replay.ReplayFile;

class ReplayTimelineTest {
    private final List<String> sink = new ArrayList<>();

    private ReplayTimeline timeline() throws Exception {
        List<ReplayFile.Frame> frames = List.of(new ReplayFile.Frame(0, new byte[]{0}),
                new ReplayFile.Frame(100, new byte[]{1}), new ReplayFile.Frame(200, new byte[]{2}),
                new ReplayFile.Frame(300, new byte[]{3}));
        ReplayTimeline timeline = new ReplayTimeline(frames, 300, new ReplayTimeline.Sink() {
            @Override public void restart() { sink.add("restart"); }
            @Override public void deliver(byte[] frame) { sink.add(String.valueOf(frame[0])); }
        });
        // begin already delivers the frame at 0, so every list below starts with "0".
        timeline.begin();
        return timeline;
    }

    @Test
    void playingDeliversDueFramesAtSpeedAndNotWhilePaused() throws Exception {
        ReplayTimeline timeline = timeline();
        assertEquals(List.of("0"), sink);
        // At 1x the time is 99, one short of the frame at 100.
        timeline.advance(99);
        assertEquals(1, timeline.delivered());
        timeline.nextSpeed(); // 1x -> 2x
        // At 2x, 50 ms moves the time 100 to 199, which delivers frame 1 but not frame 2 at 200.
        timeline.advance(50);
        assertEquals(List.of("0", "1"), sink);
        timeline.paused(true);
        timeline.advance(1000);
        assertEquals(2, timeline.delivered());
        timeline.paused(false);
        // 1000 ms runs past the 300 ms end, so the time stops at 300.
        timeline.advance(1000);
        assertTrue(timeline.ended());
        assertEquals(300, timeline.time());
    }

    @Test
    void seekingForwardCatchesUpAndBackRestartsFromTheStart() throws Exception {
        ReplayTimeline timeline = timeline();
        // Frames up to 250 are due, so 1 and 2 follow the 0 from begin.
        timeline.seek(250);
        assertEquals(List.of("0", "1", "2"), sink);
        sink.clear();
        // Going back means restarting and delivering every frame again up to 120.
        timeline.seek(120);
        assertEquals(List.of("restart", "0", "1"), sink);
        assertEquals(120, timeline.time());
        sink.clear();
        // Even a negative target delivers the frame at 0 after the restart.
        timeline.seek(-50);
        assertEquals(List.of("restart", "0"), sink);
        timeline.seek(5000);
        assertEquals(300, timeline.time());
        assertTrue(timeline.ended());
    }
}
