package neutron.core.module.mods.badges;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.awt.image.BufferedImage;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import neutron.core.module.config.Json;
import neutron.stubs.cosmetics.CosmeticsService;
import neutron.test.GameProcess;
import standin.badges.BadgeStandin;

/**
 * Neutron Badges joined into the running program, on the game stand-in pointed at the
 * badges stand-in, which is also the session server the game's join goes to: with the module on,
 * the local player signs in through the game's session and is online on the service; another
 * player who is online there gets the badge before their name in the tab list, and a player who
 * is not gets none; that player, once in the world, wears the outfit they published (drawn from
 * the cosmetics stand-in's catalog).
 */
class BadgesJobsIT {
    static final Duration START = Duration.ofSeconds(90);
    static final Duration STEP = Duration.ofSeconds(30);
    /** The game window's size; the stand-in centres it on the X screen. */
    static final int WIDTH = 854, HEIGHT = 480;

    @TempDir
    static Path home;
    static BadgeStandin service;
    static CosmeticsService cosmetics;
    static GameProcess game;

    @BeforeAll
    static void start() throws Exception {
        service = BadgeStandin.start(0);
        cosmetics = new CosmeticsService(0);
        cosmetics.loadSample();
        URI base = service.uri();
        Path config = home.resolve(".config/neutron/config.json");
        Files.createDirectories(config.getParent());
        // The module is off by default: this player has turned it on in an earlier start.
        Files.writeString(config, "{\"modules\":{\"Neutron Badges\":{\"enabled\":true}}}");
        // Bob signs in from another program, as the client would: challenge, join, auth, and a
        // heartbeat with his outfit (the catalog's feather wings).
        UUID bob = offline("Bob");
        String serverId = (String) call(base, "challenge", null,
                "{\"name\":\"Bob\",\"uuid\":\"" + bob + "\"}").get("serverId");
        call(base, "session/minecraft/join", null, "{\"accessToken\":\"bob-token\",\"selectedProfile\":\""
                + bob.toString().replace("-", "") + "\",\"serverId\":\"" + serverId + "\"}");
        String token = (String) call(base, "auth", null,
                "{\"name\":\"Bob\",\"serverId\":\"" + serverId + "\"}").get("token");
        call(base, "heartbeat", token, "{\"visible\":true,\"cosmetics\":{\"wings\":\"feather\"}}");
        game = GameProcess.start(true, "", home, "-Dneutron.badges=" + base,
                "-Dminecraft.api.session.host=" + base, "-Dneutron.cosmetics.url=" + cosmetics.baseUrl());
        game.await("[Neutron] [boot] core started", START);
    }

    @AfterAll
    static void stop() throws Exception {
        if (game != null) game.close();
        if (service != null) service.close();
        if (cosmetics != null) cosmetics.close();
    }

    @Test
    void theLocalBadgeIsPublishedAndAnOnlinePlayersBadgeShowsInTheTabList() throws Exception {
        // The stand-in's offline session: the name Player and its offline id.
        await("the local player online", () -> service.isOnline(offline("Player")));

        // Rows sort by name: Bob, Carol, Player, 18 pixels each at the stand-in's GUI scale.
        game.send("player add Bob");
        game.send("player add Carol");
        game.send("press 15");
        awaitScreen(game, "Bob's badge in the tab list", window -> badge(window, 19));
        BufferedImage window = window(game);
        assertFalse(badge(window, 37), "Carol, who is not online on the service, has no badge");
        game.send("release 15");
    }

    @Test
    void anOnlinePlayersOutfitDrawsOnThemInTheWorld() throws Exception {
        // The player stands at 0.5 4 0.5 looking along +z; Bob appears three blocks ahead.
        assertFalse(wing(window(game)), "nothing white left of the view's middle before Bob is there");
        game.send("spawn player 0.5 4 3.5 Bob");
        awaitScreen(game, "Bob's feather wings", BadgesJobsIT::wing);
    }

    /** Bob's left wing: near-white pixels left of his body, below his name tag and the crosshair's row. */
    static boolean wing(BufferedImage window) {
        for (int y = 250; y < 320; y++) {
            for (int x = 325; x < 385; x++) {
                int rgb = window.getRGB(x, y);
                if ((rgb >> 16 & 0xff) > 225 && (rgb >> 8 & 0xff) > 225 && (rgb & 0xff) > 225) return true;
            }
        }
        return false;
    }

    /** The stand-in's offline id for a name (as its session and player list give it). */
    static UUID offline(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Whether the tab row whose top is at window y shows the badge: the blue of the badge art
     * between the row's head square and its name (the middle of the list is the window's middle).
     */
    static boolean badge(BufferedImage window, int top) {
        for (int y = top; y < top + 16; y++) {
            for (int x = WIDTH / 2 - 50; x < WIDTH / 2 - 5; x++) {
                int rgb = window.getRGB(x, y), r = rgb >> 16 & 0xff, g = rgb >> 8 & 0xff, b = rgb & 0xff;
                if (b > 220 && r < 100 && g > 100 && g < 180) return true;
            }
        }
        return false;
    }

    /** The game window, cut out of a screenshot of the X screen. */
    static BufferedImage window(GameProcess game) throws Exception {
        BufferedImage screen = game.screenshot();
        return screen.getSubimage((screen.getWidth() - WIDTH) / 2, (screen.getHeight() - HEIGHT) / 2, WIDTH, HEIGHT);
    }

    static void awaitScreen(GameProcess game, String what, java.util.function.Predicate<BufferedImage> check)
            throws Exception {
        long end = System.nanoTime() + STEP.toNanos();
        while (!check.test(window(game))) {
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

    /** One call to the badges stand-in as another program makes it; fails unless it answers 200. */
    static Map<?, ?> call(URI base, String path, String token, String json) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(base.resolve(path)).timeout(STEP)
                .POST(HttpRequest.BodyPublishers.ofString(json, StandardCharsets.UTF_8))
                .header("Content-Type", "application/json");
        if (token != null) request.header("Authorization", "Bearer " + token);
        HttpResponse<String> reply = HttpClient.newHttpClient().send(request.build(),
                HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        assertEquals(200, reply.statusCode(), path + ": " + reply.body());
        return (Map<?, ?>) Json.parse(reply.body());
    }
}
