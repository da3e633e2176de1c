package neutron.core.module.mods;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import neutron.core.replay.ReplayFile;
import neutron.stubs.servers.GameServer;
import neutron.test.GameProcess;

/**
 * The replay jobs once joined, on the game stand-in with one start for the class: Replay
 * Mod records a session on the game server stand-in (raw frames at the game's decoder) and a
 * singleplayer session (packets on the local connection) into replay files; Rewind saves the last
 * moments; the Replay Center, opened from its title-screen button, plays a replay back with the
 * flying camera and exports its frames. Clicks are window pixels of the 854x480 stand-in.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ReplayJobsIT {
    static final Duration START = Duration.ofSeconds(90);
    static final Duration STEP = Duration.ofSeconds(30);
    static final int JOIN_GAME = 0x01, CHAT = 0x02, SPAWN_MOB = 0x0F;

    @TempDir
    static Path home;
    static GameProcess game;
    static GameServer server;

    @BeforeAll
    static void start() throws Exception {
        server = new GameServer(0, "Replay server", 20);
        Path config = home.resolve(".config/neutron/config.json");
        Files.createDirectories(config.getParent());
        // Rewind saves with F8 (Senden has F7); F9 opens the Replay Center.
        Files.writeString(config, "{\"modules\": {\"Replay Mod\": {\"enabled\": true},"
                + " \"Rewind\": {\"enabled\": true, \"settings\": {\"Save Key\": 66}},"
                + " \"Replay Viewer\": {\"enabled\": true, \"settings\": {\"Open Replay Center\": 67}}}}",
                StandardCharsets.UTF_8);
        game = GameProcess.start(true, "", home);
        game.await("[Neutron] [boot] core started", START);
    }

    @AfterAll
    static void stop() throws Exception {
        if (game != null) game.close();
        if (server != null) server.close();
    }

    @Test
    @Order(1)
    void replayModRecordsAServerSession() throws Exception {
        game.send("join 127.0.0.1:" + server.port());
        // The server's first entity id is the player's, so the join has been played once it shows.
        await("the join", () -> state().contains(" id=1 "));
        Thread.sleep(300);
        server.chat("first line");
        awaitCount("[CHAT] first line", 1);
        Thread.sleep(1200);
        server.chat("second line");
        awaitCount("[CHAT] second line", 1);
        leaveToTitle();
        ReplayFile.Recording recording = ReplayFile.read(saved("Replay saved: (\\S+)", 1));
        assertEquals(JOIN_GAME, ReplayFile.packetId(recording.frames.get(0).data));
        assertEquals(2, ids(recording).stream().filter(id -> id == CHAT).count(), ids(recording).toString());
        assertFalse(recording.meta.singleplayer);
        assertTrue(recording.meta.duration >= 1000, "duration " + recording.meta.duration);
    }

    @Test
    @Order(2)
    void rewindSavesTheLastMomentsOfPlay() throws Exception {
        // The title screen's Singleplayer button; the integrated server's first entity id is the player's.
        game.send("click 427 164");
        await("the singleplayer join", () -> state().contains(" id=100000 "));
        game.send("chat rewind line");
        awaitCount("[CHAT] rewind line", 1);
        game.send("spawn zombie 3 4 3 Zed");
        Thread.sleep(300);
        game.send("key 66");
        ReplayFile.Recording clip = ReplayFile.read(saved("Rewind saved (\\S+)", 1));
        List<Integer> ids = ids(clip);
        assertEquals(JOIN_GAME, ids.get(0));
        assertTrue(ids.contains(CHAT) && ids.contains(SPAWN_MOB), ids.toString());
        assertTrue(clip.meta.singleplayer);
    }

    @Test
    @Order(3)
    void replayCenterPlaysAReplayWithTheCamera() throws Exception {
        leaveToTitle();
        assertTrue(ReplayFile.read(saved("Replay saved: (\\S+)", 2)).meta.singleplayer);
        Thread.sleep(500);
        // The title screen's Replays button opens the center; Enter plays the newest, the rewind clip.
        game.send("click 427 356");
        game.send("key 28");
        awaitCount("[CHAT] rewind line", 2);
        // The replay's world closed the center; the camera flies with the movement keys (real X
        // keys: the camera reads the keyboard's state) and goes through the ground, as no player can.
        await("the center closed", () -> state().contains("screen=none"));
        GameProcess.xdotool("search", "--name", "^Minecraft 1.8.9$", "windowfocus");
        GameProcess.xdotool("keydown", "Shift_L");
        Thread.sleep(1500);
        GameProcess.xdotool("keyup", "Shift_L");
        double y = coordinate(state(), "y");
        assertTrue(y < 3, "camera at y " + y);
    }

    @Test
    @Order(4)
    void exportWritesTheReplaysFrames() throws Exception {
        game.send("key 67");
        Thread.sleep(500);
        game.send("click 699 448");
        Matcher folder = match("Replay Viewer exporting to (\\S+)", 1);
        Matcher exported = match("Replay Viewer exported (\\d+) frames", 1);
        try (Stream<Path> files = Files.list(Path.of(folder.group(1)))) {
            List<Path> frames = files.filter(file -> file.toString().endsWith(".png")).collect(Collectors.toList());
            assertEquals(Integer.parseInt(exported.group(1)), frames.size());
            assertFalse(frames.isEmpty());
        }
    }

    /** The pause menu's Save and Quit to Title, which ends a recording. */
    static void leaveToTitle() throws Exception {
        game.send("screen ingamemenu");
        game.send("click 427 350");
    }

    static List<Integer> ids(ReplayFile.Recording recording) {
        return recording.frames.stream().map(frame -> ReplayFile.packetId(frame.data)).collect(Collectors.toList());
    }

    static Path saved(String line, int occurrence) throws Exception {
        return home.resolve(".minecraft/replays").resolve(match(line, occurrence).group(1));
    }

    /** The occurrence-th match of the pattern in the output, waited for. */
    static Matcher match(String pattern, int occurrence) throws Exception {
        Pattern compiled = Pattern.compile(pattern);
        long end = System.nanoTime() + STEP.toNanos();
        while (true) {
            Matcher matcher = compiled.matcher(game.output());
            int found = 0;
            while (matcher.find()) if (++found == occurrence) return matcher;
            if (System.nanoTime() > end) throw new AssertionError("Timed out waiting for " + pattern + "; output:\n" + game.output());
            Thread.sleep(200);
        }
    }

    static void awaitCount(String fragment, int count) throws Exception {
        match(Pattern.quote(fragment), count);
    }

    /** The player's position and state, from the stand-in's state command. */
    static String state() throws Exception {
        int mark = game.output().length();
        game.send("state");
        Matcher matcher;
        long end = System.nanoTime() + STEP.toNanos();
        // Without a player (before a join) the command answers with an error line.
        while (!(matcher = Pattern.compile("(ok|error) state: .*").matcher(game.output())).find(mark)) {
            if (System.nanoTime() > end) throw new AssertionError("no state; output:\n" + game.output());
            Thread.sleep(100);
        }
        return matcher.group();
    }

    static double coordinate(String state, String axis) {
        Matcher matcher = Pattern.compile(" " + axis + "=(-?[\\d.]+)").matcher(state);
        assertTrue(matcher.find(), state);
        return Double.parseDouble(matcher.group(1));
    }

    static void await(String what, java.util.concurrent.Callable<Boolean> done) throws Exception {
        long end = System.nanoTime() + STEP.toNanos();
        while (!done.call()) {
            if (System.nanoTime() > end) throw new AssertionError("Timed out waiting for " + what + "; output:\n" + game.output());
            Thread.sleep(200);
        }
    }
}
