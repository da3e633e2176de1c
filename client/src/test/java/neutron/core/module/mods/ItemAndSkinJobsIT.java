package neutron.core.module.mods;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import neutron.test.GameProcess;

/**
 * Item, glint, hit colour and skin modules on the game stand-in, one start for the class: Glint
 * Colorizer paints the glint of an enchanted item (hotbar and hand) and of enchanted worn armour green, Hit Color
 * turns a hurt zombie blue, PvP Info shows its card once the zombie is hit, Item Physics lays a
 * dropped item flat and 2D Items turns it to the camera (seen from straight above, the game's
 * upright item is a thin line) and draws a chest, whose model has no front-facing quad, as its
 * particle sprite, 3D Skins gives the skin's outer layer depth and Nick Hider puts
 * the default skin on the player (another player keeps his). The modules toggled on and off go by their key bindings. Boxes
 * are window pixels of the 854x480 stand-in.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ItemAndSkinJobsIT {
    static final Duration START = Duration.ofSeconds(90);
    /** Key codes of the toggled modules: J, K, L, N. */
    static final int PHYSICS = 36, TWO_D = 37, SKINS = 38, NICK = 49;
    static final int[] HOTBAR = {244, 436, 364, 42}, MIDDLE = {327, 140, 200, 200}, RIGHT = {600, 120, 254, 240},
            PLAYER = {372, 180, 110, 170}, HEAD = {380, 170, 94, 80}, LEFT = {60, 120, 300, 260},
            HELD = {640, 340, 140, 140};

    @TempDir
    static Path home;
    static GameProcess game;

    @BeforeAll
    static void start() throws Exception {
        Path config = home.resolve(".config/neutron/config.json");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "{\"modules\": {"
                + "\"Glint Colorizer\": {\"enabled\": true, \"settings\": {\"Override Item Glint\": true,"
                + " \"Item Glint Color\": 65280, \"Override Armor Glint\": true, \"Armor Glint Color\": 65280}},"
                + " \"Hit Color\": {\"enabled\": true, \"settings\": {\"Color\": 255, \"Opacity\": 100}},"
                + " \"PvP Info\": {\"enabled\": true}, \"Item Physics\": {\"keybind\": " + PHYSICS + "},"
                + " \"2D Items\": {\"keybind\": " + TWO_D + "}, \"3D Skins\": {\"keybind\": " + SKINS + "},"
                + " \"Nick Hider\": {\"keybind\": " + NICK + ", \"settings\": {\"Hide Own Skin\": true}}}}",
                StandardCharsets.UTF_8);
        game = GameProcess.start(true, "", home);
        String menu = game.await("[Neutron] menu unavailable: ", START);
        for (String module : new String[] {"Hit Color", "PvP Info", "Item Physics", "2D Items", "Glint Colorizer", "3D Skins"}) {
            assertTrue(!menu.contains(module + " ("), menu);
        }
        game.await("[Neutron] [boot] core started", START);
        Thread.sleep(1500);
    }

    @AfterAll
    static void stop() throws Exception {
        if (game != null) game.close();
    }

    @Test
    @Order(1)
    void theGlintOfAnEnchantedItemTakesTheColorizersColour() throws Exception {
        BufferedImage plain = game.window();
        int before = GameProcess.count(plain, HOTBAR, ItemAndSkinJobsIT::green), held = GameProcess.count(plain, HELD, ItemAndSkinJobsIT::green);
        run("enchant");
        Thread.sleep(1000);
        BufferedImage enchanted = game.window();
        int after = GameProcess.count(enchanted, HOTBAR, ItemAndSkinJobsIT::green);
        assertTrue(after > before + 20, before + " -> " + after);
        int heldAfter = GameProcess.count(enchanted, HELD, ItemAndSkinJobsIT::green);
        assertTrue(heldAfter > held + 20, "the held item: " + held + " -> " + heldAfter);
    }

    @Test
    @Order(2)
    void aHurtZombieFlashesInTheHitColourAndPvpInfoShowsItOnceHit() throws Exception {
        run("tp 0.5 4 0.5 0 0");
        String id = run("spawn zombie 0.5 4 2.5").replaceAll(".*id ", "");
        Thread.sleep(1000);
        int blue = 0;
        for (int i = 0; i < 6 && blue < 500; i++) {
            run("hurt " + id + " 0");
            blue = Math.max(blue, GameProcess.count(game.window(), MIDDLE, p -> (p & 255) > 200 && (p >> 16 & 255) < 50 && (p >> 8 & 255) < 50));
        }
        assertTrue(blue >= 500, "blue pixels: " + blue);

        BufferedImage before = game.window();
        for (int i = 0; i < 2; i++) {
            run("click 427 240");
            Thread.sleep(400);
        }
        Thread.sleep(800);
        assertTrue(GameProcess.changed(before, game.window(), RIGHT) > 0.01, "no PvP Info card");
        run("kill " + id);
    }

    @Test
    @Order(3)
    void itemPhysicsLaysADroppedItemFlatAndTwoDItemsTurnsItToTheCamera() throws Exception {
        run("tp 0.5 4 0.5 0 89");
        Thread.sleep(1000);
        String sword = run("spawn item 0.5 4 0.5 diamond_sword").replaceAll(".*id ", "");
        Thread.sleep(1500);
        // Seen from above, the upright item (over its shadow) is a thin line; flat or turned, it covers more.
        BufferedImage upright = game.window();
        for (int key : new int[] {PHYSICS, TWO_D}) {
            run("key " + key);
            Thread.sleep(1000);
            double shown = GameProcess.changed(upright, game.window(), MIDDLE);
            run("key " + key);
            assertTrue(shown > 0.04, "key " + key + ": " + shown);
        }
        // A chest's model has no front-facing quad: 2D Items draws its particle sprite, far larger than the small cube.
        run("kill " + sword);
        String chest = run("spawn item 0.5 4 0.5 chest").replaceAll(".*id ", "");
        Thread.sleep(1500);
        BufferedImage cube = game.window();
        run("key " + TWO_D);
        Thread.sleep(1000);
        double flat = GameProcess.changed(cube, game.window(), MIDDLE);
        run("key " + TWO_D);
        run("kill " + chest);
        assertTrue(flat > 0.2, "chest: " + flat);
    }

    @Test
    @Order(4)
    void theGlintOfEnchantedArmourTakesTheColorizersColour() throws Exception {
        run("key 63");
        run("tp 0.5 4 0.5 0 0");
        run("armor 3 0 100 Iron Helmet");
        Thread.sleep(1000);
        int before = GameProcess.count(game.window(), HEAD, ItemAndSkinJobsIT::green);
        run("enchant armor 3");
        Thread.sleep(1000);
        int after = GameProcess.count(game.window(), HEAD, ItemAndSkinJobsIT::green);
        run("armor 3 none");
        assertTrue(after > before + 100, before + " -> " + after);
    }

    @Test
    @Order(5)
    void threeDSkinsGivesTheOuterLayerDepth() throws Exception {
        Thread.sleep(800);
        BufferedImage flat = game.window();
        run("key " + SKINS);
        Thread.sleep(1000);
        BufferedImage voxels = game.window();
        run("key " + SKINS);
        Thread.sleep(1000);
        assertTrue(GameProcess.changed(flat, voxels, PLAYER) > 0.01, "no depth");
        assertTrue(GameProcess.changed(flat, game.window(), PLAYER) < 0.005, "the flat layer did not come back");
    }

    @Test
    @Order(6)
    void nickHiderPutsTheDefaultSkinOnThePlayerAndLeavesOthersTheirs() throws Exception {
        BufferedImage alone = game.window();
        run("player add Bob");
        run("spawn player 2.5 4 2.5 Bob");
        Thread.sleep(1000);
        BufferedImage own = game.window();
        assertTrue(GameProcess.changed(alone, own, LEFT) > 0.01, "Bob is not in view");
        run("key " + NICK);
        Thread.sleep(1000);
        BufferedImage hidden = game.window();
        run("key " + NICK);
        assertTrue(GameProcess.changed(own, hidden, PLAYER) > 0.05, "the skin did not change");
        assertTrue(GameProcess.changed(own, hidden, LEFT) < 0.005, "Bob's skin changed");
    }

    static String run(String command) throws Exception {
        game.send(command);
        return game.await("ok " + command, START);
    }

    static boolean green(int p) {
        int r = p >> 16 & 255, g = p >> 8 & 255, b = p & 255;
        return g > r + 40 && g > b + 40;
    }
}
