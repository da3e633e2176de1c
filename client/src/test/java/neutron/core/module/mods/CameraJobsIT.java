package neutron.core.module.mods;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import neutron.test.GameProcess;

/**
 * Snaplook's job once joined, on the game stand-in: while its key (X) is held the camera shows the
 * player from behind, and the view is the user's own again once it is let go. The key is real X
 * input, as the module reads the keyboard's state. Boxes are window pixels of the 854x480 stand-in.
 */
class CameraJobsIT {
    static final Duration START = Duration.ofSeconds(90);
    /** Around the middle of the view, where the player stands in third person. */
    static final int[] MIDDLE = {377, 200, 100, 120};

    @TempDir
    static Path home;
    static GameProcess game;

    @BeforeAll
    static void start() throws Exception {
        Path config = home.resolve(".config/neutron/config.json");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "{\"modules\": {\"Snaplook\": {\"enabled\": true}}}", StandardCharsets.UTF_8);
        game = GameProcess.start(true, "", home);
        game.await("[Neutron] [boot] core started", START);
        // A click gives the game the mouse; the window gets the X input focus.
        game.send("click 427 240");
        GameProcess.xdotool("search", "--name", "^Minecraft 1.8.9$", "windowfocus");
        Thread.sleep(1000);
    }

    @AfterAll
    static void stop() throws Exception {
        if (game != null) game.close();
    }

    @Test
    void snaplookShowsThePlayerWhileItsKeyIsHeld() throws Exception {
        BufferedImage first = game.window();
        GameProcess.xdotool("keydown", "x");
        try {
            Thread.sleep(800);
            assertTrue(GameProcess.changed(first, game.window(), MIDDLE) > 0.1, "no third-person view");
        } finally {
            GameProcess.xdotool("keyup", "x");
        }
        Thread.sleep(800);
        assertTrue(GameProcess.changed(first, game.window(), MIDDLE) < 0.02, "the view did not come back");
    }
}
