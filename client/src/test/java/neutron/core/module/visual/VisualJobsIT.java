package neutron.core.module.visual;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.function.IntPredicate;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import neutron.test.GameProcess;

/**
 * Particles and block textures in the world view of the game stand-in, one start for the class:
 * Particle Changer shows (blue) crits on every hit and hides block debris; Render Performance
 * drops particles beyond its distance; Texture Animations holds the water still with its Water
 * switch off; Connected Textures joins a row of glass with a pack's horizontal tiles. Boxes are
 * window pixels of the 854x480 stand-in; the player starts facing +z, the glass and water lie
 * behind it at z -6.
 */
class VisualJobsIT {
    static final Duration START = Duration.ofSeconds(90);
    /** Around the crosshair, clear of the hotbar and the held item. */
    static final int[] MIDDLE = {327, 140, 200, 200};
    static final int[] VIEW = {0, 0, 854, 400};

    @TempDir
    static Path home;
    static GameProcess game;
    /** The window's place on the display. */
    static final int[] window = new int[2];

    @BeforeAll
    static void start() throws Exception {
        Path config = home.resolve(".config/neutron/config.json");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "{\"modules\": {\"Particle Changer\": {\"enabled\": true, \"settings\": {"
                + "\"Hide Block Debris\": true, \"Always Show Crits\": true, \"Recolor Crits\": true, \"Crit Color\": 255}},"
                + " \"Render Performance\": {\"enabled\": true, \"settings\": {\"Particle Distance\": 4}},"
                + " \"Texture Animations\": {\"enabled\": true, \"settings\": {\"Water\": false}},"
                + " \"Connected Textures\": {\"enabled\": true}}}", StandardCharsets.UTF_8);
        // A pack joining glass in rows: magenta, with a yellow left edge at a row's left end and a cyan
        // right edge at its right end; yellow alone.
        Path tiles = home.resolve(".minecraft/resourcepacks/ctm/assets/minecraft/mcpatcher/ctm/glass");
        Files.createDirectories(tiles);
        Files.writeString(tiles.resolve("glass.properties"), "matchBlocks=glass\nmethod=horizontal\ntiles=0-3\n");
        for (int tile = 0; tile < 4; tile++) {
            BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
            for (int i = 0; i < 256; i++) image.setRGB(i % 16, i / 16, tile == 3 || tile == 0 && i % 16 < 4 ? 0xFFFFFF00
                    : tile == 2 && i % 16 > 11 ? 0xFF00FFFF : 0xFFFF00FF);
            ImageIO.write(image, "png", tiles.resolve(tile + ".png").toFile());
        }
        game = GameProcess.start(true, "", home);
        game.await("[Neutron] [boot] core started", START);
        // A first click gives the game the mouse; later clicks hit what the crosshair points at.
        game.send("click 427 240");
        game.await("ok click 427 240", START);
        String id = GameProcess.xdotool("search", "--sync", "--name", "^Minecraft 1.8.9$").trim().split("\\s+")[0];
        for (String line : GameProcess.xdotool("getwindowgeometry", "--shell", id).split("\n")) {
            if (line.startsWith("X=")) window[0] = Integer.parseInt(line.substring(2).trim());
            if (line.startsWith("Y=")) window[1] = Integer.parseInt(line.substring(2).trim());
        }
    }

    @AfterAll
    static void stop() throws Exception {
        if (game != null) game.close();
    }

    @Test
    void particleChangerShowsRecolouredCritsOnEveryHit() throws Exception {
        game.send("tp 0.5 4 0.5 0 0");
        game.send("spawn zombie 0.5 4 2.5");
        String id = game.await("ok spawn zombie 0.5 4 2.5", START).replaceAll(".*id ", "");
        try {
            // The world's server sends the zombie; the crosshair finds it once it arrived.
            for (int tries = 0; tries < 50 && !game.output().contains("target=entity " + id); tries++) {
                game.send("state");
                Thread.sleep(100);
            }
            // The sparks last under a second: screenshots are taken at once, the most blue one counts.
            game.send("click 427 240");
            int blue = 0;
            for (int shot = 0; shot < 4; shot++) {
                BufferedImage screen = game.screenshot();
                blue = Math.max(blue, GameProcess.count(screen.getSubimage(window[0], window[1], 854, 480), VIEW,
                        p -> (p & 255) > 200 && (p >> 16 & 255) < 60 && (p >> 8 & 255) < 60));
            }
            assertTrue(blue > 200, "blue crit pixels: " + blue);
        } finally {
            game.send("kill " + id);
        }
    }

    @Test
    void particleChangerHidesBlockDebris() throws Exception {
        game.send("tp 0.5 4 0.5 0 60");
        game.await("ok tp 0.5 4 0.5 0 60", START);
        Thread.sleep(300);
        BufferedImage before = game.window();
        game.send("click 427 240");
        game.await("ok click 427 240", START);
        double changed = GameProcess.changed(before, game.window(), MIDDLE);
        assertTrue(changed < 0.001, "debris showed: " + changed);
    }

    @Test
    void renderPerformanceDropsParticlesBeyondItsDistance() throws Exception {
        game.send("tp 0.5 4 0.5 0 0");
        game.send("particle 30 0.5 5.5 12 60");
        game.await("ok particle 30 0.5 5.5 12 60", START);
        IntPredicate red = p -> (p >> 16 & 255) > 200 && (p >> 8 & 255) < 50 && (p & 255) < 50;
        int far = GameProcess.count(game.window(), VIEW, red);
        game.send("particle 30 0.5 5 3 60");
        game.await("ok particle 30 0.5 5 3 60", START);
        int near = GameProcess.count(game.window(), VIEW, red);
        assertTrue(far < 20 && near > 300, "red pixels far " + far + ", near " + near);
    }

    @Test
    void textureAnimationsHoldsTheWaterStill() throws Exception {
        game.send("tp 4 4 -3.5 180 30");
        game.await("ok tp 4 4 -3.5 180 30", START);
        Thread.sleep(300);
        BufferedImage first = game.window();
        int[] water = {397, 210, 60, 60};
        int blue = GameProcess.count(first, water, p -> (p & 255) > 120 && (p >> 16 & 255) < 100);
        Thread.sleep(500);
        double changed = GameProcess.changed(first, game.window(), water);
        assertTrue(blue > 3000 && changed < 0.001, "water pixels " + blue + ", changed " + changed);
    }

    @Test
    void connectedTexturesJoinsTheGlassRow() throws Exception {
        game.send("tp 1 4 -2 180 10");
        game.send("pack ctm");
        game.await("ok pack ctm", START);
        Thread.sleep(1000);
        BufferedImage window = game.window();
        int magenta = GameProcess.count(window, VIEW, p -> (p >> 16 & 255) > 150 && (p >> 8 & 255) < 50 && (p & 255) > 150);
        assertTrue(magenta > 20000, "magenta (middle tile) pixels: " + magenta);
        // The wall's near (south) face, read left to right along a row of each block row: the yellow
        // edge, magenta with no seam, the cyan edge.
        for (int y : new int[] {200, 300}) {
            StringBuilder row = new StringBuilder();
            for (int x = 0; x < 854; x++) {
                int p = window.getRGB(x, y), r = p >> 16 & 255, g = p >> 8 & 255, b = p & 255;
                char c = r > 120 && g < 60 && b > 120 ? 'm' : r > 120 && g > 120 && b < 60 ? 'y' : r < 60 && g > 120 && b > 120 ? 'c' : '.';
                if (c != '.' && (row.length() == 0 || row.charAt(row.length() - 1) != c)) row.append(c);
            }
            assertTrue(row.toString().equals("ymc"), "wall colours left to right at y " + y + ": " + row);
        }
    }
}
