/*
 * Feeds Recorder frames as channel, bytes, a play flag and a time, and reads back the file that
 * its factory opened. The checks show when a recording starts, that frames from other channels are
 * left out, and that frame times are relative to the start.
 */
package neutron.core.module.mods.replaymod;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import neutron.core.replay.ReplayFile;

class RecorderTest {
    @TempDir Path dir;

    private Recorder recorder() {
        // The factory names the file after the start time, so a recording that starts at 1000 is
        // read from "1000" plus the extension.
        return new Recorder(now -> new ReplayFile.Writer(dir.resolve(now + ReplayFile.EXTENSION), "s", false, now));
    }

    @Test
    void serverRecordingStartsAtJoinAfterLoginAndKeepsToItsChannel() throws Exception {
        Recorder recorder = recorder();
        Object server = new Object(), other = new Object();
        // Login: id 1 is the encryption request there, which must not start a recording.
        recorder.frame(server, new byte[]{1, 7}, false, 100);
        assertFalse(recorder.recording());
        // After the id 2 frame on the login channel, the next id 1 frame at 1000 starts the
        // recording.
        recorder.frame(server, new byte[]{2, 0}, false, 110);
        recorder.frame(server, new byte[]{1, 8}, false, 1000);
        assertTrue(recorder.recording());
        // This frame comes from another channel, so it is not written.
        recorder.frame(other, new byte[]{3}, false, 1100);
        recorder.frame(server, new byte[]{4}, false, 1500);
        recorder.stop();
        assertFalse(recorder.recording());
        List<ReplayFile.Frame> frames = ReplayFile.read(dir.resolve("1000" + ReplayFile.EXTENSION)).frames;
        assertEquals(2, frames.size());
        assertEquals(0, frames.get(0).time);
        // Frame 4 came at 1500, 500 ms after the start at 1000.
        assertEquals(500, frames.get(1).time);
        assertArrayEquals(new byte[]{4}, frames.get(1).data);
    }

    @Test
    void playFramesStartAtJoinWithoutLogin() {
        Recorder recorder = recorder();
        Object local = new Object();
        // With the play flag set there is no login phase, and an id 1 frame alone starts the
        // recording.
        recorder.frame(local, new byte[]{5}, true, 0);
        assertFalse(recorder.recording());
        recorder.frame(local, new byte[]{1}, true, 10);
        assertTrue(recorder.recording());
        assertSame(local, recorder.channel());
        recorder.stop();
    }
}
