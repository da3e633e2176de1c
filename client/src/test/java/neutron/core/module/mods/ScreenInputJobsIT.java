package neutron.core.module.mods;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import neutron.stubs.servers.GameServer;
import neutron.test.GameProcess;

/**
 * Jobs on the game's screens and input, on the game stand-in with one start for the class: `type`
 * types a whole long text into chat; the Text Field Calculator previews a sum typed in chat;
 * Screenshot shows a toast for F2 in place of the chat line; a middle click on a marker removes it
 * (Markers' pick-block); Knockback Trainer measures an explosion's push; Scrollable Tooltips moves
 * a tall tooltip in the creative inventory while its item list stays; Server Connections' button
 * on the Multiplayer screen opens its page, whose blocklist bypass decides whether a blocked
 * server can be joined. Boxes are window pixels of the 854x480 stand-in (GUI scale 2).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ScreenInputJobsIT {
    static final Duration START = Duration.ofSeconds(90), STEP = Duration.ofSeconds(20);
    /** The chat line being typed, at the bottom left. */
    static final int[] CHAT_LINE = {0, 450, 427, 30};
    /** The top right corner, where the toast shows. */
    static final int[] TOAST = {700, 0, 154, 40};
    /** Above the crosshair, where a marker's beam rises from the ground it points at. */
    static final int[] BEAM = {420, 60, 14, 150};
    static final int[] KNOCKBACK = {722, 304, 108, 36};
    /** The creative grid's right part, which the hotbar tooltip does not cover, and the tooltip's column. */
    static final int[] GRID = {490, 140, 80, 180}, TOOLTIP = {300, 0, 130, 380};

    @TempDir
    static Path home;
    static GameProcess game;
    static GameServer server;

    @BeforeAll
    static void start() throws Exception {
        server = new GameServer(0, "Stand-in server", 20);
        Path config = home.resolve(".config/neutron/config.json");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "{\"modules\": {\"Screenshot\": {\"enabled\": true}, \"Knockback Trainer\": {\"enabled\": true},"
                + " \"Markers\": {\"enabled\": true}, \"Scrollable Tooltips\": {\"enabled\": true},"
                + " \"Text Field Calculator\": {\"enabled\": true}, \"Server Connections\": {\"enabled\": true}}}",
                StandardCharsets.UTF_8);
        Path servers = home.resolve(".minecraft/servers.txt");
        Files.createDirectories(servers.getParent());
        Files.writeString(servers, "127.0.0.1:" + server.port() + " Stand-in server\n", StandardCharsets.UTF_8);
        game = GameProcess.start(true, "", home);
        game.await("[Neutron] [boot] core started", START);
        game.send("click 427 240");
        GameProcess.xdotool("search", "--name", "^Minecraft 1.8.9$", "windowfocus");
        Thread.sleep(1000);
    }

    @AfterAll
    static void stop() throws Exception {
        if (game != null) game.close();
        if (server != null) server.close();
    }

    @Test
    @Order(1)
    void typeTypesTheWholeText() throws Exception {
        String text = "a line of chat far longer than the keyboard queue holds at once, 1234567890";
        int mark = game.output().length();
        game.send("key 20");
        game.send("type " + text);
        game.send("key 28");
        after(mark, "[CHAT] <Player> " + text);
    }

    @Test
    @Order(2)
    void textFieldCalculatorPreviewsASumInChat() throws Exception {
        int mark = game.output().length();
        game.send("key 20");
        game.send("type !m 12*12");
        after(mark, "ok type !m 12*12");
        Thread.sleep(700);
        int shown = gold(game.window(), CHAT_LINE);
        game.send("key 1");
        // "= 144.0" follows the typed text in the calculator's gold.
        assertTrue(shown > 40, "no preview: " + shown);
    }

    @Test
    @Order(3)
    void screenshotShowsAToastInsteadOfTheChatLine() throws Exception {
        BufferedImage before = game.window();
        int mark = game.output().length();
        game.send("key 60");
        after(mark, "ok key 60");
        Thread.sleep(500);
        BufferedImage toast = game.window();
        Thread.sleep(500);
        assertFalse(game.output().substring(mark).contains("[CHAT] Saved screenshot"), "the chat line was printed");
        java.util.List<Path> shots;
        try (var files = Files.list(home.resolve(".minecraft/screenshots"))) {
            shots = files.toList();
        }
        assertEquals(1, shots.size());
        assertTrue(GameProcess.changed(before, toast, TOAST) > 0.1, "no toast");
        // The file holds the screen as it was, below the toast's corner (but for the clouds, which drift on).
        double differs = GameProcess.changed(before, ImageIO.read(shots.get(0).toFile()), new int[] {0, 40, 854, 440});
        assertTrue(differs < 0.2, "the screenshot differs from the screen: " + differs);
    }

    @Test
    @Order(4)
    void aMiddleClickOnAMarkerRemovesIt() throws Exception {
        game.send("tp 0.5 4 0.5 0 60");
        Thread.sleep(700);
        BufferedImage ground = game.window();
        game.send("key 47");
        Thread.sleep(700);
        assertTrue(GameProcess.changed(ground, game.window(), BEAM) > 0.05, "no marker placed");
        game.send("click 427 240 2");
        Thread.sleep(700);
        assertTrue(GameProcess.changed(ground, game.window(), BEAM) < 0.01, "the marker stayed");
    }

    @Test
    @Order(5)
    void knockbackTrainerMeasuresAnExplosionsPush() throws Exception {
        int empty = white(game.window(), KNOCKBACK);
        int mark = game.output().length();
        // Three blocks in front: "Last --" becomes "Last H 0.625 V 0.000".
        game.send("explode 0.5 4 3.5 4");
        after(mark, "ok explode 0.5 4 3.5 4: push");
        Thread.sleep(1000);
        int shown = white(game.window(), KNOCKBACK);
        assertTrue(shown > empty + 40, empty + " -> " + shown);
    }

    @Test
    @Order(6)
    void aTallTooltipScrollsInTheCreativeInventory() throws Exception {
        StringBuilder lore = new StringBuilder("Line 1");
        for (int line = 2; line <= 30; line++) lore.append("|Line ").append(line);
        game.send("gamemode creative");
        game.send("lore " + lore);
        game.send("key 18");
        awaitScreen("net.minecraft.client.gui.inventory.GuiContainerCreative");
        // Over the first hotbar slot (the sword with the lore) at the bottom of the panel.
        String window = GameProcess.xdotool("search", "--name", "^Minecraft 1.8.9$").trim().split("\\s+")[0];
        GameProcess.xdotool("mousemove", "--window", window, "266", "344");
        Thread.sleep(1000);
        BufferedImage before = game.window();
        for (int i = 0; i < 3; i++) {
            int mark = game.output().length();
            game.send("wheel 120");
            after(mark, "ok wheel 120");
        }
        Thread.sleep(700);
        BufferedImage after = game.window();
        game.send("key 1");
        game.send("gamemode survival");
        // Three notches of one line (10 scaled pixels) each move the tooltip down; the list stays.
        int shift = shift(before, after, TOOLTIP);
        assertTrue(shift > 55 && shift < 65, "the tooltip moved " + shift);
        assertTrue(GameProcess.changed(before, after, GRID) < 0.01, "the item list scrolled too");
    }

    @Test
    @Order(7)
    void serverConnectionsButtonOpensItsPageWhoseBypassLetsABlockedServerBeJoined() throws Exception {
        game.send("block 127.0.0.1");
        game.send("screen multiplayer");
        game.send("click 792 28");              // the "Neutron" button, top right
        awaitScreen("neutron.core.hook.ClickGuiScreen");
        Thread.sleep(700);
        game.send("click 667 231");             // "Bypass Blocked Servers" off
        game.send("key 1");                     // Escape goes back to the server list
        awaitScreen("net.minecraft.client.gui.GuiMultiplayer");
        int mark = game.output().length();
        game.send("click 427 80");              // the stand-in server's row
        game.send("click 218 396");             // Join Server
        after(mark, "Can't connect to server: Server is blocked");

        game.send("click 792 28");
        awaitScreen("neutron.core.hook.ClickGuiScreen");
        Thread.sleep(700);
        game.send("click 667 231");             // the bypass on again
        game.send("key 1");
        awaitScreen("net.minecraft.client.gui.GuiMultiplayer");
        game.send("click 218 396");
        long deadline = System.nanoTime() + STEP.toNanos();
        while (!server.players().contains("Player") && System.nanoTime() < deadline) Thread.sleep(100);
        assertTrue(server.players().contains("Player"), "the blocked server was not joined");
        game.send("disconnect");
    }

    /** Asks for the state until the screen is the named one. */
    static void awaitScreen(String screen) throws Exception {
        long deadline = System.nanoTime() + STEP.toNanos();
        String state = "";
        while (System.nanoTime() < deadline && !state.contains("screen=" + screen + " ")) {
            int mark = game.output().length();
            game.send("state");
            state = after(mark, "ok state");
            Thread.sleep(200);
        }
        assertTrue(state.contains("screen=" + screen + " "), state);
    }

    /** Waits for the fragment in the output written after the mark; returns that output. */
    static String after(int mark, String fragment) throws InterruptedException {
        long deadline = System.nanoTime() + STEP.toNanos();
        while (System.nanoTime() < deadline) {
            String output = game.output();
            if (output.length() > mark && output.substring(mark).contains(fragment)) return output.substring(mark);
            Thread.sleep(100);
        }
        throw new AssertionError("no \"" + fragment + "\" in:\n" + game.output().substring(mark));
    }

    /** How far down (0 to 100 pixels) the box's content moved from one image to the other. */
    static int shift(BufferedImage before, BufferedImage after, int[] box) {
        int best = 0;
        long least = Long.MAX_VALUE;
        for (int s = 0; s <= 100; s++) {
            long difference = 0;
            for (int y = box[1]; y + s < box[1] + box[3]; y++) {
                for (int x = box[0]; x < box[0] + box[2]; x++) {
                    difference += Math.abs((before.getRGB(x, y) & 255) - (after.getRGB(x, y + s) & 255))
                            + Math.abs((before.getRGB(x, y) >> 16 & 255) - (after.getRGB(x, y + s) >> 16 & 255));
                }
            }
            difference /= box[3] - s;
            if (difference < least) {
                least = difference;
                best = s;
            }
        }
        return best;
    }

    /** Pixels of the box in the HUD's white text colour. */
    static int white(BufferedImage image, int[] box) {
        return GameProcess.count(image, box, p -> (p >> 16 & 255) > 200 && (p >> 8 & 255) > 200 && (p & 255) > 200);
    }

    /** Pixels of the box in gold (0xFFAA00). */
    static int gold(BufferedImage image, int[] box) {
        int count = 0;
        for (int y = box[1]; y < box[1] + box[3]; y++) {
            for (int x = box[0]; x < box[0] + box[2]; x++) {
                int p = image.getRGB(x, y);
                if ((p >> 16 & 255) > 200 && (p >> 8 & 255) > 120 && (p >> 8 & 255) < 200 && (p & 255) < 80) count++;
            }
        }
        return count;
    }
}
