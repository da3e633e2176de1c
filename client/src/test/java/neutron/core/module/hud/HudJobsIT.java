package neutron.core.module.hud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import neutron.core.module.config.Json;
import neutron.test.GameProcess;

/**
 * The HUD's jobs on the game stand-in, one start shared by the class: modules switched on by
 * their key bindings are drawn at their placements (Potion Effects, Armor Status and Ping once
 * the game has an effect, armour and a latency), and the HUD editor, opened by its hotkey, drags
 * an element to a new place that the config keeps for the next start. The drag uses real X input
 * (xdotool), since the stand-in's click is a press and release at one spot. Boxes are window
 * pixels of the 854x480 stand-in, inside each placement's default rectangle.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class HudJobsIT {
    static final Duration START = Duration.ofSeconds(90);
    static final Duration STEP = Duration.ofSeconds(45);
    /** x, y, width, height inside each element's rectangle at its default placement. */
    static final int[] FPS = {760, 450, 78, 14}, COORDINATES = {30, 66, 148, 74}, CLOCK = {746, 400, 84, 14},
            PING = {752, 246, 78, 14}, POTIONS = {30, 233, 178, 14}, ARMOR = {30, 306, 158, 18},
            KNOCKBACK = {722, 304, 108, 36}, LOCATOR_BAR = {367, 364, 120, 14};
    /** The FPS element's centre, and how far the editor drags it. */
    static final int FPS_X = 799, FPS_Y = 457, DRAG_X = -400, DRAG_Y = -250;

    @TempDir
    static Path home;
    static GameProcess game;
    /** The window before any HUD module was on. */
    static BufferedImage world;

    @BeforeAll
    static void startWithBindingsAndSwitchTheModulesOn() throws Exception {
        Path config = home.resolve(".config/neutron/config.json");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "{\"modules\": {\"FPS\": {\"keybind\": 22}, \"Coordinates\": {\"keybind\": 23},"
                + " \"Clock\": {\"keybind\": 24}, \"Potion Effects\": {\"keybind\": 25},"
                + " \"Armor Status\": {\"keybind\": 36}, \"Ping\": {\"keybind\": 37},"
                + " \"Knockback Trainer\": {\"enabled\": true}, \"Locator Bar\": {\"enabled\": true}},"
                + " \"gui\": {\"hudEditorKey\": 38}}",
                StandardCharsets.UTF_8);
        game = GameProcess.start(true, "", home);
        game.await("[Neutron] [boot] core started", START);
        // Facing the ground below, still whatever the time, so the boxes' plates stand out from it.
        game.send("tp 0.5 4 0.5 0 90");
        game.await("ok tp 0.5 4 0.5 0 90", STEP);
        Thread.sleep(1500);
        world = game.window();
        for (int key : new int[] {22, 23, 24, 25, 36, 37}) game.send("key " + key);
        game.await("ok key 37", STEP);
        Thread.sleep(1000);
    }

    @AfterAll
    static void quit() throws InterruptedException {
        if (game != null) game.close();
    }

    @Test
    @Order(1)
    void enabledModulesAreDrawnWhereTheyArePlacedOnceTheyHaveSomethingToShow() throws Exception {
        BufferedImage enabled = game.window();
        for (int[] box : new int[][] {FPS, COORDINATES, CLOCK, PING}) {
            assertTrue(GameProcess.changed(world, enabled, box) > 0.9, "not drawn at " + box[0] + "," + box[1]);
        }
        // Without an effect or armour there is nothing to show.
        assertTrue(GameProcess.changed(world, enabled, POTIONS) < 0.02);
        assertTrue(GameProcess.changed(world, enabled, ARMOR) < 0.02);

        int mark = game.output().length();
        game.send("potion 1 0 6000");
        game.send("armor 3 10 363 Diamond Helmet");
        game.send("ping 42");
        after(mark, "ok ping 42");
        Thread.sleep(1000);
        BufferedImage shown = game.window();
        assertTrue(GameProcess.changed(world, shown, POTIONS) > 0.9);
        assertTrue(GameProcess.changed(world, shown, ARMOR) > 0.9);
        // "Ping 0ms" becomes "Ping 42ms".
        assertTrue(GameProcess.changed(enabled, shown, PING) > 0.02);
    }

    @Test
    @Order(2)
    void theEditorDragsAnElementAndItStaysThereAfterARestart() throws Exception {
        int[] moved = {FPS[0] + DRAG_X, FPS[1] + DRAG_Y, FPS[2], FPS[3]};
        // The view as it is now (the speed effect has widened it), with FPS at its default place.
        BufferedImage placed = game.window();
        int mark = game.output().length();
        game.send("key 38");
        game.send("state");
        assertTrue(after(mark, "ok state").contains("screen=neutron.core.hook.ClickGuiScreen"));
        Thread.sleep(500);

        String id = GameProcess.xdotool("search", "--name", "^Minecraft 1.8.9$").trim().split("\\s+")[0];
        GameProcess.xdotool("mousemove", "--window", id, "" + FPS_X, "" + FPS_Y);
        Thread.sleep(300);
        GameProcess.xdotool("mousedown", "1");
        for (int step = 1; step <= 8; step++) {
            Thread.sleep(100);
            GameProcess.xdotool("mousemove", "--window", id, "" + (FPS_X + DRAG_X * step / 8), "" + (FPS_Y + DRAG_Y * step / 8));
        }
        Thread.sleep(300);
        GameProcess.xdotool("mouseup", "1");
        Thread.sleep(300);

        mark = game.output().length();
        game.send("key 1");
        after(mark, "[Neutron] [config] Flushed settings to ");
        @SuppressWarnings("unchecked")
        Map<String, Object> fps = (Map<String, Object>) ((Map<String, Object>) ((Map<String, Object>) Json.parse(
                Files.readString(home.resolve(".config/neutron/config.json")))).get("modules")).get("FPS");
        @SuppressWarnings("unchecked")
        Map<String, Object> settings = (Map<String, Object>) fps.get("settings");
        assertEquals("Center", settings.get("Anchor"), settings.toString());
        Thread.sleep(500);
        BufferedImage dropped = game.window();
        assertTrue(GameProcess.changed(placed, dropped, moved) > 0.9);
        assertTrue(GameProcess.changed(placed, dropped, FPS) > 0.9);

        game.close();
        game = GameProcess.start(true, "", home);
        game.await("[Neutron] [boot] core started", START);
        game.send("tp 0.5 4 0.5 0 90");
        game.await("ok tp 0.5 4 0.5 0 90", STEP);
        Thread.sleep(1500);
        BufferedImage restarted = game.window();
        assertTrue(GameProcess.changed(world, restarted, moved) > 0.9);
        assertTrue(GameProcess.changed(world, restarted, FPS) < 0.02);
    }

    @Test
    @Order(3)
    void knockbackTrainerShowsTheKnockbackThePlayerTakes() throws Exception {
        BufferedImage before = game.window();
        int mark = game.output().length();
        // The singleplayer server hits the player and sets its motion: "Last --" becomes "Last H 0.300 ...".
        game.send("knockback 0.3 0.4 0");
        after(mark, "ok knockback");
        Thread.sleep(1000);
        // The push moves the world behind the box, so its text is counted: more white with the values.
        int shown = white(game.window(), KNOCKBACK), empty = white(before, KNOCKBACK);
        assertTrue(shown > empty + 40, empty + " -> " + shown);
    }

    @Test
    @Order(4)
    void locatorBarShowsATeammateInTheTeammateColour() throws Exception {
        int mark = game.output().length();
        game.send("spawn player 3 4 10 Mate");
        game.send("team blue Player");
        game.send("team blue Mate");
        after(mark, "ok team blue Mate");
        Thread.sleep(1000);
        // The teammate's dot on the bar, in Teammate Color 0x59E4D2.
        int dot = GameProcess.count(game.window(), LOCATOR_BAR,
                p -> (p >> 16 & 255) < 140 && (p >> 8 & 255) > 190 && (p & 255) > 170);
        assertTrue(dot >= 4, "teammate dot pixels: " + dot);
    }

    /** Pixels of the box in the HUD's white text colour. */
    static int white(BufferedImage image, int[] box) {
        return GameProcess.count(image, box, p -> (p >> 16 & 255) > 200 && (p >> 8 & 255) > 200 && (p & 255) > 200);
    }

    /** The first output line after mark that contains the fragment. */
    static String after(int mark, String fragment) throws InterruptedException {
        return game.after(mark, fragment, STEP);
    }
}
