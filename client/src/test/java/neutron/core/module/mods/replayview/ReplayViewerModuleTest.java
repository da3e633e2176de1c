/*
 * Drives ReplayViewerModule through a GameAccess proxy and a GameBridge fake, both of which log
 * what they are asked to do into events. The game directory points at a temporary folder holding
 * one replay with frames at 0, 3000 and 8000. The test opens the replay center, starts playback
 * with Enter, pauses with Space, seeks with the arrow keys and then disables the module. Each step
 * checks the resulting sequence of screen, start, frame and end events.
 */
package neutron.core.module.mods.replayview;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.input.Keyboard;

import neutron.core.game.GameAccess;
import neutron.core.replay.ReplayFile;
import neutron.core.replay.spi.GameBridge;
import neutron.core.replay.spi.ReplayScreenHost;
import neutron.spi.port.ReplayFrameCapture;

class ReplayViewerModuleTest {
    @TempDir Path dir;
    private final List<String> events = new ArrayList<>();

    private final GameAccess game = (GameAccess) Proxy.newProxyInstance(GameAccess.class.getClassLoader(),
            new Class<?>[]{GameAccess.class}, (proxy, method, args) -> {
                // gameDirectory and closeScreen are answered, every other boolean method returns
                // false and the rest return null.
                switch (method.getName()) {
                    case "gameDirectory": return dir;
                    case "closeScreen": events.add("close screen"); return null;
                    default: return method.getReturnType() == boolean.class ? false : null;
                }
            });

    private final GameBridge bridge = new GameBridge() {
        public ReplayScreenHost screenHost() { return null; }
        public void showScreen(ReplayScreenHost host) { events.add("screen"); }
        public boolean isPlayback(Object manager) { return false; }
        public ReplayFrameCapture.Pixels readFrame() { return null; }
        public Playback startPlayback() {
            events.add("start");
            return new Playback() {
                public void deliver(byte[] frame) { events.add("frame " + frame[0]); }
                public void discardOutbound() {}
                public boolean placeCamera(double x, double y, double z, float yaw, float pitch) { return true; }
                public double[] cameraPose() { return null; }
                public void close() { events.add("end"); }
            };
        }
    };

    @Test
    void centerOpensTheNewestReplayAndItsControlsPauseSeekAndExit() throws Exception {
        // The file is stamped a second ahead of the current time, and the notice below counts it
        // as one new replay.
        try (ReplayFile.Writer out = new ReplayFile.Writer(dir.resolve("replays/one" + ReplayFile.EXTENSION), "", false, System.currentTimeMillis() + 1000)) {
            out.write(0, new byte[]{1});
            out.write(3000, new byte[]{2});
            out.write(8000, new byte[]{3});
        }
        // Messages from the viewer are dropped.
        ReplayViewerModule viewer = new ReplayViewerModule(game, bridge, message -> {});
        assertEquals("Replays (1 new)", viewer.replayNotice());

        viewer.openReplayCenter();
        assertEquals(List.of("screen"), events);
        // Escape returns false, while Enter returns true and starts the replay.
        assertFalse(viewer.replayScreenKeyTyped('\n', Keyboard.KEY_ESCAPE));
        assertTrue(viewer.replayScreenKeyTyped('\n', Keyboard.KEY_RETURN));
        assertTrue(viewer.inReplay());
        assertTrue(viewer.hideVanillaHud());
        // Starting a playback delivers the frame due at 0 at once.
        assertEquals(List.of("screen", "start", "frame 1"), events);

        events.clear();
        viewer.replayScreenKeyTyped(' ', Keyboard.KEY_SPACE);
        // Once Space has been pressed, world ticks are reported as skipped.
        assertTrue(viewer.skipWorldTick(new Object()));
        viewer.replayScreenKeyTyped(' ', Keyboard.KEY_RIGHT);
        viewer.replayScreenKeyTyped(' ', Keyboard.KEY_RIGHT);
        // Each Right press delivers the next frame, 3000 and then 8000.
        assertEquals(List.of("frame 2", "frame 3"), events);
        events.clear();
        viewer.replayScreenKeyTyped(' ', Keyboard.KEY_LEFT);
        // Seeking back ends the playback, starts a new one and replays frames 1 and 2, so the new
        // position is at least 3000 and below 8000; the screen is then shown again.
        assertEquals(List.of("end", "start", "frame 1", "frame 2", "screen"), events);

        events.clear();
        viewer.setEnabled(false);
        assertFalse(viewer.inReplay());
        // Disabling ends the running playback and closes the screen.
        assertEquals(List.of("end", "close screen"), events);
    }
}
