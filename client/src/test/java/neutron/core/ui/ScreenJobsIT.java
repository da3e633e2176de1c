package neutron.core.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;

import neutron.test.GameProcess;

/**
 * The jobs on the game's own screens, on the game stand-in (854x480, GUI scale 2) with one start
 * for the class: the menu style paints the vanilla buttons, slider knobs, backdrops and lists (its
 * "Style Lists" setting gives the lists back); Pack Organizer's search box filters the
 * available resource packs; the connecting and terrain screens show the style's loading splash while a server
 * (a socket of the test's, answering one step at a time) is joined, and its Cancel button leaves the join; the title screen is the
 * style's centred menu, whose account chip and row of buttons open the menu's pages. Positions are window pixels.
 * The style's surfaces are its dark blue-grey tile and window colours and its blue accent, which
 * the stand-in's own neutral greys never are.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ScreenJobsIT {
    static final Duration START = Duration.ofSeconds(90);
    static final Duration STEP = Duration.ofSeconds(30);
    /** The Options screen's FOV and brightness sliders and the sound screen's master slider. */
    static final int[] FOV = {116, 56, 300, 40};
    static final int[] BRIGHTNESS = {436, 56, 300, 40};
    static final int[] MASTER = {116, 56, 620, 40};

    Path home;
    GameProcess game;

    @BeforeAll
    void start() throws Exception {
        home = Files.createTempDirectory("screen-jobs");
        Path config = home.resolve(".config/neutron/config.json");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "{\"modules\": {\"Pack Organizer\": {\"enabled\": true}}}", StandardCharsets.UTF_8);
        for (String pack : new String[] {"Alpha", "Beta"}) {
            Path folder = Files.createDirectories(home.resolve(".minecraft/resourcepacks/" + pack));
            Files.writeString(folder.resolve("pack.mcmeta"), "{\"pack\": {\"pack_format\": 1, \"description\": \"" + pack + " pack\"}}");
        }
        game = GameProcess.start(true, "", home);
        game.await("[Neutron] [boot] core started", START);
    }

    @AfterAll
    void stop() throws Exception {
        if (game != null) game.close();
    }

    @Test
    @Order(1)
    void theMenuStylePaintsTheGamesOwnScreens() throws Exception {
        String hooks = game.await("[Neutron] hooks installed: ", STEP);
        for (String hook : new String[] {"MENU_BUTTON", "MENU_DIRT", "MENU_LIST", "MENU_STRIP", "MENU_KNOB", "MENU_OPTION_KNOB",
                "MENU_SOUND_KNOB"}) assertTrue(hooks.contains(hook + ","), hook);
        send("screen options");
        BufferedImage options = game.window();
        assertTrue(styled(options, 130, 232), "the Music & Sounds button");
        assertTrue(accent(options, FOV) > 40, "the FOV slider's knob");
        assertTrue(accent(options, BRIGHTNESS) > 40, "the brightness slider's knob");
        send("click 266 232");
        assertTrue(accent(game.window(), MASTER) > 40, "the master volume slider's knob");
        send("key 1");
        send("screen options");
        send("click 266 280");
        BufferedImage packs = game.window();
        assertTrue(styled(packs, 300, 300), "the list");
        assertTrue(styled(packs, 30, 80) && styled(packs, 100, 420), "the strips over and under the list");
        send("key 1");
        // The menu's "Style Lists" switch (the last rows of its Interface page) gives the lists back their own look.
        interfaceSwitch(0, 116);
        send("screen options");
        send("click 266 280");
        packs = game.window();
        assertTrue(grey(packs, 300, 300) && grey(packs, 30, 80), "the list is still styled");
        assertTrue(styled(packs, 450, 390), "the Done button");
        send("key 1");
    }

    @Test
    @Order(2)
    void packOrganizerSearchesTheAvailablePacks() throws Exception {
        assertTrue(game.await("[Neutron] hooks installed: ", STEP).contains("PACK_AVAILABLE_VIEW,"));
        send("screen options");
        send("click 266 280");
        assertEquals(2, rows(game.window()));
        send("click 100 16");
        send("type beta");
        assertEquals(1, rows(game.window()));
        for (int i = 0; i < 4; i++) send("key 14");
        assertEquals(2, rows(game.window()));
        send("key 1");
        send("key 1");
    }

    @Test
    @Order(3)
    void theSplashScreensShowWhileAServerIsJoined() throws Exception {
        String hooks = game.await("[Neutron] hooks installed: ", STEP);
        for (String hook : new String[] {"SPLASH_CONNECT", "SPLASH_TERRAIN", "SPLASH_WORLD"}) assertTrue(hooks.contains(hook + ","), hook);
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            server.setSoTimeout((int) STEP.toMillis());
            send("join 127.0.0.1:" + server.getLocalPort());
            try (Socket client = server.accept()) {
                client.getInputStream().read();
                assertTrue(awaitState("GuiConnecting").contains("screen=net.minecraft.client.multiplayer.GuiConnecting"));
                assertSplash(game.window(), "connecting");
                OutputStream out = client.getOutputStream();
                packet(out, 0x02, data -> {
                    string(data, "00000000-0000-0000-0000-000000000001");
                    string(data, "Player");
                });
                packet(out, 0x01, data -> {
                    data.writeInt(7);
                    data.write(new byte[] {0, 0, 1, 8});
                    string(data, "flat");
                    data.writeBoolean(false);
                });
                // The world has loaded (the loading screen's bar ran through its chunks); the terrain screen waits.
                assertTrue(awaitState("GuiDownloadTerrain").contains("id=7"));
                assertSplash(game.window(), "terrain");
                packet(out, 0x08, data -> {
                    data.writeDouble(0.5);
                    data.writeDouble(4);
                    data.writeDouble(0.5);
                    data.writeFloat(0);
                    data.writeFloat(0);
                    data.writeByte(0);
                });
                assertTrue(awaitState("screen=none").contains("x=0.500 y=4.000"));
            }
        }
        // The connecting screen's Cancel button, in the button style over the splash, closes the
        // connection and shows the screen the join was made from.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            server.setSoTimeout((int) STEP.toMillis());
            send("screen multiplayer");
            send("join 127.0.0.1:" + server.getLocalPort());
            try (Socket client = server.accept()) {
                assertTrue(awaitState("GuiConnecting").contains("GuiConnecting"));
                BufferedImage connecting = game.window();
                assertTrue(white(connecting, new int[] {380, 394, 94, 20}) > 20 && styled(connecting, 240, 404), "the Cancel button");
                send("click 427 404");
                assertTrue(awaitState("GuiMultiplayer").contains("GuiMultiplayer"), "the screen the join was made from");
                client.setSoTimeout((int) STEP.toMillis());
                while (client.getInputStream().read() >= 0) continue;
            }
        }
        send("disconnect");
    }

    /**
     * The title screen: the centred menu in the style over the game's panorama with the player's name,
     * each button doing its job, the account chip and the row under the buttons opening the menu's
     * pages, and a click beside them nothing; with the style's "Style Backgrounds"
     * switch off, the game's own title and connecting screens come back.
     */
    @Test
    @Order(4)
    void theTitleScreenIsTheCentredMenuInTheStyle() throws Exception {
        assertTrue(game.await("[Neutron] hooks installed: ", STEP).contains("CENTERED_TITLE, CENTERED_CLICK,"));
        toTitle();
        BufferedImage title = game.window();
        int sky = title.getRGB(427, 8);
        assertTrue((sky & 255) - (sky >> 16 & 255) > 30, "the panorama under the scrim");
        assertTrue(white(title, new int[] {380, 96, 94, 32}) > 30, "the player's name over the buttons");
        for (int y : new int[] {164, 212, 260, 308, 356}) assertTrue(styled(title, 240, y), "a button at " + y);
        assertEquals(0, white(title, new int[] {300, 50, 254, 24}), "the game's own title");
        // Beside the buttons a click does nothing.
        send("click 100 100");
        send("click 210 404");
        assertTrue(awaitState("screen").contains("GuiMainMenu"));
        // The player's name is the account chip; the row under the buttons is Accounts, Wardrobe
        // and Settings. Each opens the menu at its page (Escape on the Interface page goes back to
        // the grid first), and leaving the menu shows the title screen again.
        titleOpens("click 427 112", 1, shot -> count(shot, new int[] {160, 110, 530, 310}, (r, g, b) -> Math.max(r, Math.max(g, b)) > 60) == 0,
                "the chip: the empty accounts page");
        titleOpens("click 427 404", 1, shot -> count(shot, new int[] {554, 184, 70, 130}, (r, g, b) -> r > 100 && Math.abs(r - b) < 20 && Math.abs(r - g) < 20) > 2000,
                "Wardrobe: the Cosmetics page's outfit preview");
        titleOpens("click 562 404", 2, shot -> count(shot, new int[] {228, 260, 30, 14}, (r, g, b) -> r > 200 && g < 100 && b < 100) > 20,
                "Settings: the Interface page's accent colour bar");
        send("click 427 260");
        assertTrue(awaitState("GuiOptions").contains("GuiOptions"), "Options...");
        send("key 1");
        send("click 427 212");
        assertTrue(awaitState("GuiMultiplayer").contains("GuiMultiplayer"), "Multiplayer");
        send("key 1");
        send("click 427 164");
        assertTrue(awaitState("x=").contains("screen=none"), "Singleplayer");
        interfaceSwitch(1, 108);
        toTitle();
        title = game.window();
        assertTrue(white(title, new int[] {300, 50, 254, 24}) > 30, "the game's own title");
        assertTrue(styled(title, 240, 236), "the game's Singleplayer button, still in the button style");
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            send("join 127.0.0.1:" + server.getLocalPort());
            try (Socket client = server.accept()) {
                assertTrue(awaitState("GuiConnecting").contains("GuiConnecting"));
                assertTrue(white(game.window(), new int[] {300, 130, 254, 24}) > 50, "the game's connecting text");
            }
        }
        send("disconnect");
        interfaceSwitch(1, 108);
        toTitle();
        game.send("click 427 308");
        game.await("Stopping!", STEP);
    }

    /** A click on the title screen opens the menu at the page the check sees; the escapes show the title again. */
    void titleOpens(String click, int escapes, java.util.function.Predicate<BufferedImage> page, String what) throws Exception {
        send(click);
        assertTrue(awaitState("ClickGuiScreen").contains("ClickGuiScreen"), what);
        Thread.sleep(700);
        assertTrue(page.test(game.window()), what);
        for (int i = 0; i < escapes; i++) send("key 1");
        assertTrue(awaitState("GuiMainMenu").contains("GuiMainMenu"), what + ": the title again");
    }

    /** The pause menu's "Save and Quit to Title". */
    void toTitle() throws Exception {
        send("screen ingamemenu");
        send("click 427 348");
    }

    /**
     * Flips a switch among the last rows of the menu's Interface page, scrolled to its end and then up
     * by notches: "Style Lists" at 116 with none, "Style Backgrounds" (the row over it) at 108 with one.
     */
    void interfaceSwitch(int notchesUp, int y) throws Exception {
        send("key 54");
        send("click 218 412");
        String window = GameProcess.xdotool("search", "--name", "^Minecraft 1.8.9$").trim().split("\\s+")[0];
        GameProcess.xdotool("mousemove", "--window", window, "427", "300");
        for (int i = 0; i < 80; i++) GameProcess.xdotool("click", "5");
        Thread.sleep(1500);
        for (int i = 0; i < notchesUp; i++) GameProcess.xdotool("click", "4");
        Thread.sleep(1000);
        send("click 618 " + y);
        send("key 54");
    }

    /** The loading splash: the style's backdrop over the game's text, and its bar's accent. */
    static void assertSplash(BufferedImage image, String screen) {
        assertEquals(0, white(image, new int[] {300, 130, 254, 24}), "the game's text under the " + screen + " splash");
        assertTrue(styled(image, 50, 50), "the " + screen + " splash's backdrop");
        assertTrue(accent(image, new int[] {326, 264, 202, 16}) > 20, "the " + screen + " splash's bar");
    }

    void send(String command) throws Exception {
        int mark = game.output().length();
        game.send(command);
        lineAfter(mark, "ok " + command);
        Thread.sleep(600);
    }

    /** The state line once it holds the fragment. */
    String awaitState(String fragment) throws Exception {
        long deadline = System.nanoTime() + STEP.toNanos();
        while (true) {
            int mark = game.output().length();
            game.send("state");
            String state = lineAfter(mark, "state");
            if (state.contains(fragment) || System.nanoTime() > deadline) return state;
            Thread.sleep(200);
        }
    }

    String lineAfter(int mark, String fragment) throws InterruptedException {
        long deadline = System.nanoTime() + STEP.toNanos();
        while (true) {
            String output = game.output();
            int at = output.indexOf(fragment, mark);
            if (at >= 0) {
                int end = output.indexOf('\n', at);
                return output.substring(output.lastIndexOf('\n', at) + 1, end < 0 ? output.length() : end);
            }
            if (System.nanoTime() > deadline) throw new AssertionError("no \"" + fragment + "\" in:\n" + output.substring(mark));
            Thread.sleep(50);
        }
    }

    /** One packet as a server sends it: length, id and data (all short, so one-byte lengths). */
    static void packet(OutputStream out, int id, Body body) throws IOException {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        data.writeByte(id);
        body.write(data);
        out.write(bytes.size());
        bytes.writeTo(out);
        out.flush();
    }

    interface Body {
        void write(DataOutputStream data) throws IOException;
    }

    static void string(DataOutputStream data, String text) throws IOException {
        byte[] utf8 = text.getBytes(StandardCharsets.UTF_8);
        data.writeByte(utf8.length);
        data.write(utf8);
    }

    /** The style's dark blue-grey tile or window colour at that pixel. */
    static boolean styled(BufferedImage image, int x, int y) {
        int p = image.getRGB(x, y), r = p >> 16 & 255, b = p & 255;
        return r < 0x30 && b - r >= 5;
    }

    /** A neutral grey (the stand-in's own backdrops) at that pixel. */
    static boolean grey(BufferedImage image, int x, int y) {
        int p = image.getRGB(x, y);
        return (p >> 16 & 255) == (p & 255) && (p >> 8 & 255) == (p & 255);
    }

    /** Pixels of the style's blue accent in the box. */
    static int accent(BufferedImage image, int[] box) {
        return count(image, box, (r, g, b) -> b > 200 && r < 120);
    }

    static int white(BufferedImage image, int[] box) {
        return count(image, box, (r, g, b) -> r > 220 && g > 220 && b > 220);
    }

    /** Resource pack rows in the left list: its grey icons, 64 pixels tall, down the icons' column. */
    static int rows(BufferedImage image) {
        return Math.round(count(image, new int[] {54, 96, 1, 282}, (r, g, b) -> r == 0x8B && g == 0x8B && b == 0x8B) / 64F);
    }

    interface Rgb {
        boolean test(int r, int g, int b);
    }

    static int count(BufferedImage image, int[] box, Rgb test) {
        int count = 0;
        for (int y = box[1]; y < box[1] + box[3]; y++) {
            for (int x = box[0]; x < box[0] + box[2]; x++) {
                int p = image.getRGB(x, y);
                if (test.test(p >> 16 & 255, p >> 8 & 255, p & 255)) count++;
            }
        }
        return count;
    }
}
