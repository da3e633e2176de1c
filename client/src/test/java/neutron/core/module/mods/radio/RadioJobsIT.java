package neutron.core.module.mods.radio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import neutron.stubs.radio.RadioStation;
import neutron.test.GameProcess;

/**
 * The Radio module through the running program, on the game stand-in whose class path
 * holds the sound device stand-in (stubs/sound), which prints what its lines play: the stream named
 * in radio-url.txt plays once the module's switch is clicked in the menu, louder after its Volume
 * slider is moved up, and stops when the switch is clicked again. The game's own sounds play on the
 * same device. Clicks are window pixels of the 854x480 stand-in.
 */
class RadioJobsIT {
    static final Duration START = Duration.ofSeconds(90);
    static final Duration STEP = Duration.ofSeconds(20);
    /** What the device prints for each second of the station (asked for 16 kHz) and of the game's tones (22.05 kHz). */
    static final String RADIO = "SourceDataLine playing PCM_SIGNED 16000.0 Hz, 16 bit, mono",
            GAME = "SourceDataLine playing PCM_SIGNED 22050.0 Hz, 16 bit, mono";

    @TempDir
    static Path home;
    static RadioStation station;
    static GameProcess game;

    @BeforeAll
    static void start() throws Exception {
        station = new RadioStation(0);
        Path file = home.resolve(".minecraft/neutron/radio-url.txt");
        Files.createDirectories(file.getParent());
        Files.writeString(file, "# the station\nhttp://127.0.0.1:" + station.port() + "/station.wav?rate=16000\n");
        game = GameProcess.start(true, "", home);
        game.await("[Neutron] [boot] core started", START);
    }

    @AfterAll
    static void stop() throws Exception {
        if (game != null) game.close();
        if (station != null) station.close();
    }

    @Test
    void theStreamPlaysLouderAfterTheVolumeIsRaisedAndStops() throws Exception {
        // The menu (right shift), searched for the module: its card first, switch and gear below.
        send("key 54");
        send("type radio");
        int mark = game.output().length();
        send("click 305 192");
        double half = level(RADIO, mark, 2);
        assertEquals(1, station.listeners());
        // The Volume slider, from 50 to near its right end.
        send("click 382 192");
        Thread.sleep(1000);
        int raised = game.output().length();
        send("click 655 157");
        assertTrue(half > 0.05, "level " + half);
        await("a louder second", () -> {
            for (int at = raised; (at = game.output().indexOf(RADIO, at + 1)) >= 0; ) if (level(at) > 1.5 * half) return true;
            return false;
        });
        send("click 191 63");
        int stop = game.output().length();
        send("click 305 192");
        await("the line closed", () -> game.output().indexOf("[SOUND DEVICE] closed SourceDataLine", stop) >= 0);
        await("the station left", () -> station.listeners() == 0);
    }

    @Test
    void theGamesOwnSoundPlaysOnTheDevice() throws Exception {
        int mark = game.output().length();
        game.send("sound mob.zombie.say");
        // Its own line: opened, played (a tone, not silence), closed.
        await("the sound's line closed", () -> {
            int opened = game.output().indexOf("[SOUND DEVICE] opened SourceDataLine", mark);
            return opened >= 0 && game.output().indexOf("[SOUND DEVICE] closed SourceDataLine", opened) >= 0;
        });
        assertTrue(level(GAME, mark, 1) > 0.01);
    }

    /** The level of the n-th second played after the output mark (the first may hold the start of a change). */
    static double level(String line, int mark, int n) throws Exception {
        int[] at = {mark};
        for (int i = 0; i < n; i++) {
            await("a second played", () -> {
                int next = game.output().indexOf(line, at[0] + 1);
                if (next >= 0) at[0] = next;
                return next >= 0;
            });
        }
        return level(at[0]);
    }

    /** The level printed on the output line starting at that index. */
    static double level(int at) {
        String played = game.output().substring(at).split("\n", 2)[0];
        return Double.parseDouble(played.substring(played.lastIndexOf(' ') + 1));
    }

    static void send(String command) throws Exception {
        game.send(command);
        Thread.sleep(800);
    }

    static void await(String what, Callable<Boolean> done) throws Exception {
        long end = System.nanoTime() + STEP.toNanos();
        while (!done.call()) {
            if (System.nanoTime() > end) throw new AssertionError("Timed out waiting for " + what + "; output:\n" + game.output());
            Thread.sleep(100);
        }
    }
}
