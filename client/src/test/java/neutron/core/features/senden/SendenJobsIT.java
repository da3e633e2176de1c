package neutron.core.features.senden;

import static neutron.core.features.senden.SendenJoinIT.await;
import static neutron.core.features.senden.SendenJoinIT.awaitScreen;
import static neutron.core.features.senden.SendenJoinIT.window;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import neutron.core.net.senden.SendenSession;
import neutron.test.GameProcess;
import standin.senden.SendenStandin;

/**
 * Senden's friends, presence, images and server administration through the running program,
 * signed in as alice on the Senden stand-in while bob and carol act through the service: each
 * job is clicked through the panel (SendenPanel's layout at the default window size) and its
 * effect read on the service or the screen; a new message plays the notification sound on the
 * sound device stand-in. The jobs run in order, each from where the last left the panel.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SendenJobsIT {
    @TempDir
    static Path home;
    static SendenStandin service;
    static GameProcess game;
    static SendenSession alice, bob, carol;
    static String aliceId, server;

    @BeforeAll
    static void start() throws Exception {
        service = SendenStandin.start(0);
        URI base = service.uri();
        // A long display name, so the invite row's "by <name>" reaches far to the right.
        for (String name : List.of("alice", "bob", "carol"))
            assertEquals(200, SendenJoinIT.send(base, "POST", "/v1/auth/register", null, "{\"email\":\"" + name + "@example.org\",\"username\":\""
                    + name + "\",\"displayName\":\"" + ("alice".equals(name) ? "Alice Pleasance Liddell-Hargreaves" : name) + "\",\"password\":\"password1\"}").status);
        Path folder = home.resolve(".config/neutron");
        Files.createDirectories(folder);
        Files.writeString(folder.resolve("config.json"), "{\"modules\":{\"Senden\":{\"enabled\":true}}}");
        // alice's sign-in is saved where the program resumes it.
        alice = SendenSession.login(base, folder.resolve("senden"), "alice@example.org", "password1".toCharArray());
        bob = SendenSession.login(base, home.resolve("bob"), "bob@example.org", "password1".toCharArray());
        carol = SendenSession.login(base, home.resolve("carol"), "carol@example.org", "password1".toCharArray());
        aliceId = string(alice.request("GET", "/v1/user/me", null), "id");
        bob.request("POST", "/v1/friends/request/alice", null);
        alice.request("POST", "/v1/friends/request/carol", null);
        // bob sends alice an image: a magenta PNG.
        BufferedImage magenta = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 48; y++) for (int x = 0; x < 64; x++) magenta.setRGB(x, y, 0xFF00FF);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(magenta, "png", png);
        String dm = string(bob.request("POST", "/v1/conversations/", Map.of("recipientId", aliceId)), "id");
        String file = string(bob.upload("POST", "/v1/attachments", png.toByteArray(), "image/png", "magenta.png"), "id");
        bob.request("POST", "/v1/conversations/" + dm + "/messages", Map.of("content", "look", "attachmentIds", List.of(file)));
        // alice's server with one custom emoji and one invite.
        server = string(alice.request("POST", "/v1/servers/", Map.of("name", "Guild")), "id");
        alice.upload("POST", "/v1/servers/" + server + "/emojis?name=mark", png.toByteArray(), "image/png", "mark.png");
        alice.request("POST", "/v1/servers/" + server + "/invites", Map.of());

        game = GameProcess.start(true, "", home, "-Dneutron.senden=" + base);
        game.await("[Neutron] [boot] core started", SendenJoinIT.START);
        SendenJoinIT.openPanel(game);
        // The resumed panel: the account strip's avatar.
        awaitScreen(game, "the signed-in panel", SendenJoinIT::avatarShown);
    }

    @AfterAll
    static void stop() throws Exception {
        if (game != null) game.close();
        for (SendenSession session : new SendenSession[] {alice, bob, carol}) if (session != null) session.close();
        if (service != null) service.close();
    }

    @Test
    @Order(1)
    void thePendingTabAcceptsAnIncomingAndCancelsAnOutgoingRequest() throws Exception {
        click(204, 127);
        click(555, 146);
        // "1 Incoming": bob's row; its profile offers Accept request first.
        click(400, 220);
        click(427, 200);
        await("bob and alice friends", () -> ((List<?>) bob.request("GET", "/v1/friends/", null)).size() == 1);
        // The tab now holds "1 Outgoing": carol's row; its profile's first row is Cancel request.
        click(400, 220);
        click(427, 200);
        await("alice's request to carol cancelled", () -> ((List<?>) carol.request("GET", "/v1/friends/requests", null)).isEmpty());
    }

    @Test
    @Order(2)
    void aFriendsProfileRemovesTheFriend() throws Exception {
        assertEquals(1, ((List<?>) bob.request("GET", "/v1/friends/", null)).size(), "bob and alice friends first");
        click(471, 146);
        // bob's row on the All tab; his profile: Open DM, then Remove friend (clicked twice to confirm).
        click(400, 197);
        click(427, 221);
        click(427, 221);
        await("bob no longer alice's friend", () -> ((List<?>) bob.request("GET", "/v1/friends/", null)).isEmpty());
    }

    @Test
    @Order(3)
    void theOwnProfileSetsEachStatusAndBackToOnline() throws Exception {
        click(620, 93);
        // My profile's rows: Online 242, Away 263, Do not disturb 284, Invisible 306; bob sees the status.
        int[] rows = {263, 306, 284, 242};
        String[] seen = {"IDLE", "OFFLINE", "DND", "ONLINE"};
        for (int i = 0; i < rows.length; i++) {
            click(427, rows[i]);
            String status = seen[i];
            await("alice " + status, () -> status.equals(string(bob.request("GET", "/v1/user/" + aliceId, null), "status")));
        }
    }

    @Test
    @Order(4)
    void anImageShowsAsATileThatOpensTheViewer() throws Exception {
        click(524, 104);
        // bob's DM, the first of the Direct Messages.
        click(215, 240);
        int[] tile = new int[2];
        awaitScreen(game, "the image tile", shot -> {
            for (int y = 280; y < 385; y++) for (int x = 345; x < 715; x++) if (magenta(shot.getRGB(x, y))) { tile[0] = x; tile[1] = y; return true; }
            return false;
        });
        click(tile[0] + 4, tile[1] + 4);
        // The viewer fills the panel with the image.
        awaitScreen(game, "the image viewer", shot -> magenta(shot.getRGB(300, 130)) && magenta(shot.getRGB(550, 350)));
        click(693, 92);
    }

    @Test
    @Order(5)
    void serverSettingsListAnEmojiThatIsRenamedAndDeleted() throws Exception {
        // The server on the rail, its header menu, Server settings, Server emojis.
        click(145, 127);
        click(319, 94);
        click(393, 123);
        click(531, 315);
        awaitScreen(game, "the emoji listed", shot -> magenta(shot.getRGB(355, 171)));
        click(543, 171);
        click(600, 124);
        game.send("type 2");
        Thread.sleep(300);
        click(531, 147);
        await("the emoji renamed", () -> "mark2".equals(emoji()));
        click(543, 171);
        click(531, 171);
        click(531, 147);
        await("the emoji deleted", () -> emoji() == null);
        click(693, 93);
    }

    @Test
    @Order(6)
    void anActiveInviteNamesItsCreator() throws Exception {
        click(531, 171);
        // "by Alice Pleasance Liddell-Hargreaves · 0 uses · Never expires" reaches past x 560 ("by unknown ..." ends near 490).
        awaitScreen(game, "the invite's creator", shot -> {
            for (int y = 127; y < 137; y++) for (int x = 560; x < 700; x++) {
                int rgb = shot.getRGB(x, y);
                if (Math.max(rgb >> 16 & 0xff, Math.max(rgb >> 8 & 0xff, rgb & 0xff)) > 0x70) return true;
            }
            return false;
        });
    }

    @Test
    @Order(7)
    void aNewMessagePlaysTheNotificationSound() throws Exception {
        int mark = game.output().length();
        String dm = string(bob.request("POST", "/v1/conversations/", Map.of("recipientId", aliceId)), "id");
        bob.request("POST", "/v1/conversations/" + dm + "/messages", Map.of("content", "ping"));
        // The sound device stand-in on the game's class path prints the clip it played.
        await("the notification sound", () -> game.output().indexOf("[SOUND DEVICE] Clip playing", mark) >= 0);
    }

    /** The name of the server's first custom emoji, or null. */
    static String emoji() throws Exception {
        List<?> list = (List<?>) ((Map<?, ?>) alice.request("GET", "/v1/servers/" + server + "/emojis", null)).get("emojis");
        return list.isEmpty() ? null : string(list.get(0), "name");
    }

    /** The image's colour: magenta, as the emoji's image is too. */
    static boolean magenta(int rgb) {
        return (rgb >> 16 & 0xff) > 200 && (rgb >> 8 & 0xff) < 60 && (rgb & 0xff) > 200;
    }

    static String string(Object row, String key) {
        return String.valueOf(((Map<?, ?>) row).get(key));
    }

    /** A click, then time for the panel to draw what it made. */
    static void click(int x, int y) throws Exception {
        game.send("click " + x + " " + y);
        Thread.sleep(700);
    }
}
