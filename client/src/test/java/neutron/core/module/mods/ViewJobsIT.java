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
 * What the world view shows, once joined, on the game stand-in with one start for the class:
 * while Snaplook's key (X) is held the camera shows the player from behind, and the view is the
 * user's own again once it is let go (the key is real X input, as the module reads the keyboard's
 * state); WorldEdit CUI draws the cuboid selection that the server's plugin-channel messages
 * describe; an emote chosen on the wheel (Y) plays with the camera in front of the player until it
 * ends (the stand-in draws the body as one box, so the limbs' pose does not show). Boxes are window pixels of the 854x480 stand-in.
 */
class ViewJobsIT {
    static final Duration START = Duration.ofSeconds(90);
    /** Around the middle of the view, where the player stands in third person. */
    static final int[] MIDDLE = {377, 200, 100, 120};
    /** The whole view. */
    static final int[] VIEW = {0, 0, 854, 480};

    @TempDir
    static Path home;
    static GameProcess game;

    @BeforeAll
    static void start() throws Exception {
        Path config = home.resolve(".config/neutron/config.json");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "{\"modules\": {\"Snaplook\": {\"enabled\": true}, \"WorldEdit CUI\": {\"enabled\": true},"
                + " \"Emotes\": {\"enabled\": true}}}", StandardCharsets.UTF_8);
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

    @Test
    void worldEditCuiDrawsTheServersSelection() throws Exception {
        int before = green(game.window());
        for (String message : new String[] {"s|cuboid", "p|0|-2|4|4|-1", "p|1|2|6|7|8"}) game.send("cui " + message);
        game.await("ok cui p|1|2|6|7|8", START);
        Thread.sleep(1000);
        int drawn = green(game.window());
        assertTrue(drawn > before + 500, before + " -> " + drawn);
    }

    @Test
    void anEmoteFromTheWheelPlaysInFrontOfTheCamera() throws Exception {
        BufferedImage first = game.window();
        game.send("key 21");
        game.send("state");
        game.await("screen=neutron.core.hook.ClickGuiScreen", START);
        Thread.sleep(500);
        // Wave, the wheel's top segment.
        game.send("click 427 146");
        Thread.sleep(800);
        assertTrue(GameProcess.changed(first, game.window(), MIDDLE) > 0.1, "no front view during the emote");
        // Wave lasts three seconds.
        Thread.sleep(3500);
        assertTrue(GameProcess.changed(first, game.window(), MIDDLE) < 0.02, "the view did not come back");
    }

    /** Pixels in the selection's bright green, which the grass is too dark for. */
    static int green(BufferedImage image) {
        int count = 0;
        for (int y = VIEW[1]; y < VIEW[3]; y++) {
            for (int x = VIEW[0]; x < VIEW[2]; x++) {
                int p = image.getRGB(x, y);
                if ((p >> 8 & 255) > 200 && (p >> 16 & 255) < 100 && (p & 255) < 100) count++;
            }
        }
        return count;
    }
}
