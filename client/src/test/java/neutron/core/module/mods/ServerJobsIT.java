package neutron.core.module.mods;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import neutron.stubs.servers.GameServer;
import neutron.stubs.servers.SocksProxy;
import neutron.stubs.servers.TierService;
import neutron.test.GameProcess;

/**
 * The server modules' jobs once joined, on the game stand-in with one start for the
 * class: Hypixel Mod withholds a lobby join line only while the game is connected to a Hypixel
 * address, Quickplay's menu key and Enter send the chosen mode's command, Tier Tagger tags a tab
 * list name with the tier the tier service answers, Ping shows the latency its status pings
 * measure on the game server stand-in, and the Skyblock and Bedwars HUDs show the fields of a
 * SkyBlock or Bed Wars sidebar, and Server Connections routes a server join through its SOCKS proxy.
 * Host names resolve through a hosts file of this machine only, so the Hypixel address never
 * leaves it. Boxes are window pixels of the 854x480 stand-in.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ServerJobsIT {
    static final Duration START = Duration.ofSeconds(90);
    static final Duration STEP = Duration.ofSeconds(30);
    /** Inside the Ping element's and the Skyblock panel's rectangles at their default placements. */
    static final int[] PING = {752, 246, 78, 14}, SKYBLOCK = {28, 252, 90, 12},
            BEDWARS = {28, 200, 90, 12};
    /** The top middle of the window, where the tab list is drawn. */
    static final int[] TAB_LIST = {200, 0, 454, 140};
    /** Height Limit's count, at the start of its second row. */
    static final int[] HEIGHT_COUNT = {355, 362, 40, 24};
    static final String RANKED = "Ranked", PLAIN = "Plainly";

    @TempDir
    static Path home;
    static GameProcess game;
    static TierService tiers;
    static GameServer server;
    static SocksProxy socks;

    @BeforeAll
    static void start() throws Exception {
        tiers = new TierService(0, Map.of(offline(RANKED), "HT1"));
        server = new GameServer(0, "Stand-in server", 20);
        socks = new SocksProxy(0);
        Path config = home.resolve(".config/neutron/config.json");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "{\"modules\": {\"Hypixel Mod\": {\"enabled\": true},"
                + " \"Quickplay\": {\"enabled\": true}, \"Ping\": {\"enabled\": true},"
                + " \"Skyblock\": {\"enabled\": true}, \"Server Connections\": {\"enabled\": true,"
                + " \"settings\": {\"SOCKS Proxy\": \"127.0.0.1:" + socks.port() + "\"}}, \"Hypixel Bedwars\": {\"enabled\": true}, \"Height Limit\": {\"enabled\": true}, \"Tier Tagger\": {\"enabled\": true,"
                + " \"settings\": {\"API Base URL\": \"" + tiers.baseUrl() + "\"}}}}", StandardCharsets.UTF_8);
        Path modes = home.resolve(".minecraft/neutron/quickplay.txt");
        Files.createDirectories(modes.getParent());
        Files.writeString(modes, "Test Duel = /play duels_test\nOther = /play other_mode\n", StandardCharsets.UTF_8);
        // The build limit Height Limit keeps for the game server.
        Path limits = home.resolve(".minecraft/neutron/heightlimit/limits.json");
        Files.createDirectories(limits.getParent());
        Files.writeString(limits, "{\"127.0.0.1:" + server.port() + "\": 70}", StandardCharsets.UTF_8);
        Path hosts = home.resolve("hosts");
        Files.writeString(hosts, "127.0.0.1 localhost\n", StandardCharsets.UTF_8);
        game = GameProcess.start(true, "", home, "-Djdk.net.hosts.file=" + hosts);
        game.await("[Neutron] [boot] core started", START);
        Thread.sleep(1500);
    }

    @AfterAll
    static void stop() throws Exception {
        if (game != null) game.close();
        if (tiers != null) tiers.close();
        if (server != null) server.close();
        if (socks != null) socks.close();
    }

    @Test
    @Order(1)
    void hypixelModHidesLobbyJoinsOnlyOnHypixel() throws Exception {
        String join = "[MVP+] Somebody joined the lobby!";
        int mark = game.output().length();
        game.send("chat " + join);
        game.send("chat before");
        after(mark, "[CHAT] before");
        assertTrue(game.output().substring(mark).contains("[CHAT] " + join), "shown off Hypixel");

        mark = game.output().length();
        game.send("connect mc.hypixel.net");
        game.send("chat " + join);
        game.send("chat Friend > Somebody joined.");
        game.send("chat after");
        after(mark, "[CHAT] after");
        String output = game.output().substring(mark);
        assertFalse(output.contains("[CHAT] " + join), output);
        // Friend joins are shown unless their setting is on.
        assertTrue(output.contains("[CHAT] Friend > Somebody joined."), output);
    }

    @Test
    @Order(2)
    void quickplaySendsTheChosenModesCommand() throws Exception {
        game.send("connect play.example.org");
        // A click in the window gives the game the input focus the menu needs.
        game.send("click 427 240");
        int mark = game.output().length();
        game.send("key 25");
        after(mark, "ok key 25");
        // Enter counts only once a frame has drawn the row it picks.
        Thread.sleep(1500);
        game.send("key 208");
        after(mark, "ok key 208");
        Thread.sleep(1000);
        game.send("key 28");
        after(mark, "[SEND] /play other_mode");
        assertFalse(game.output().substring(mark).contains("[SEND] /play duels_test"));
    }

    @Test
    @Order(3)
    void tierTaggerTagsTabListNamesWithTheServicesTier() throws Exception {
        game.send("player add " + RANKED + " 20");
        game.send("player add " + PLAIN + " 20");
        int mark = game.output().length();
        game.send("press 15");
        after(mark, "ok press 15");
        try {
            // The ranked name gets a gold [HT1] (the tier's default colour) once the answer is in.
            awaitWindow("the tier in the tab list", shot -> gold(shot, TAB_LIST) > 20);
            assertTrue(tiers.requests(offline(RANKED)) >= 1);
            assertTrue(tiers.requests(offline(PLAIN)) >= 1);
        } finally {
            game.send("release 15");
        }
        after(mark, "ok release 15");
        Thread.sleep(500);
        assertTrue(gold(game.window(), TAB_LIST) < 5);
    }

    @Test
    @Order(4)
    void pingShowsTheLatencyMeasuredOnTheServer() throws Exception {
        server.latency(300);
        int mark = game.output().length();
        game.send("disconnect");
        after(mark, "ok disconnect");
        Thread.sleep(800);
        // The player list's latency: "Ping 0ms".
        BufferedImage listed = game.window();
        game.send("connect 127.0.0.1:" + server.port());
        await("a status ping", () -> server.statusRequests() > 0);
        // "Ping 3xxms" from the measured round trip; the player list still says 0.
        awaitWindow("the measured ping", shot -> GameProcess.changed(listed, shot, PING) > 0.05);
    }

    @Test
    @Order(5)
    void skyblockHudShowsTheSidebarsFields() throws Exception {
        int mark = game.output().length();
        game.send("connect mc.hypixel.net");
        after(mark, "ok connect");
        Thread.sleep(800);
        BufferedImage before = game.window();
        game.send("sidebar SKYBLOCK");
        game.send("score Purse: 1,234 3");
        game.send("score Location: Hub 2");
        game.send("score Early Spring 3rd 1");
        after(mark, "ok score Early Spring 3rd 1");
        awaitWindow("the Skyblock panel", shot -> GameProcess.changed(before, shot, SKYBLOCK) > 0.1);
    }

    @Test
    @Order(6)
    void bedwarsHudShowsTheSidebarsGeneratorsAndBeds() throws Exception {
        int mark = game.output().length();
        game.send("connect mc.hypixel.net");
        game.send("sidebar none");
        after(mark, "ok sidebar none");
        Thread.sleep(800);
        BufferedImage before = game.window();
        game.send("sidebar BED WARS");
        game.send("score Diamond II in 4:59 3");
        game.send("score R Red: 2 YOU 2");
        game.send("score B Blue: 3 1");
        after(mark, "ok score B Blue: 3 1");
        awaitWindow("the Bedwars panel", shot -> GameProcess.changed(before, shot, BEDWARS) > 0.1);
    }

    @Test
    @Order(7)
    void serverConnectionsJoinsThroughTheSocksProxy() throws Exception {
        int pings = server.statusRequests();
        game.send("join 127.0.0.1:" + server.port());
        await("the login through the proxy", () -> server.players().contains("Player"));
        // Ping's status ping measures the server through the proxy too, not the proxy's port.
        await("a status ping through the proxy", () -> server.statusRequests() > pings);
        assertEquals(Set.of(new InetSocketAddress("127.0.0.1", server.port())), Set.copyOf(socks.connected()));
        game.send("disconnect");
    }

    @Test
    @Order(8)
    void heightLimitCountsTheBlocksLeftInTheNumberColour() throws Exception {
        int mark = game.output().length();
        game.send("join 127.0.0.1:" + server.port());
        after(mark, "ok join");
        await("the login", () -> server.players().contains("Player"));
        Thread.sleep(1500);
        // Seven of the eight warning blocks left: the count is drawn almost in Number Color (green).
        game.send("tp 0 63 0");
        game.send("fly on");
        game.send("tp 0 63 0");
        awaitWindow("the count in green", shot -> GameProcess.count(shot, HEIGHT_COUNT,
                p -> (p >> 16 & 255) < 170 && (p >> 8 & 255) > 180 && (p & 255) < 140) >= 8);
        game.send("disconnect");
    }

    static UUID offline(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /** Pixels of the box in the gold text colour (0xFFAA00, antialiased edges left out). */
    static int gold(BufferedImage image, int[] box) {
        int count = 0;
        for (int y = box[1]; y < box[1] + box[3]; y++) {
            for (int x = box[0]; x < box[0] + box[2]; x++) {
                int rgb = image.getRGB(x, y), r = rgb >> 16 & 255, g = rgb >> 8 & 255, b = rgb & 255;
                if (r > 220 && g > 140 && g < 200 && b < 70) count++;
            }
        }
        return count;
    }

    /** Waits until the game window passes the check. */
    static void awaitWindow(String what, Predicate<BufferedImage> check) throws Exception {
        await(what + " on screen", () -> check.test(game.window()));
    }

    static void await(String what, Callable<Boolean> done) throws Exception {
        long end = System.nanoTime() + STEP.toNanos();
        while (!done.call()) {
            if (System.nanoTime() > end) throw new AssertionError("Timed out waiting for " + what
                    + "; output:\n" + game.output());
            Thread.sleep(200);
        }
    }

    /** The first output line after mark that contains the fragment. */
    static String after(int mark, String fragment) throws InterruptedException {
        return game.after(mark, fragment, STEP);
    }
}
