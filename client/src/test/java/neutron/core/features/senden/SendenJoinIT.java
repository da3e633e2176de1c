package neutron.core.features.senden;

import static org.junit.jupiter.api.Assertions.assertEquals;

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
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import neutron.core.module.config.Json;
import neutron.test.GameProcess;
import standin.senden.SendenStandin;

/**
 * Senden joined into the running program, on the game stand-in pointed at the Senden
 * stand-in: with the module on, its key (F7) opens the panel over the menu; signing in through the
 * panel's fields saves the sign-in and the service sees the account online; the next start resumes
 * the saved sign-in, and signing out from the panel ends it on the service and on disk.
 */
class SendenJoinIT {
    static final Duration START = Duration.ofSeconds(90);
    static final Duration STEP = Duration.ofSeconds(30);
    /** The game window's size; the stand-in centres it on the X screen. */
    static final int WIDTH = 854, HEIGHT = 480;

    @TempDir
    Path home;

    @Test
    void f7OpensThePanelWhoseSignInIsSavedAndResumedAtTheNextStart() throws Exception {
        try (SendenStandin service = SendenStandin.start(0)) {
            URI base = service.uri();
            Reply account = send(base, "POST", "/v1/auth/register", null,
                    "{\"email\":\"alice@example.org\",\"username\":\"alice\",\"password\":\"password1\"}");
            assertEquals(200, account.status, String.valueOf(account.body));
            Path folder = home.resolve(".config/neutron");
            Files.createDirectories(folder);
            // Senden is off by default: this player has turned it on in an earlier start.
            Files.writeString(folder.resolve("config.json"), "{\"modules\":{\"Senden\":{\"enabled\":true}}}");
            Path saved = folder.resolve("senden/session.json");

            try (GameProcess game = start(base)) {
                openPanel(game);
                // The sign-in form (SendenPanel's signed-out layout at the default window size):
                // the Sign in button shows once the check for a saved sign-in has found none.
                awaitScreen(game, "the sign-in form", shot -> dark(shot.getRGB(310, 285), true));
                game.send("click 427 234");
                game.send("type alice@example.org");
                game.send("click 427 259");
                game.send("type password1");
                game.send("click 328 285");
                await("the saved sign-in", () -> Files.exists(saved));
                Map<?, ?> session = (Map<?, ?>) Json.parse(Files.readString(saved));
                assertEquals(base.toString(), session.get("base"));
                assertEquals(account.body.get("id"), session.get("userId"));
                String token = (String) session.get("token");
                // The service sees the program's gateway for that sign-in.
                await("the account online", () -> "ONLINE".equals(send(base, "GET", "/v1/user/me", token, null).body.get("status")));
                awaitScreen(game, "the signed-in panel", SendenJoinIT::avatarShown);
            }

            // The sign-in outlives the quit.
            String token = (String) ((Map<?, ?>) Json.parse(Files.readString(saved))).get("token");
            try (GameProcess game = start(base)) {
                openPanel(game);
                // Resumed without typing: the signed-in layout with the account strip at the bottom.
                awaitScreen(game, "the resumed panel", SendenJoinIT::avatarShown);
                // The gear of the account strip opens the account menu over the room list; its
                // last row signs out.
                int list = window(game).getRGB(330, 300);
                game.send("click 144 403");
                awaitScreen(game, "the account menu", shot -> shot.getRGB(330, 300) != list);
                game.send("click 244 369");
                await("the saved sign-in removed", () -> !Files.exists(saved));
                assertEquals(401, send(base, "GET", "/v1/user/me", token, null).status);
                await("the panel closed", () -> state(game).contains("screen=none"));
            }
        }
    }

    GameProcess start(URI service) throws Exception {
        GameProcess game = GameProcess.start(true, "", home, "-Dneutron.senden=" + service);
        try {
            game.await("[Neutron] [boot] core started", START);
        } catch (AssertionError | InterruptedException failed) {
            game.close();
            throw failed;
        }
        return game;
    }

    /** Presses F7 (LWJGL 65), Senden's open key, and waits until the menu screen holding the panel is up. */
    static void openPanel(GameProcess game) throws Exception {
        game.send("key 65");
        await("the panel's screen", () -> state(game).contains("screen=neutron.core.hook.ClickGuiScreen"));
    }

    /** The stand-in's answer to the state command. */
    static String state(GameProcess game) throws Exception {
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

    /** The account strip's avatar: bright pixels where the signed-out panel is dark all over. */
    static boolean avatarShown(BufferedImage window) {
        for (int y = 396; y <= 412; y++) {
            for (int x = 170; x <= 186; x++) {
                if (!dark(window.getRGB(x, y), false)) return true;
            }
        }
        return false;
    }

    /** A dark pixel; with blue, a dark blue one such as the Sign in button's fill. */
    static boolean dark(int rgb, boolean blue) {
        int r = rgb >> 16 & 0xff, g = rgb >> 8 & 0xff, b = rgb & 0xff;
        if (blue) return r < 0x60 && b > r + 0x20 && b > g + 0x10;
        return Math.max(r, Math.max(g, b)) < 0xa0;
    }

    /** The game window, cut out of a screenshot of the X screen. */
    static BufferedImage window(GameProcess game) throws Exception {
        BufferedImage screen = game.screenshot();
        return screen.getSubimage((screen.getWidth() - WIDTH) / 2, (screen.getHeight() - HEIGHT) / 2, WIDTH, HEIGHT);
    }

    /** Waits until the game window passes the check. */
    static void awaitScreen(GameProcess game, String what, Predicate<BufferedImage> check) throws Exception {
        long end = System.nanoTime() + STEP.toNanos();
        while (true) {
            if (check.test(window(game))) return;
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

    static final class Reply {
        final int status;
        final Map<?, ?> body;
        Reply(int status, Map<?, ?> body) { this.status = status; this.body = body; }
    }

    /** One JSON call to the service, as another program would make it. */
    static Reply send(URI base, String method, String path, String token, String json) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(base.resolve(path)).timeout(STEP)
                .method(method, json == null ? HttpRequest.BodyPublishers.noBody()
                        : HttpRequest.BodyPublishers.ofString(json, StandardCharsets.UTF_8));
        if (json != null) request.header("Content-Type", "application/json");
        if (token != null) request.header("Authorization", "Bearer " + token);
        HttpResponse<String> reply = HttpClient.newHttpClient().send(request.build(),
                HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        return new Reply(reply.statusCode(), reply.body().isEmpty() ? Map.of() : (Map<?, ?>) Json.parse(reply.body()));
    }
}
