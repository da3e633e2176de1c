package neutron.core.module.mods;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import neutron.test.GameProcess;

/**
 * The camera, the terrain and the game's graphics options, on the game stand-in with one start for
 * the class: while Freelook's key (left Alt) is held the mouse turns the camera alone, and the
 * terrain the camera then faces is drawn (the stand-in chooses the blocks to draw anew only when
 * the view turns, as read through the freelook hooks); the Minimap shows a changed block at once
 * (told by the world renderer, not at its slow refresh); Render Details keeps entity shadows, the held
 * item's name, the view bobbing and the clouds off while the options say on and alternate blocks on
 * while they say off, and the options file keeps the user's values. Boxes are window pixels of the
 * 854x480 stand-in.
 */
class TerrainJobsIT {
    static final Duration START = Duration.ofSeconds(90);
    /** The view between the minimap and the hotbar text, where the pillars stand. */
    static final int[] VIEW = {0, 150, 854, 250};
    /** Where the held item's name shows, above the hotbar. */
    static final int[] HELD_NAME = {340, 408, 174, 26};
    /** The minimap, in the top right corner. */
    static final int[] MAP = {714, 12, 128, 128};

    @TempDir
    static Path home;
    static GameProcess game;

    @BeforeAll
    static void start() throws Exception {
        Path config = home.resolve(".config/neutron/config.json");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "{\"modules\": {\"Freelook\": {\"enabled\": true}, \"Minimap\": {\"enabled\": true},"
                + " \"Render Details\": {\"enabled\": true, \"settings\": {\"Entity Shadows\": \"Off\","
                + " \"Held Item Tooltips\": \"Off\", \"View Bobbing\": \"Off\", \"Cloud Quality\": \"Off\","
                + " \"Alternate Blocks\": \"On\"}}}}",
                StandardCharsets.UTF_8);
        Files.createDirectories(home.resolve(".minecraft"));
        Files.writeString(home.resolve(".minecraft/options.txt"), "allowBlockAlternatives:false\n");
        // A pack whose stone is white on the left half, black on the right, so a mirrored block shows.
        Path blocks = home.resolve(".minecraft/resourcepacks/stone/assets/minecraft/textures/blocks");
        Files.createDirectories(blocks);
        BufferedImage stone = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < 256; i++) stone.setRGB(i % 16, i / 16, i % 16 < 8 ? 0xFFFFFF : 0);
        ImageIO.write(stone, "png", blocks.resolve("stone.png").toFile());
        game = GameProcess.start(true, "", home);
        game.await("[Neutron] [boot] core started", START);
        game.send("click 427 240");
        GameProcess.xdotool("search", "--name", "^Minecraft 1.8.9$", "windowfocus");
        Thread.sleep(1000);
    }

    @AfterAll
    static void stop() throws Exception {
        if (game != null) game.close();
    }

    @Test
    void freelookTurnsTheCameraAloneAndDrawsTheTerrainItFaces() throws Exception {
        int mark = game.output().length();
        game.send("tp 0.5 4 0.5 0 0");
        after(mark, "ok tp");
        Thread.sleep(500);
        BufferedImage first = game.window();
        GameProcess.xdotool("keydown", "Alt_L");
        try {
            Thread.sleep(300);
            // Half a turn (1200 pixels), in steps short enough that the pointer never meets the
            // window's edge before the game centres it: the camera faces the pillars behind the player.
            for (int i = 0; i < 60; i++) {
                GameProcess.xdotool("mousemove_relative", "--", "20", "0");
                Thread.sleep(20);
            }
            Thread.sleep(500);
            BufferedImage turned = game.window();
            assertTrue(GameProcess.changed(first, turned, VIEW) > 0.1, "the camera did not turn");
            int pillars = grey(turned);
            mark = game.output().length();
            game.send("state");
            assertTrue(after(mark, "ok state").contains("yaw=0.0 pitch=0.0"), "the player turned");
            assertTrue(pillars > 1000, "the pillars the camera faces are not drawn: " + pillars);
        } finally {
            GameProcess.xdotool("keyup", "Alt_L");
        }
        Thread.sleep(800);
        assertTrue(GameProcess.changed(first, game.window(), VIEW) < 0.02, "the view did not come back");
    }

    @Test
    void theMinimapShowsAChangedBlockAtOnce() throws Exception {
        // Three changes in a row, each shown within half a second: the slow refresh (every five
        // seconds) would miss at least one.
        for (int round = 0; round < 3; round++) {
            BufferedImage before = game.window();
            int mark = game.output().length();
            int x = 8 + 3 * round;
            for (int dx = 0; dx < 2; dx++) {
                for (int dz = 0; dz < 2; dz++) game.send("setblock " + (x + dx) + " 4 " + (10 + dz) + " stone");
            }
            after(mark, "ok setblock " + (x + 1) + " 4 11 stone");
            Thread.sleep(300);
            double changed = GameProcess.changed(before, game.window(), MAP) * MAP[2] * MAP[3];
            assertTrue(changed >= 3, "round " + round + ": " + changed + " map pixels changed");
        }
    }

    @Test
    void theMinimapMarksThePlayerInTheDefaultColour() throws Exception {
        // The default marker colour (0x348BFF) is stored without alpha; the arrow still shows.
        int marker = GameProcess.count(game.window(), MAP, rgb -> (rgb & 255) > 200
                && (rgb >> 16 & 255) < 100 && (rgb >> 8 & 255) > 100 && (rgb >> 8 & 255) < 180);
        assertTrue(marker >= 10, marker + " marker pixels");
    }

    @Test
    void renderDetailsKeepsShadowsTheHeldItemNameAndBobbingOffButSavesTheUsersChoice() throws Exception {
        int mark = game.output().length();
        game.send("tp 0.5 4 0.5 0 0");
        game.send("pack stone");
        game.send("spawn cow 2 4 4");
        String id = after(mark, "ok spawn cow").replaceAll(".*id ", "");
        Thread.sleep(800);
        try {
            BufferedImage image = game.window();
            int shadow = shadow(image);
            assertTrue(shadow < 100, shadow + " shadow pixels");
            assertTrue(white(image, HELD_NAME) == 0, "the held item's name shows");
            assertTrue(white(image, new int[] {0, 0, 700, 150}) == 0, "clouds show");
            // The left pillar's north face: its middle block, an alternate, is mirrored (black on the left).
            int plain = image.getRGB(35, 300) & 255, mirrored = image.getRGB(35, 240) & 255;
            assertTrue(plain > 100 && mirrored < 40, "the left pillar's lower and middle blocks: " + plain + ", " + mirrored);
            mark = game.output().length();
            game.send("options");
            String live = after(mark, "ok options") + ";";
            assertTrue(live.contains("clouds=0;") && live.contains("allowBlockAlternatives=true;"), live);
        } finally {
            game.send("kill " + id);
            game.send("pack none");
        }
        // Walking forward (W held), the horizon stays level: the view does not bob.
        game.send("press 17");
        try {
            for (int i = 0; i < 4; i++) {
                Thread.sleep(130);
                BufferedImage image = game.window();
                assertTrue(Math.abs(horizon(image, 200) - horizon(image, 650)) <= 2, "the view bobs");
            }
        } finally {
            game.send("release 17");
        }
        mark = game.output().length();
        game.send("volume master 1");
        after(mark, "ok volume");
        String saved = Files.readString(home.resolve(".minecraft/options.txt"));
        assertTrue(saved.contains("entityShadows:true") && saved.contains("heldItemTooltips:true")
                && saved.contains("bobView:true") && saved.contains("renderClouds:true")
                && saved.contains("allowBlockAlternatives:false"), saved);
    }

    /** Pixels of the pillars' greys in VIEW. */
    static int grey(BufferedImage image) {
        int count = 0;
        for (int y = VIEW[1]; y < VIEW[1] + VIEW[3]; y++) {
            for (int x = VIEW[0]; x < VIEW[0] + VIEW[2]; x++) {
                int p = image.getRGB(x, y), r = p >> 16 & 255, g = p >> 8 & 255, b = p & 255;
                if (Math.abs(r - g) < 8 && Math.abs(g - b) < 8 && r > 50 && r < 120) count++;
            }
        }
        return count;
    }

    /** Pixels of grass darkened by a shadow (the lit grass is brighter) above the hotbar. */
    static int shadow(BufferedImage image) {
        int count = 0;
        for (int y = 0; y < 415; y++) {
            for (int x = 0; x < 854; x++) {
                int p = image.getRGB(x, y), r = p >> 16 & 255, g = p >> 8 & 255, b = p & 255;
                if (g < 80 && g > r + 10 && g > b + 10) count++;
            }
        }
        return count;
    }

    /** The first row of column x, from the top, that is not sky. */
    static int horizon(BufferedImage image, int x) {
        int y = 0;
        while (y < 480 && (image.getRGB(x, y) & 255) > 200) y++;
        return y;
    }

    /** White pixels (text) in the box. */
    static int white(BufferedImage image, int[] box) {
        return GameProcess.count(image, box, p -> (p >> 16 & 255) > 200 && (p >> 8 & 255) > 200 && (p & 255) > 200);
    }

    /** The first output line after mark that contains the fragment. */
    static String after(int mark, String fragment) throws InterruptedException {
        return game.after(mark, fragment, START);
    }
}
