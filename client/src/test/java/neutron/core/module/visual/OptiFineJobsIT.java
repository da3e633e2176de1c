package neutron.core.module.visual;

import static org.junit.jupiter.api.Assertions.assertTrue;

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
 * The modules of the OptiFine path, on the game stand-in started with the OptiFine stand-in, once
 * for the class: each enabled module holds its OptiFine options on (Render Details the ones it is
 * set to; the game's options, as the stand-in's options command prints them), and a save of the options writes the user's own values
 * to optionsof.txt, never the module's.
 */
class OptiFineJobsIT {
    static final Duration START = Duration.ofSeconds(90);

    @TempDir
    static Path home;
    static GameProcess game;

    @BeforeAll
    static void start() throws Exception {
        Path config = home.resolve(".config/neutron/config.json");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "{\"modules\": {\"Connected Textures\": {\"enabled\": true},"
                + " \"Dynamic Lights\": {\"enabled\": true}, \"Custom Colors\": {\"enabled\": true},"
                + " \"Better Grass and Snow\": {\"enabled\": true}, \"Natural Textures\": {\"enabled\": true},"
                + " \"Render Details\": {\"enabled\": true, \"settings\": {\"Cloud Quality\": \"Fast\", \"Alternate Blocks\": \"On\"}}}}",
                StandardCharsets.UTF_8);
        Files.createDirectories(home.resolve(".minecraft"));
        Files.writeString(home.resolve(".minecraft/optionsof.txt"), "ofConnectedTextures:3\nofDynamicLights:1\n"
                + "ofCustomColors:false\nofBetterGrass:1\nofBetterSnow:false\nofNaturalTextures:false\n"
                + "ofClouds:3\nofAlternateBlocks:false\n");
        game = GameProcess.startOptiFine("", home);
        game.await("[Neutron] [boot] core started", START);
    }

    @AfterAll
    static void stop() throws Exception {
        if (game != null) game.close();
    }

    @Test
    void connectedTexturesTurnsOptiFinesOn() throws Exception {
        assertOptions("ofConnectedTextures", "2", "3");
    }

    @Test
    void dynamicLightsTurnsOptiFinesOn() throws Exception {
        assertOptions("ofDynamicLights", "2", "1");
    }

    @Test
    void customColorsTurnsOptiFinesOn() throws Exception {
        assertOptions("ofCustomColors", "true", "false");
    }

    @Test
    void betterGrassAndSnowTurnsBothOn() throws Exception {
        assertOptions("ofBetterGrass", "2", "1", "ofBetterSnow", "true", "false");
    }

    @Test
    void naturalTexturesTurnsOptiFinesOn() throws Exception {
        assertOptions("ofNaturalTextures", "true", "false");
    }

    @Test
    void renderDetailsSetsOptiFinesCloudsAndAlternateBlocks() throws Exception {
        assertOptions("ofClouds", "1", "3", "ofAlternateBlocks", "true", "false");
    }

    /**
     * For each option (name, value while enabled, value saved): the game holds the module's value,
     * and a save (a volume change saves the options) writes the user's.
     */
    static void assertOptions(String... options) throws Exception {
        String live = "";
        for (long deadline = System.nanoTime() + 10_000_000_000L; System.nanoTime() < deadline; Thread.sleep(200)) {
            int mark = game.output().length();
            game.send("options");
            live = after(mark, "ok options");
            if ((live + ";").contains(options[0] + "=" + options[1] + ";")) break;
        }
        int mark = game.output().length();
        game.send("volume master 1");
        after(mark, "ok volume");
        String saved = Files.readString(home.resolve(".minecraft/optionsof.txt"));
        for (int i = 0; i < options.length; i += 3) {
            assertTrue((live + ";").contains(options[i] + "=" + options[i + 1] + ";"), live);
            assertTrue(saved.contains(options[i] + ":" + options[i + 2] + "\n"), saved);
        }
    }

    /** The first output line after mark that contains the fragment. */
    static String after(int mark, String fragment) throws InterruptedException {
        return game.after(mark, fragment, START);
    }
}
