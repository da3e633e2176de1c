package neutron.core.module.mods;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.function.IntPredicate;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import neutron.test.GameProcess;

/**
 * The world's light, sky, fog and weather on the game stand-in, with one start for the class. Each
 * module starts off and is switched on and off again by its key (F6 to F9), so each job shows
 * against the same view without it: Weather Changer rains red in a clear world, Light Overlay
 * marks the spawn spots (yellow by day, its spawn colour at night), Dynamic Lights lights the
 * night ground around a torch lying on it, and Custom Colors takes the Nether's fog and the sky
 * from a resource pack. Boxes are window pixels of the 854x480 stand-in.
 */
class WorldJobsIT {
    static final Duration START = Duration.ofSeconds(90);
    /** The view above the hotbar. */
    static final int[] VIEW = {0, 0, 854, 400};
    /** The ground a few blocks in front of the player. */
    static final int[] GROUND = {327, 290, 200, 80};
    /** High in the view, where the sky (or a sky-less dimension's fog) shows. */
    static final int[] SKY = {377, 30, 100, 40};

    @TempDir
    static Path home;
    static GameProcess game;

    @BeforeAll
    static void start() throws Exception {
        Path config = home.resolve(".config/neutron/config.json");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "{\"modules\": {"
                + "\"Weather Changer\": {\"keybind\": 64, \"settings\": {\"Weather\": \"Rain\", \"Rain Color\": 16711680}},"
                + " \"Light Overlay\": {\"keybind\": 65, \"settings\": {\"Spawn Color\": 65535}},"
                + " \"Dynamic Lights\": {\"keybind\": 66}, \"Custom Colors\": {\"keybind\": 67}}}", StandardCharsets.UTF_8);
        Path pack = home.resolve(".minecraft/resourcepacks/colors");
        Files.createDirectories(pack.resolve("assets/minecraft/mcpatcher/colormap"));
        Files.writeString(pack.resolve("pack.mcmeta"), "{\"pack\": {\"pack_format\": 1, \"description\": \"colors\"}}");
        Files.writeString(pack.resolve("assets/minecraft/mcpatcher/color.properties"), "fog.nether=00FF00\n");
        BufferedImage magenta = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 16; y++) for (int x = 0; x < 16; x++) magenta.setRGB(x, y, 0xFF00FF);
        javax.imageio.ImageIO.write(magenta, "png", pack.resolve("assets/minecraft/mcpatcher/colormap/sky0.png").toFile());
        game = GameProcess.start(true, "", home);
        game.await("[Neutron] [boot] core started", START);
        Thread.sleep(1000);
    }

    @AfterAll
    static void stop() throws Exception {
        if (game != null) game.close();
    }

    /** Runs the stand-in command and waits for its answer; returns the answer line. */
    static String run(String command) throws Exception {
        game.send(command);
        return game.await("ok " + command, START);
    }

    /** Presses the module's key, then lets the world draw a few ticks with it. */
    static void toggle(int key) throws Exception {
        run("key " + key);
        Thread.sleep(1500);
    }

    @Test
    void weatherChangerRainsInTheRainColourInAClearWorld() throws Exception {
        run("weather clear");
        run("time 6000");
        Thread.sleep(1500);
        IntPredicate red = p -> (p >> 16 & 255) > 100 && (p >> 16 & 255) > 2 * (p >> 8 & 255) && (p >> 16 & 255) > 2 * (p & 255);
        int clear = GameProcess.count(game.window(), VIEW, red);
        toggle(64);
        int raining;
        try {
            raining = GameProcess.count(game.window(), VIEW, red);
        } finally {
            toggle(64);
        }
        assertTrue(clear < 50 && raining > 300, "red rain pixels " + clear + " -> " + raining);
    }

    @Test
    void lightOverlayMarksSpawnSpotsByDayAndAtNight() throws Exception {
        IntPredicate yellow = p -> (p >> 16 & 255) > 200 && (p >> 8 & 255) > 180 && (p & 255) < 100;
        IntPredicate cyan = p -> (p >> 16 & 255) < 100 && (p >> 8 & 255) > 180 && (p & 255) > 180;
        run("time 6000");
        int before = GameProcess.count(game.window(), VIEW, yellow);
        toggle(65);
        int day, night;
        try {
            day = GameProcess.count(game.window(), VIEW, yellow);
            run("time 18000");
            // The overlay rescans every ten ticks.
            Thread.sleep(1500);
            night = GameProcess.count(game.window(), VIEW, cyan);
        } finally {
            toggle(65);
        }
        assertTrue(before < 50 && day > 500 && night > 500, "yellow " + before + " -> " + day + ", night spawn colour " + night);
    }

    @Test
    void dynamicLightsLightTheNightGroundAroundATorch() throws Exception {
        run("time 18000");
        Thread.sleep(1000);
        int dark = brightness(game.window(), GROUND);
        String spawned = run("spawn item 0.5 4 6 torch");
        String id = spawned.substring(spawned.lastIndexOf(' ') + 1);
        Thread.sleep(1000);
        int unlit = brightness(game.window(), GROUND);
        toggle(66);
        int lit;
        try {
            lit = brightness(game.window(), GROUND);
        } finally {
            toggle(66);
            run("kill " + id);
        }
        assertTrue(unlit < dark + 15 && lit > unlit + 30, "ground brightness " + dark + ", torch " + unlit + " -> " + lit);
    }

    @Test
    void customColorsTakeTheNetherFogAndTheSkyFromThePack() throws Exception {
        run("pack colors");
        run("time 6000");
        run("dimension nether");
        Thread.sleep(1000);
        int netherBefore = average(game.window(), SKY);
        toggle(67);
        int netherFog, sky;
        try {
            netherFog = average(game.window(), SKY);
            run("dimension overworld");
            Thread.sleep(1000);
            sky = average(game.window(), SKY);
        } finally {
            toggle(67);
            run("dimension overworld");
            run("pack none");
        }
        int skyBefore = average(game.window(), SKY);
        assertTrue(!green(netherBefore) && green(netherFog), String.format("nether fog %06x -> %06x", netherBefore, netherFog));
        assertTrue(!magenta(skyBefore) && magenta(sky), String.format("sky %06x -> %06x", skyBefore, sky));
    }

    static boolean green(int rgb) {
        return (rgb >> 8 & 255) > 150 && (rgb >> 16 & 255) < 40 && (rgb & 255) < 40;
    }

    /** Red above green and blue well above it: the pack's magenta blended into the sky's fog. */
    static boolean magenta(int rgb) {
        return (rgb >> 16 & 255) > (rgb >> 8 & 255) + 20 && (rgb & 255) > (rgb >> 8 & 255) + 40;
    }

    /** The box's mean colour as 0xRRGGBB. */
    static int average(BufferedImage image, int[] box) {
        long[] sum = new long[3];
        for (int y = box[1]; y < box[1] + box[3]; y++) {
            for (int x = box[0]; x < box[0] + box[2]; x++) {
                int p = image.getRGB(x, y);
                for (int c = 0; c < 3; c++) sum[c] += p >> (16 - 8 * c) & 255;
            }
        }
        int n = box[2] * box[3];
        return (int) (sum[0] / n) << 16 | (int) (sum[1] / n) << 8 | (int) (sum[2] / n);
    }

    /** The box's mean of red, green and blue, 0 to 255. */
    static int brightness(BufferedImage image, int[] box) {
        int rgb = average(image, box);
        return ((rgb >> 16 & 255) + (rgb >> 8 & 255) + (rgb & 255)) / 3;
    }
}
