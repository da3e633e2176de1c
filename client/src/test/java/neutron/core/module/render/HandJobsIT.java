package neutron.core.module.render;

import static org.junit.jupiter.api.Assertions.assertFalse;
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

import neutron.stubs.cosmetics.CosmeticsService;
import neutron.test.GameProcess;

/**
 * The first-person hand and the screen overlays, on the game stand-in with one start for
 * the class: Old Animations' bow, eating, fishing-rod and block-hit poses, Overlay Mod's fire,
 * water, portal, pumpkin and in-block overlays, and the Cosmetics shield held while blocking. Each
 * module is bound to a key (Old Animations J, Overlay Mod K), so a test compares the view with the
 * module on and, after its key, off. The right and left buttons are real X input (xdotool), held
 * as a player holds them. Boxes are window pixels of the 854x480 stand-in.
 */
class HandJobsIT {
    static final Duration START = Duration.ofSeconds(90);
    static final int OLD_ANIMATIONS_KEY = 36, OVERLAY_KEY = 37;
    /** The lower right of the view, where the held item is. */
    static final int[] HAND = {427, 200, 427, 250};
    /** The lower left of the view, where the shield is held up while blocking. */
    static final int[] SHIELD = {170, 220, 150, 200};
    /** The whole view. */
    static final int[] VIEW = {0, 0, 854, 480};

    @TempDir
    static Path home;
    static CosmeticsService service;
    static GameProcess game;

    @BeforeAll
    static void start() throws Exception {
        service = new CosmeticsService(0);
        service.loadSample();
        Path config = home.resolve(".config/neutron/config.json");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "{\"modules\": {\"Old Animations\": {\"enabled\": true, \"keybind\": " + OLD_ANIMATIONS_KEY
                + "}, \"Overlay Mod\": {\"enabled\": true, \"keybind\": " + OVERLAY_KEY + ", \"settings\": {\"Hide In-Block\": true,"
                + " \"Hide Portal\": true, \"Fire Lowering\": 0.5, \"Fire Opacity\": 0.3}},"
                + " \"Cosmetics\": {\"enabled\": true, \"settings\": {\"Equipped shield\": \"kite\"}}}}", StandardCharsets.UTF_8);
        game = GameProcess.start(true, "", home, "-Dneutron.cosmetics.url=" + service.baseUrl());
        game.await("[Neutron] [boot] core started", START);
        // Hotbar slots 7, 8 and 9 (keys 8, 9 and 10): a bow, a fishing rod and a map.
        for (String item : new String[] {"bow", "fishing_rod", "filled_map"}) game.send("give " + item);
        game.send("click 427 240");
        GameProcess.xdotool("search", "--name", "^Minecraft 1.8.9$", "windowfocus");
        Thread.sleep(1000);
    }

    @AfterAll
    static void stop() throws Exception {
        if (game != null) game.close();
        if (service != null) service.close();
    }

    @Test
    void theStartLogNamesNoneOfTheModulesUnavailable() throws Exception {
        String menu = game.await("menu unavailable:", START);
        assertFalse(menu.contains("Old Animations") || menu.contains("Overlay Mod"), menu);
        assertFalse(game.output().contains("first-person shield unavailable"), "the shield is unavailable");
    }

    @Test
    void oldAnimationsPosesTheDrawnBow() throws Exception {
        select(8);
        GameProcess.xdotool("mousedown", "3");
        try {
            Thread.sleep(1500);
            assertTrue(toggled(OLD_ANIMATIONS_KEY, HAND) > 0.02, "the bow's pose is the game's");
        } finally {
            GameProcess.xdotool("mouseup", "3");
        }
    }

    @Test
    void oldAnimationsPosesTheFoodBeingEaten() throws Exception {
        game.send("food 2");
        select(4);
        GameProcess.xdotool("mousedown", "3");
        try {
            // Both views within the 32 ticks that eating one bread takes.
            Thread.sleep(300);
            assertTrue(toggled(OLD_ANIMATIONS_KEY, HAND) > 0.02, "the bread's pose is the game's");
        } finally {
            GameProcess.xdotool("mouseup", "3");
        }
    }

    @Test
    void oldAnimationsPosesTheFishingRod() throws Exception {
        select(9);
        assertTrue(toggled(OLD_ANIMATIONS_KEY, HAND) > 0.02, "the rod's pose is the game's");
    }

    @Test
    void oldAnimationsSwingsTheBlockingSwordWhileAttackIsHeld() throws Exception {
        select(2);
        GameProcess.xdotool("mousedown", "3");
        try {
            Thread.sleep(600);
            BufferedImage blocking = game.window();
            GameProcess.xdotool("mousedown", "1");
            double most = 0;
            for (int shot = 0; shot < 4; shot++) most = Math.max(most, GameProcess.changed(blocking, game.window(), HAND));
            GameProcess.xdotool("mouseup", "1");
            assertTrue(most > 0.02, "the sword did not swing: " + most);
        } finally {
            GameProcess.xdotool("mouseup", "1");
            GameProcess.xdotool("mouseup", "3");
        }
    }

    @Test
    void cosmeticsShieldIsHeldUpWhileBlocking() throws Exception {
        select(2);
        BufferedImage idle = game.window();
        GameProcess.xdotool("mousedown", "3");
        try {
            Thread.sleep(600);
            assertTrue(GameProcess.changed(idle, game.window(), SHIELD) > 0.1, "no shield in the left hand");
        } finally {
            GameProcess.xdotool("mouseup", "3");
        }
    }

    @Test
    void overlayModLowersAndFadesTheFire() throws Exception {
        overlay("fire 60", 500, "fire 0");
    }

    @Test
    void overlayModHidesTheWater() throws Exception {
        overlay("setblock 0 5 0 water", 500, "setblock 0 5 0 air");
    }

    @Test
    void overlayModHidesThePortal() throws Exception {
        // Standing in the portal turns the view fully purple within four seconds.
        overlay("setblock 0 4 0 portal", 4500, "setblock 0 4 0 air");
        // The purple fades within a second.
        Thread.sleep(1500);
    }

    @Test
    void overlayModHidesThePumpkin() throws Exception {
        overlay("armor 3 pumpkin", 500, "armor 3 none");
    }

    @Test
    void overlayModHidesTheInsideOfABlock() throws Exception {
        // The eyes of a player at a pillar's foot are inside its stone.
        overlay("tp 6.5 4 6.5", 500, "tp 0.5 4 0.5 0 0");
    }

    /** Enters a state with the first command, compares the view with Overlay Mod on and off after a wait, leaves it with the second. */
    static void overlay(String enter, long wait, String leave) throws Exception {
        game.send("tp 0.5 4 0.5 0 0");
        select(2);
        game.send(enter);
        Thread.sleep(wait);
        try {
            assertTrue(toggled(OVERLAY_KEY, VIEW) > 0.1, "the overlay looks the same with Overlay Mod off");
        } finally {
            game.send(leave);
        }
    }

    /** Holds hotbar slot key - 1 (key 2 is slot 1), once the hand has taken it up. */
    static void select(int key) throws Exception {
        game.send("key " + key);
        Thread.sleep(1000);
    }

    /** The share of the box that changes when the module bound to the key is switched off; it is switched on again. */
    static double toggled(int key, int[] box) throws Exception {
        BufferedImage on = game.window();
        game.send("key " + key);
        Thread.sleep(400);
        BufferedImage off = game.window();
        game.send("key " + key);
        Thread.sleep(300);
        return GameProcess.changed(on, off, box);
    }
}
