package neutron.core.cosmetics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.function.IntPredicate;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import neutron.core.module.config.Json;
import neutron.stubs.cosmetics.CosmeticsService;
import neutron.test.GameProcess;

/**
 * The wardrobe joined into the running program, on the game stand-in pointed at the
 * cosmetics stand-in with its sample catalog, one start shared by the class: the menu's Cosmetics
 * link opens the wardrobe, whose cards equip and whose Clear buttons empty every slot, and whose
 * cape-style button and palette set style and tint, all written to the config when the menu
 * closes; an equipped cape and a cape from the wardrobe folder show on the outfit preview, and
 * equipped wings on the player in the world, seen in third person (F5). The local-file fields
 * load an OBJ item (a cube from the wardrobe folder) onto the preview and export a template, and a
 * drag across the preview turns it and saves the yaw.
 * Points are window pixels of the 854x480 stand-in at its default GUI scale.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class WardrobeJobsIT {
    static final Duration START = Duration.ofSeconds(90);
    static final Duration STEP = Duration.ofSeconds(30);
    static final int WIDTH = 854, HEIGHT = 480;
    /** The slot tabs' centres (y 95) in Slot order, the ids of each slot's first card, its card rows. */
    static final int[] TAB_X = {206, 294, 382, 470, 558, 646};
    static final String[] SLOTS = {"cape", "shield", "pet", "head", "face", "wings"};
    static final String[] FIRST = {"ember", "kite", "wisp", "tophat", "glasses", "feather"};
    static final int[] ROWS = {2, 1, 2, 2, 1, 1};
    /** The first card, the cape page's style button, palette (left end: red) and local-cape button. */
    static final int CARD_X = 242, CARD_Y = 141, STYLE_X = 294, STYLE_Y = 244, PALETTE_X = 170, PALETTE_Y = 288,
            LOCAL_X = 322, LOCAL_Y = 311;
    /** The face page's local block: PNG, OBJ and export-directory fields, and its Load and Export buttons. */
    static final int FIELD_X = 250, PNG_Y = 264, OBJ_Y = 300, DIRECTORY_Y = 337, LOAD_X = 217, EXPORT_X = 429, BUTTONS_Y = 361;

    @TempDir
    static Path home;
    static CosmeticsService service;
    static GameProcess game;

    @BeforeAll
    static void start() throws Exception {
        service = new CosmeticsService(0);
        service.loadSample();
        // A cape in the wardrobe folder (<game dir>/neutron/wardrobe/capes): plain red.
        Path capes = home.resolve(".minecraft/neutron/wardrobe/capes");
        Files.createDirectories(capes);
        BufferedImage red = new BufferedImage(64, 32, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < 32; y++) for (int x = 0; x < 64; x++) red.setRGB(x, y, 0xFFFF0000);
        ImageIO.write(red, "png", capes.resolve("red.png").toFile());
        game = GameProcess.start(true, "", home, "-Dneutron.cosmetics.url=" + service.baseUrl());
        game.await("[Neutron] [boot] core started", START);
    }

    @AfterAll
    static void stop() throws Exception {
        if (game != null) game.close();
        if (service != null) service.close();
    }

    @Test
    @Order(1)
    void everySlotIsEquippedAndClearedInTheConfig() throws Exception {
        openWardrobe();
        for (int i = 0; i < SLOTS.length; i++) {
            click(TAB_X[i], 95);
            click(CARD_X, CARD_Y);
        }
        Map<?, ?> settings = closeAndRead(s -> "feather".equals(s.get("Equipped wings")));
        for (int i = 0; i < SLOTS.length; i++) assertEquals(FIRST[i], settings.get("Equipped " + SLOTS[i]), SLOTS[i]);

        openWardrobe();
        for (int i = 0; i < SLOTS.length; i++) {
            click(TAB_X[i], 95);
            // The Clear button sits under the slot's cards.
            click(206, 126 + ROWS[i] * 59);
        }
        settings = closeAndRead(s -> "none".equals(s.get("Equipped wings")));
        for (String slot : SLOTS) assertEquals("none", settings.get("Equipped " + slot), slot);
    }

    @Test
    @Order(2)
    void anEquippedCapeShowsOnThePreview() throws Exception {
        openWardrobe();
        click(TAB_X[0], 95);
        IntPredicate ember = rgb -> {
            int r = rgb >> 16 & 0xff, g = rgb >> 8 & 0xff, b = rgb & 0xff;
            return r > 150 && r < 235 && g > 50 && g < 110 && b < 70;
        };
        assertTrue(!preview(window(), ember), "no cape before one is equipped");
        click(CARD_X, CARD_Y);
        awaitScreen("the Ember cape on the preview", shot -> preview(shot, ember));
        click(206, 126 + ROWS[0] * 59);
        awaitScreen("the cape gone from the preview", shot -> !preview(shot, ember));
        closeAndRead(s -> "none".equals(s.get("Equipped cape")));
    }

    @Test
    @Order(3)
    void aCapeFromTheWardrobeFolderShowsOnThePreview() throws Exception {
        openWardrobe();
        click(TAB_X[0], 95);
        IntPredicate red = rgb -> (rgb >> 16 & 0xff) > 230 && (rgb >> 8 & 0xff) < 30 && (rgb & 0xff) < 30;
        assertTrue(!preview(window(), red), "no local cape before one is chosen");
        // The local-cape button steps through the folder's PNGs: red.png, then none again.
        click(LOCAL_X, LOCAL_Y);
        awaitScreen("the folder's cape on the preview", shot -> preview(shot, red));
        click(LOCAL_X, LOCAL_Y);
        awaitScreen("the folder's cape gone", shot -> !preview(shot, red));
        close();
    }

    @Test
    @Order(4)
    void equippedWingsDrawOnThePlayerInThirdPerson() throws Exception {
        IntPredicate white = rgb -> (rgb >> 16 & 0xff) > 225 && (rgb >> 8 & 0xff) > 225 && (rgb & 0xff) > 225;
        openWardrobe();
        // The outfit panel's toggle switches the module on; then the wings tab's feather wings.
        click(653, 130);
        click(TAB_X[5], 95);
        click(CARD_X, CARD_Y);
        closeAndRead(s -> "feather".equals(s.get("Equipped wings")));
        assertTrue(!leftWing(window(), white), "nothing white there in first person");
        // F5: the camera behind the player, whose left wing shows left of the body.
        game.send("key 63");
        awaitScreen("the wings on the player", shot -> leftWing(shot, white));
        game.send("key 63");
        game.send("key 63");
    }

    @Test
    @Order(5)
    void capeStyleAndTintAreWrittenToTheConfig() throws Exception {
        openWardrobe();
        click(TAB_X[0], 95);
        click(STYLE_X, STYLE_Y);
        click(PALETTE_X, PALETTE_Y);
        Map<?, ?> settings = closeAndRead(s -> "Wavy".equals(s.get("Cape Style")));
        int tint = ((Number) settings.get("Color")).intValue();
        // The palette's left end is red.
        assertTrue((tint >> 16 & 0xff) > 200 && (tint >> 8 & 0xff) < 80 && (tint & 0xff) < 80, Integer.toHexString(tint));
    }

    @Test
    @Order(6)
    void aLocalObjItemFromTheWardrobeFolderShowsOnThePreview() throws Exception {
        // A green cube (OBJ + PNG) in the wardrobe folder, loaded into the face slot.
        Path wardrobe = home.resolve(".minecraft/neutron/wardrobe");
        Files.writeString(wardrobe.resolve("cube.obj"), "v -4 -4 -4\nv 4 -4 -4\nv 4 4 -4\nv -4 4 -4\n"
                + "v -4 -4 4\nv 4 -4 4\nv 4 4 4\nv -4 4 4\nvt 0 0\nvt 1 0\nvt 1 1\nvt 0 1\n"
                + "f 1/1 4/2 3/3 2/4\nf 5/1 6/2 7/3 8/4\nf 1/1 2/2 6/3 5/4\nf 4/1 8/2 7/3 3/4\nf 1/1 5/2 8/3 4/4\nf 2/1 3/2 7/3 6/4\n");
        BufferedImage green = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < 16; y++) for (int x = 0; x < 16; x++) green.setRGB(x, y, 0xFF00FF00);
        ImageIO.write(green, "png", wardrobe.resolve("cube.png").toFile());
        IntPredicate greenish = rgb -> (rgb >> 8 & 0xff) > 120 && (rgb >> 16 & 0xff) < 60 && (rgb & 0xff) < 60;

        openWardrobe();
        click(TAB_X[4], 95);
        assertTrue(!preview(window(), greenish), "nothing green before the item is loaded");
        type(PNG_Y, wardrobe.resolve("cube.png").toString());
        type(OBJ_Y, wardrobe.resolve("cube.obj").toString());
        click(LOAD_X, BUTTONS_Y);
        awaitScreen("the loaded cube on the preview", shot -> preview(shot, greenish));
        close();
    }

    @Test
    @Order(7)
    void aTemplateIsExportedToTheTypedDirectory() throws Exception {
        Path templates = home.resolve("templates");
        openWardrobe();
        click(TAB_X[4], 95);
        type(DIRECTORY_Y, templates.toString());
        click(EXPORT_X, BUTTONS_Y);
        await("the template files", () -> Files.exists(templates.resolve("face-template.obj"))
                && Files.exists(templates.resolve("face-template.png")));
        close();
        BufferedImage texture = ImageIO.read(templates.resolve("face-template.png").toFile());
        assertEquals(64, texture.getWidth());
        String model = Files.readString(templates.resolve("face-template.obj"), StandardCharsets.UTF_8);
        assertTrue(model.contains("face-template.png") && model.contains("\nf "), model);
    }

    @Test
    @Order(8)
    void draggingThePreviewTurnsItAndTheYawIsSaved() throws Exception {
        openWardrobe();
        click(TAB_X[0], 95);
        Thread.sleep(300);
        BufferedImage before = window();
        String id = GameProcess.xdotool("search", "--name", "^Minecraft 1\\.8\\.9$").trim().split("\\s+")[0];
        GameProcess.xdotool("mousemove", "--window", id, "560", "230");
        Thread.sleep(300);
        GameProcess.xdotool("mousedown", "1");
        for (int step = 1; step <= 8; step++) {
            Thread.sleep(80);
            GameProcess.xdotool("mousemove", "--window", id, "" + (560 + 10 * step), "230");
        }
        Thread.sleep(300);
        GameProcess.xdotool("mouseup", "1");
        awaitScreen("the preview turned", shot -> changed(before, shot, 500, 150, 180, 150) > 0.02);
        close();
        // The yaw starts at 0 and is saved when the drag ends.
        Path config = home.resolve(".config/neutron/config.json");
        await("the yaw saved", () -> {
            Map<?, ?> gui = (Map<?, ?>) ((Map<?, ?>) Json.parse(Files.readString(config))).get("gui");
            return gui != null && gui.get("wardrobeYaw") instanceof Number && ((Number) gui.get("wardrobeYaw")).doubleValue() != 0;
        });
    }

    @Test
    @Order(9)
    void theCatalogCrownSitsOnThePreviewsHead() throws Exception {
        IntPredicate gold = rgb -> (rgb >> 16 & 0xff) > 190 && (rgb >> 8 & 0xff) > 150 && (rgb & 0xff) < 120;
        openWardrobe();
        click(TAB_X[3], 95);
        // The head page's third card: the catalog's crown, a published mesh.
        click(CARD_X, 200);
        awaitScreen("the crown on the preview", shot -> region(shot, gold, 130, 175));
        // Whole: its top lies below the preview's clip, which starts under the header (row 141).
        assertTrue(!region(window(), gold, 136, 146), "the crown cut off at the top of the preview");
        // Above the head only: nothing gold over the torso and legs.
        assertTrue(!region(window(), gold, 200, 310), "the crown draws below the head");
        click(206, 126 + ROWS[3] * 59);
        closeAndRead(s -> "none".equals(s.get("Equipped head")));
    }

    /** Whether a pixel of the preview's rows y0 to y1 passes the check. */
    static boolean region(BufferedImage window, IntPredicate colour, int y0, int y1) {
        for (int y = y0; y < y1; y++) for (int x = 500; x < 680; x++) if (colour.test(window.getRGB(x, y))) return true;
        return false;
    }

    /** Clicks the local-file field at row y and types the text into it, a few keys a frame (the game's key queue is short). */
    static void type(int y, String text) throws Exception {
        click(FIELD_X, y);
        for (int at = 0; at < text.length(); at += 8) {
            game.send("type " + text.substring(at, Math.min(text.length(), at + 8)));
            Thread.sleep(100);
        }
        Thread.sleep(150);
    }

    /** The share of the box's pixels whose colour differs between the two images. */
    static double changed(BufferedImage a, BufferedImage b, int x0, int y0, int w, int h) {
        int changed = 0;
        for (int y = y0; y < y0 + h; y++) for (int x = x0; x < x0 + w; x++) {
            int p = a.getRGB(x, y), q = b.getRGB(x, y), diff = 0;
            for (int shift = 0; shift <= 16; shift += 8) diff += Math.abs((p >> shift & 255) - (q >> shift & 255));
            if (diff > 30) changed++;
        }
        return changed / (double) (w * h);
    }


    /** Opens the menu (right shift) and its Cosmetics link, and waits for the catalog's Ember card. */
    static void openWardrobe() throws Exception {
        game.send("key 54");
        await("the menu", () -> state().contains("screen=neutron.core.hook.ClickGuiScreen"));
        Thread.sleep(300);
        click(218, 339);
        click(TAB_X[0], 95);
        // The Ember card's thumbnail: its orange cape.
        awaitScreen("the wardrobe's Ember card", shot -> {
            for (int y = 120; y < 150; y++) for (int x = 225; x < 260; x++) {
                int rgb = shot.getRGB(x, y), r = rgb >> 16 & 0xff, g = rgb >> 8 & 0xff, b = rgb & 0xff;
                if (r > 150 && g > 50 && g < 110 && b < 70) return true;
            }
            return false;
        });
    }

    /** A click, then time for a frame so the next click meets the page it made. */
    static void click(int x, int y) throws Exception {
        game.send("click " + x + " " + y);
        Thread.sleep(250);
    }

    /** Closes the menu (Escape), which saves the config, and returns the module's settings once done holds. */
    static Map<?, ?> closeAndRead(Predicate<Map<?, ?>> done) throws Exception {
        close();
        Path config = home.resolve(".config/neutron/config.json");
        Map<?, ?>[] settings = new Map<?, ?>[1];
        await("the config written", () -> {
            if (!Files.exists(config)) return false;
            Map<?, ?> modules = (Map<?, ?>) ((Map<?, ?>) Json.parse(Files.readString(config))).get("modules");
            Map<?, ?> cosmetics = modules == null ? null : (Map<?, ?>) modules.get("Cosmetics");
            settings[0] = cosmetics == null ? null : (Map<?, ?>) cosmetics.get("settings");
            return settings[0] != null && done.test(settings[0]);
        });
        return settings[0];
    }

    /** Closes the menu (Escape) and waits until it is gone. */
    static void close() throws Exception {
        game.send("key 1");
        await("the menu closed", () -> state().contains("screen=none"));
    }

    /** Whether a pixel left of the player's body, seen in third person from behind, passes the check (the crosshair's row left out). */
    static boolean leftWing(BufferedImage window, IntPredicate colour) {
        for (int y = 250; y < 300; y++) for (int x = 345; x < 395; x++) if (colour.test(window.getRGB(x, y))) return true;
        return false;
    }

    /** Whether a pixel of the outfit preview's panel passes the check. */
    static boolean preview(BufferedImage window, IntPredicate colour) {
        for (int y = 140; y < 310; y++) for (int x = 500; x < 680; x++) if (colour.test(window.getRGB(x, y))) return true;
        return false;
    }

    static String state() throws Exception {
        int mark = game.output().length();
        game.send("state");
        long end = System.nanoTime() + STEP.toNanos();
        while (System.nanoTime() < end) {
            String output = game.output();
            int at = output.indexOf("ok state", mark);
            int eol = at < 0 ? -1 : output.indexOf('\n', at);
            if (at >= 0) return output.substring(at, eol < 0 ? output.length() : eol);
            Thread.sleep(50);
        }
        throw new AssertionError("No answer to state; output:\n" + game.output());
    }

    static BufferedImage window() throws Exception {
        BufferedImage screen = game.screenshot();
        return screen.getSubimage((screen.getWidth() - WIDTH) / 2, (screen.getHeight() - HEIGHT) / 2, WIDTH, HEIGHT);
    }

    static void awaitScreen(String what, Predicate<BufferedImage> check) throws Exception {
        long end = System.nanoTime() + STEP.toNanos();
        while (!check.test(window())) {
            if (System.nanoTime() > end) throw new AssertionError("Timed out waiting for " + what + " on screen");
            Thread.sleep(200);
        }
    }

    static void await(String what, Callable<Boolean> done) throws Exception {
        long end = System.nanoTime() + STEP.toNanos();
        while (!done.call()) {
            if (System.nanoTime() > end) throw new AssertionError("Timed out waiting for " + what);
            Thread.sleep(100);
        }
    }
}
