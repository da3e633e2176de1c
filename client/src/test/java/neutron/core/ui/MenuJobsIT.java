package neutron.core.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;

import neutron.core.module.config.Json;
import neutron.test.GameProcess;

/**
 * The jobs of the click menu, clicked through on the game stand-in (854x480, GUI scale 2). The
 * menu's automatic scale there is min(854/1000, 480/680) = 0.706, so the 780x560 window opens
 * centred at pixels (152, 42) to (702, 437); the click positions below are canvas positions of
 * ClickGui/MenuRail/ModuleGrid/SettingsPanel times that scale, checked on screenshots. Results are
 * read from the config files the program writes when the menu closes, and from screen pixels.
 * Positions are window pixels: screenshots (of the whole X screen) and real X input are offset by
 * where the X server put the game window (centred on xvfb-run's 1280x800 screen).
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MenuJobsIT {
    static final Duration START = Duration.ofSeconds(90);
    static final Duration STEP = Duration.ofSeconds(30);
    /** The window's close button and the Back button of every page. */
    static final String CLOSE = "click 676 63";
    static final String BACK = "click 191 63";
    /** The close button once the window is moved 100 left, 30 down and made 60 narrower. */
    static final String CLOSE_MOVED = "click 516 93";
    /** FPS card in the grid (first row, third column): switch, settings gear, favourite star. */
    static final String FPS_SWITCH = "click 577 191";
    static final String FPS_GEAR = "click 656 191";
    static final String FPS_STAR = "click 676 191";
    /** Rail links at the bottom left of the grid (Cosmetics, at 357, lies between Video and Profiles). */
    static final String VIDEO = "click 218 320";
    static final String PROFILES = "click 218 375";
    static final String ACCOUNTS = "click 218 394";
    static final String INTERFACE = "click 218 412";

    Path home;
    Path config;
    GameProcess game;
    /** The game window's X id and its top left corner on the X screen. */
    String window;
    int originX;
    int originY;

    @BeforeAll
    void start() throws Exception {
        home = Files.createTempDirectory("menu-jobs");
        config = home.resolve(".config/neutron/config.json");
        game = GameProcess.start(true, "", home);
        game.await("[Neutron] [boot] core started", START);
        findWindow();
    }

    @AfterAll
    void stop() throws Exception {
        if (game != null) game.close();
    }

    @Test
    @Order(1)
    void rightShiftOpensTheMenuAndClosesIt() throws Exception {
        open();
        assertTrue(state().contains("screen=neutron.core.hook.ClickGuiScreen"));
        send("key 54");
        assertTrue(state().contains("screen=none"));
        open();
        send(CLOSE);
        assertTrue(state().contains("screen=none"));
    }

    @Test
    @Order(2)
    void aCardTogglesFavouritesAndOpensItsModule() throws Exception {
        open();
        send(FPS_SWITCH);
        send(FPS_STAR);
        send(FPS_GEAR);
        assertTrue(drawn(game.screenshot(), 400, 100), "FPS settings page not drawn");
        Map<String, Object> document = closeAndRead();
        assertEquals(true, module(document, "FPS").get("enabled"));
        assertEquals(List.of("FPS"), gui(document).get("favorites"));
    }

    @Test
    @Order(3)
    void eachKindOfSettingIsChangedAndSaved() throws Exception {
        open();
        send(FPS_GEAR);
        send("click 600 156");                  // number: Background Width slider
        send("click 638 189");                  // mode: Anchor dropdown ...
        send("click 615 212");                  // ... "Left"
        scrollDown(427, 300, 80);               // to the last rows
        send("click 667 268");                  // bool: Separate Value Color
        send("click 600 348");                  // colour: Value Color saturation
        send("click 670 232");                  // string: Label, caret at the end
        send("type x");
        send("key 28");
        send("click 652 403");                  // keybind: the module's key, then F
        send("key 33");
        Map<String, Object> fps = module(closeAndRead(), "FPS");
        @SuppressWarnings("unchecked")
        Map<String, Object> settings = (Map<String, Object>) fps.get("settings");
        assertNotEquals(90.0, settings.get("Background Width"), settings.toString());
        assertEquals("Left", settings.get("Anchor"));
        assertEquals(true, settings.get("Separate Value Color"));
        assertNotEquals(11184810.0, ((Number) settings.get("Value Color")).doubleValue());
        assertEquals("fpsx", settings.get("Label"));
        assertEquals(33.0, ((Number) fps.get("keybind")).doubleValue());
    }

    @Test
    @Order(4)
    void searchAndFilterAreKept() throws Exception {
        open();
        send("type anchor");                    // a setting name: the grid lists the match
        assertTrue(drawn(game.screenshot(), 400, 100), "search results not drawn");
        assertEquals("anchor", gui(closeAndRead()).get("search"));
        open();
        send("click 400 104");                  // the search box
        for (int i = 0; i < 6; i++) send("key 14");
        send("click 190 291");                  // rail: Favorites
        send("click 186 213");                  // rail: Render
        Map<String, Object> gui = gui(closeAndRead());
        assertEquals("", gui.get("search"));
        assertEquals("FAVORITES", gui.get("filter"));
        assertEquals("RENDER", gui.get("category"));
        open();
        send("click 200 151");                  // rail: All categories
        assertEquals("ALL", gui(closeAndRead()).get("filter"));
    }

    @Test
    @Order(5)
    void interfaceVideoAndAccountsPagesOpen() throws Exception {
        open();
        send(INTERFACE);
        assertTrue(drawn(game.screenshot(), 400, 100), "interface page not drawn");
        send(BACK);
        send(VIDEO);
        send("click 665 137");                  // Lighting group: Fullbright switch
        send(BACK);
        send(ACCOUNTS);
        assertTrue(drawn(game.screenshot(), 400, 100), "accounts page not drawn");
        send("type abc");                       // the page takes no text: the grid's search stays empty
        send(BACK);
        Map<String, Object> document = closeAndRead();
        assertEquals(true, module(document, "Fullbright").get("enabled"));
        assertEquals("", gui(document).get("search"));
    }

    @Test
    @Order(6)
    void aProfileIsCreatedRenamedSwitchedAndDeleted() throws Exception {
        Path index = home.resolve(".config/neutron/profiles/profiles.json");
        open();
        send(PROFILES);
        send("click 593 95");                   // New profile
        send("type Alpha");
        send("key 28");
        assertTrue(read(index).contains("\"Alpha\""), read(index));
        send("click 601 172");                  // second row: Rename (name selected)
        send("type Beta");
        send("key 28");
        assertTrue(read(index).contains("\"Beta\"") && !read(index).contains("Alpha"), read(index));
        send("click 474 172");                  // second row: Switch
        send("click 474 132");                  // Default, now inactive: Switch back
        send("click 537 172");                  // Beta, inactive: Delete
        assertTrue(!read(index).contains("Beta"), read(index));
        closeAndRead();
    }

    /**
     * The window moved by its title bar and resized by its corner opens there after a restart;
     * the menu key is rebound in the game's Controls screen, where "Neutron" sorts before the
     * game's categories, so "Open Neutron Menu" is the first binding row: its key button spans
     * scaled (218, 83) to (293, 103), window pixels (436, 166) to (586, 206).
     */
    @Test
    @Order(7)
    void aFontFamilyAndMenuBlurChosenOnTheirModulesAreTheStylesToo() throws Exception {
        open();
        send("click 400 104");                  // the search box
        send("type font family");
        send("click 382 210");                  // the Font card's gear
        send("click 670 160");                  // Font Family, caret at the end of "Neutron"
        for (int i = 0; i < 7; i++) send("key 14");
        send("type Serif");
        send("key 28");
        send(CLOSE);
        open();
        send("click 400 104");
        for (int i = 0; i < 11; i++) send("key 14");
        send("type menu blur");
        send("click 306 210");                  // the Menu Blur card's switch
        send("click 382 210");                  // its gear
        send("click 478 156");                  // Blur Strength: 12
        send(BACK);
        send("click 400 104");
        for (int i = 0; i < 9; i++) send("key 14");
        // The style keeps them, so the next start (see the restart below) pushes them back.
        @SuppressWarnings("unchecked")
        Map<String, Object> style = (Map<String, Object>) gui(closeAndRead()).get("style");
        assertEquals("Serif", style.get("Font Family"));
        assertEquals(true, style.get("Blur ClickGUI"));
        assertEquals(12.0, style.get("Blur Strength"));
    }

    @Test
    @Order(8)
    void theWindowKeepsPlaceAndSizeAndTheMenuKeyIsRebound() throws Exception {
        open();
        drag(400, 60, 300, 90);                 // title bar: 100 left, 30 down
        drag(601, 466, 541, 426);               // bottom right corner, now at (601, 466)
        Map<String, Object> gui = gui(closeAndRead(CLOSE_MOVED));
        assertEquals(52.0, ((Number) gui.get("x")).doubleValue(), 3.0, gui.toString());
        assertEquals(72.0, ((Number) gui.get("y")).doubleValue(), 3.0, gui.toString());
        float width = ((Number) gui.get("width")).floatValue();
        float height = ((Number) gui.get("height")).floatValue();
        assertTrue(width < 730 && width > 650 && height < 520 && height > 460, gui.toString());
        send("screen controls");
        send("click 510 186");                  // Open Neutron Menu's key button, then M
        send("key 50");
        send("key 1");                          // Escape closes the screen
        send("key 54");
        assertTrue(state().contains("screen=none"), "Right Shift still opens the menu");
        send("key 50");
        awaitDrawn(60, 250);
        assertEquals(50.0, ((Number) gui(closeAndRead(CLOSE_MOVED)).get("menuKey")).doubleValue());
        game.close();

        game = GameProcess.start(true, "", home);
        game.await("[Neutron] [boot] core started", START);
        findWindow();
        send("key 54");
        assertTrue(state().contains("screen=none"), "Right Shift opens the menu after the restart");
        send("key 50");
        game.await("[Neutron] [ui] clickgui first frame", STEP);
        awaitDrawn(60, 250);
        BufferedImage shot = game.screenshot();
        assertTrue(drawn(shot, 60, 250), "window not at its saved place");
        assertTrue(!drawn(shot, 620, 100), "window not at its saved size");
        Map<String, Object> document = closeAndRead(CLOSE_MOVED);
        assertEquals("Left", ((Map<?, ?>) module(document, "FPS").get("settings")).get("Anchor"));
        assertEquals("Serif", ((Map<?, ?>) module(document, "Font").get("settings")).get("Font Family"));
        assertEquals(true, module(document, "Menu Blur").get("enabled"));
        Map<?, ?> blur = (Map<?, ?>) module(document, "Menu Blur").get("settings");
        assertEquals(12.0, blur.get("Blur Strength"));
        assertEquals(false, blur.get("Blur ClickGUI"));
    }

    // ---- helpers

    /** Opens the menu and waits until its window is drawn in full (near its bottom left corner). */
    void open() throws Exception {
        send("key 54");
        awaitDrawn(170, 425);
    }

    /**
     * One stand-in command; waits until the game ran it, then for a few frames, so the page it
     * opens has been drawn and its click targets rebuilt.
     */
    void send(String command) throws Exception {
        int mark = game.output().length();
        game.send(command);
        lineAfter(mark, "ok " + command);
        Thread.sleep(command.startsWith("key 28") || command.startsWith("click") ? 400 : 250);
    }

    /** Waits until the window's dark fill shows at that window pixel. */
    void awaitDrawn(int x, int y) throws Exception {
        long deadline = System.nanoTime() + STEP.toNanos();
        while (!drawn(game.screenshot(), x, y)) {
            if (System.nanoTime() > deadline) throw new AssertionError("menu not drawn at " + x + ", " + y);
            Thread.sleep(100);
        }
        Thread.sleep(150);
    }

    /** Finds the game window and where it is on the X screen. */
    void findWindow() throws Exception {
        String[] ids = run("xdotool", "search", "--name", "^Minecraft 1\\.8\\.9$").trim().split("\\s+");
        window = ids[ids.length - 1];
        for (String line : run("xdotool", "getwindowgeometry", "--shell", window).split("\n")) {
            if (line.startsWith("X=")) originX = Integer.parseInt(line.substring(2).trim());
            if (line.startsWith("Y=")) originY = Integer.parseInt(line.substring(2).trim());
        }
    }

    String state() throws Exception {
        Thread.sleep(400);
        int mark = game.output().length();
        game.send("state");
        return lineAfter(mark, "ok state");
    }

    /** Closes the menu with its button and reads the config it flushes. */
    Map<String, Object> closeAndRead() throws Exception {
        return closeAndRead(CLOSE);
    }

    Map<String, Object> closeAndRead(String close) throws Exception {
        int mark = game.output().length();
        send(close);
        lineAfter(mark, "[Neutron] [config] Flushed settings to");
        @SuppressWarnings("unchecked")
        Map<String, Object> document = (Map<String, Object>) Json.parse(read(config));
        return document;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> gui(Map<String, Object> document) {
        return (Map<String, Object>) document.get("gui");
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> module(Map<String, Object> document, String name) {
        return (Map<String, Object>) ((Map<String, Object>) document.get("modules")).get(name);
    }

    static String read(Path file) throws Exception {
        return Files.exists(file) ? Files.readString(file) : "";
    }

    /** Whether the window's dark fill (not sky, grass or a black frame) is at that window pixel. */
    boolean drawn(BufferedImage shot, int x, int y) {
        int rgb = shot.getRGB(originX + x, originY + y);
        int r = rgb >> 16 & 255, g = rgb >> 8 & 255, b = rgb & 255;
        return r + g + b > 15 && r < 60 && g < 60 && b < 70;
    }

    /** Real wheel turns (the stand-in's wheel command does not reach an open screen). */
    void scrollDown(int x, int y, int clicks) throws Exception {
        mouseTo(x, y);
        for (int i = 0; i < clicks; i++) xdotool("click", 5);
        Thread.sleep(1200);
    }

    /** A real left-button drag (the stand-in's click is a press and release on one spot). */
    void drag(int fromX, int fromY, int toX, int toY) throws Exception {
        mouseTo(fromX, fromY);
        xdotool("mousedown", 1);
        Thread.sleep(200);
        for (int step = 1; step <= 5; step++) {
            mouseTo(fromX + (toX - fromX) * step / 5, fromY + (toY - fromY) * step / 5);
            Thread.sleep(100);
        }
        xdotool("mouseup", 1);
        Thread.sleep(600);
    }

    /** Moves the real pointer to a window pixel. */
    void mouseTo(int x, int y) throws Exception {
        run("xdotool", "mousemove", "--window", window, String.valueOf(x), String.valueOf(y));
    }

    static String run(String... line) throws Exception {
        Process process = new ProcessBuilder(line).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, process.waitFor(), String.join(" ", line));
        return out;
    }

    static void xdotool(String command, int... args) throws Exception {
        String[] line = new String[args.length + 2];
        line[0] = "xdotool";
        line[1] = command;
        for (int i = 0; i < args.length; i++) line[i + 2] = String.valueOf(args[i]);
        assertEquals(0, new ProcessBuilder(line).inheritIO().start().waitFor(), String.join(" ", line));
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
            if (System.nanoTime() > deadline) {
                throw new AssertionError("Timed out waiting for \"" + fragment + "\"; output after the command:\n"
                        + output.substring(Math.min(mark, output.length())));
            }
            Thread.sleep(50);
        }
    }
}
