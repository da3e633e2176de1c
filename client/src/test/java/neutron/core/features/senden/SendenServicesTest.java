/*
 * Runs the Senden jobs that sit beside plain chat against the live service that SendenFixture
 * gives: most tests register fresh accounts, sign them in with signedIn, start an action and wait
 * until its callback list, flag array or inbox field shows the result. Two accounts talk through
 * the direct room that dm makes, so live messages, invites, server rights, attachments and alerts
 * each need two sign-ins. The export, Discord import, community, gif and settings tests then read
 * the result back through the service or a second sign-in. Only the window test needs no service,
 * since it checks SendenWindow's layout arithmetic directly.
 */
package neutron.core.features.senden;

import static neutron.core.features.senden.SendenFixture.await;
import static neutron.core.features.senden.SendenFixture.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;

import neutron.core.net.HttpTransport;
import neutron.core.net.senden.SendenChat;
import neutron.core.net.senden.SendenDiscordImport;
import neutron.core.portable.ui.PixelRect;

/** The other Senden jobs, through the inbox and its helpers, against the stand-in. */
class SendenServicesTest extends SendenFixture {

    @Test void liveMessagesTypingAndUnreadCountsArriveThroughTheGateway() throws IOException {
        SendenInbox alice = signedIn(register()), bob = signedIn(register());
        SendenInbox.Target room = dm(alice, bob.self);
        bob.reloadTargets();
        await(bob, () -> bob.direct.size() == 1);
        bob.open(bob.direct.get(0));
        // Both sides must report typingReady before alice types, so the typing check below starts
        // only once each side's typing channel says it is ready.
        await(bob, () -> bob.typingReady);
        await(alice, () -> alice.typingReady);
        // Typing is sent at most every 3 s; repeating it covers bob's subscription still being on its way.
        await(bob, () -> { alice.tick(); alice.typing(); return bob.typingLabel.endsWith("is typing…"); });
        // sent collects one result from each send callback, so its size counts finished sends: one
        // after the first message, two after the second.
        List<Boolean> sent = new ArrayList<>();
        alice.send("live hello", null, List.of(), sent::add);
        await(alice, () -> sent.size() == 1);
        await(bob, () -> bob.messages.size() == 1 && "live hello".equals(text(bob.messages.get(0))));

        // The open panel marks what it shows as read; the service then counts nothing unread.
        bob.markVisibleRead();
        // unread asks the service's conversation list, not the inbox, so this proves the read mark
        // reached the service.
        await(bob, () -> unread(bob) == 0);
        // The room is kept before open(null) leaves it, so the unread count below is asked for
        // that room.
        SendenInbox.Target bobsRoom = bob.target;
        bob.open(null);
        alice.send("while away", null, List.of(), sent::add);
        await(alice, () -> sent.size() == 2);
        // With no room open, the second message stays unread, so bob's count for the room climbs
        // to one.
        await(bob, () -> bob.unreadCount(bobsRoom) == 1);
        assertEquals(room.id, bobsRoom.id);
    }

    /**
     * Takes unreadCount from the first row of the conversation list, which suits accounts whose
     * only room is the one dm made. An IOException becomes an AssertionError, so callers need not
     * handle it.
     */
    static long unread(SendenInbox inbox) {
        try { return ((Number) SendenInbox.rows(inbox.session().request("GET", "/v1/conversations/", null)).get(0).get("unreadCount")).longValue(); }
        catch (IOException failed) { throw new AssertionError(failed); }
    }

    @Test void gifSearchAndCollections() throws IOException {
        SendenInbox alice = signedIn(register());
        List<List<Map<?, ?>>> found = new ArrayList<>();
        alice.gifs("happy", found::add);
        await(alice, () -> found.size() == 1);
        assertEquals(6, found.get(0).size());
        String gif = SendenInbox.string(found.get(0).get(0), "id");
        // One flag per callback (index 0 for the new collection, index 1 for the saved gif). An
        // array lets the lambdas set them, since captured locals must be effectively final.
        boolean[] done = new boolean[2];
        alice.changeCollection("POST", "", "Favourites", () -> done[0] = true);
        await(alice, () -> done[0]);
        List<List<Map<?, ?>>> collections = new ArrayList<>();
        alice.gifCollections(collections::add);
        await(alice, () -> collections.size() == 1);
        // The first collection row is taken as the Favourites one just made, since the new account
        // has no other.
        String collection = SendenInbox.string(collections.get(0).get(0), "id");
        alice.saveGif(collection, gif, false, () -> done[1] = true);
        await(alice, () -> done[1]);
        List<List<Map<?, ?>>> saved = new ArrayList<>();
        alice.savedGifs(collection, saved::add);
        await(alice, () -> saved.size() == 1);
        assertEquals(gif, SendenInbox.string(saved.get(0).get(0), "id"));
        assertTrue(alice.session().gifImage(gif).length > 0);
    }

    @Test void dataExportCanBeRequestedAndDownloaded() throws IOException {
        SendenInbox alice = signedIn(register());
        SendenExports exports = alice.exports;
        exports.list();
        // list() runs first so loaded turns true; busy back at false shows that the call has
        // ended.
        await(alice, () -> exports.loaded && !exports.busy);
        exports.request();
        await(alice, () -> exports.entries.size() == 1 && !exports.busy);
        assertEquals("COMPLETED", SendenInbox.string(exports.entries.get(0), "status"));
        // A positive cooldown from the current time shows a wait remains before the next export
        // may be asked for.
        assertTrue(exports.cooldown(System.currentTimeMillis()) > 0, "one export a day");
        List<String> links = new ArrayList<>();
        exports.download(SendenInbox.string(exports.entries.get(0), "id"), links::add);
        await(alice, () -> links.size() == 1);
        // The download link is fetched with a bare HttpTransport carrying no session token.
        HttpTransport.Response zip = new HttpTransport().send("GET", URI.create(links.get(0)), null, null, 1 << 20);
        assertEquals(200, zip.status);
        // ISO-8859-1 turns each byte into one char, so the entry names, which a zip stores as raw
        // bytes in its headers, can be searched as text.
        assertTrue(new String(zip.body, StandardCharsets.ISO_8859_1).contains("account.json"));
    }

    @Test void discordExportImportsIntoTheOpenChat() throws IOException {
        SendenInbox alice = signedIn(register()), bob = signedIn(register());
        SendenInbox.Target room = dm(alice, bob.self);
        Path zip = dir.resolve("package.zip");
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
            // The zip copies a Discord data package: index.json names the channels, each
            // channel.json gives the Discord channel type (1 a direct message, 0 a guild text
            // channel), and messages come as CSV or JSON.
            entry(out, "messages/index.json", "{\"111\":\"Direct Message with friend#0001\",\"222\":\"general in Guild\"}");
            entry(out, "messages/c111/channel.json", "{\"id\":\"111\",\"type\":1}");
            // Contents is quoted with a comma inside and doubled quotes, so it must read back as:
            // old, quoted "hello".
            entry(out, "messages/c111/messages.csv", "ID,Timestamp,Contents,Attachments\n1,2021-01-02 10:00:00.000000+00:00,\"old, quoted \"\"hello\"\"\",\n");
            entry(out, "messages/c222/channel.json", "{\"id\":\"222\",\"type\":0}");
            entry(out, "messages/c222/messages.json", "[{\"ID\":\"2\",\"Timestamp\":\"2021-01-03 10:00:00\",\"Contents\":\"guild text\"}]");
        }
        List<SendenDiscordImport> chats = SendenDiscordImport.read(zip);
        // Channel 222 has type 0, so read drops it and keeps 111 alone.
        assertEquals(1, chats.size(), "only DMs and groups");
        assertEquals("Direct Message with friend#0001", chats.get(0).name);
        chats.get(0).upload(alice.session(), SendenChat.Scope.DM, room.id);
        alice.importStarted(room);
        await(alice, () -> alice.messages.stream().anyMatch(m -> "old, quoted \"hello\"".equals(text(m))));
        // The Discord time with its +00:00 offset comes back as ISO-8601 UTC with milliseconds:
        // 2021-01-02 10:00:00.000000+00:00 becomes 2021-01-02T10:00:00.000Z.
        assertEquals("2021-01-02T10:00:00.000Z", SendenInbox.string(alice.messages.get(0), "createdAt"));
    }
    /**
     * putNextEntry closes any entry still open, and closing the stream finishes the last one, so
     * no closeEntry call is needed.
     */
    private static void entry(ZipOutputStream out, String name, String text) throws IOException {
        out.putNextEntry(new ZipEntry(name));
        out.write(text.getBytes(StandardCharsets.UTF_8));
    }

    @Test void communityVoteAndSupportTicket() throws IOException {
        SendenInbox alice = signedIn(register());
        List<Map<?, ?>> pages = new ArrayList<>();
        // The first argument picks the kind of page: true gives voting rounds and false gives
        // support tickets, as the two reads below show.
        alice.communityPage(true, false, "", pages::add, () -> {});
        await(alice, () -> pages.size() == 1);
        Map<?, ?> round = SendenInbox.rows(pages.get(0).get("rounds")).get(0);
        assertEquals("OPEN", SendenInbox.string(round, "status"));
        String id = SendenInbox.string(round, "roundId");
        boolean[] done = new boolean[2];
        // LinkedHashMap keeps the fields in the order they were put.
        Map<String, Object> ballot = new LinkedHashMap<>();
        ballot.put("choice", "DEFER"); ballot.put("changeRequest", "Make it three days");
        alice.submitCommunityForm(true, id, ballot, () -> done[0] = true, () -> {});
        await(alice, () -> done[0]);
        List<Map<?, ?>> detail = new ArrayList<>();
        alice.communityDetail(true, id, detail::add);
        await(alice, () -> detail.size() == 1);
        assertEquals("DEFER", SendenInbox.string(SendenInbox.object(detail.get(0).get("myBallot")), "choice"));

        Map<String, Object> ticket = new LinkedHashMap<>();
        ticket.put("subject", "Lost key"); ticket.put("message", "My chat key is gone"); ticket.put("category", "SUPPORT");
        alice.submitCommunityForm(false, "", ticket, () -> done[1] = true, () -> {});
        await(alice, () -> done[1]);
        // Cleared so that size 1 waits for the ticket page, not the rounds page already held.
        pages.clear();
        alice.communityPage(false, false, "", pages::add, () -> {});
        await(alice, () -> pages.size() == 1);
        assertEquals("Lost key", SendenInbox.string(SendenInbox.rows(pages.get(0).get("tickets")).get(0), "subject"));
    }

    @Test void inviteLinkJoinsAnotherAccountToTheServer() throws IOException {
        SendenInbox alice = signedIn(register()), bob = signedIn(register());
        List<Map<?, ?>> created = new ArrayList<>();
        alice.createServer("Guild", created::add, () -> {});
        await(alice, () -> created.size() == 1);
        alice.openServer(SendenInbox.string(created.get(0), "id"));
        await(alice, () -> !alice.serverMe.isEmpty());
        List<String> links = new ArrayList<>();
        alice.invites.create(24, 5, links::add, () -> {});
        await(alice, () -> links.size() == 1);
        assertTrue(links.get(0).startsWith("https://senden.chat/app/invite/s"), links.get(0));

        // preview answers at once, and its server stays null until the lookup has loaded. The
        // array lets the lambda keep the latest answer.
        SendenInvites.Preview[] preview = {bob.invites.preview(links.get(0), false)};
        await(bob, () -> (preview[0] = bob.invites.preview(links.get(0), false)).server != null);
        List<Map<?, ?>> joined = new ArrayList<>();
        bob.invites.open(links.get(0), joined::add);
        await(bob, () -> joined.size() == 1 && bob.servers.size() == 1);
        bob.openServer(SendenInbox.string(joined.get(0), "id"));
        // A new server shows two channels. The test below adds one and then counts three.
        await(bob, () -> bob.channels.size() == 2);
    }


    @Test void ownerAddsAChannelAndAMemberIsRefused() throws IOException {
        SendenInbox alice = signedIn(register()), bob = signedIn(register());
        List<Map<?, ?>> created = new ArrayList<>();
        alice.createServer("Guild", created::add, () -> {});
        await(alice, () -> created.size() == 1);
        String server = SendenInbox.string(created.get(0), "id");
        alice.openServer(server);
        await(alice, () -> !alice.admin.detail.isEmpty());
        List<Object> done = new ArrayList<>();
        alice.admin.send(() -> alice.admin.createRoom(false, "news", "TEXT", ""), done::add);
        await(alice, () -> done.size() == 1 && alice.channels.stream().anyMatch(room -> room.name.equals("news")));

        // This invite is made straight through the session with an empty body, skipping the
        // invites helper, and bob joins by its code.
        String code = SendenInbox.string(SendenInbox.object(alice.session().request("POST", "/v1/servers/" + server + "/invites", Map.of())), "code");
        bob.session().request("POST", "/v1/servers/invites/" + code + "/join", null);
        bob.openServer(server);
        // Three channels: the two a new server has plus news.
        await(bob, () -> !bob.admin.detail.isEmpty() && bob.channels.size() == 3);
        bob.admin.send(() -> bob.admin.createRoom(false, "mine", "TEXT", ""), done::add);
        await(bob, () -> bob.status.startsWith("Access denied (403)"));
        // done still holds only alice's entry, so the refused create never called its callback.
        assertEquals(1, done.size());
    }

    @Test void attachedImageUploadsAndShowsAsAThumbnail() throws IOException {
        SendenInbox alice = signedIn(register()), bob = signedIn(register());
        dm(alice, bob.self);
        Path picture = dir.resolve("picture.png");
        // A 40 × 30 image, all black; its width comes back as the thumbnail's sourceWidth.
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(40, 30, java.awt.image.BufferedImage.TYPE_INT_RGB);
        javax.imageio.ImageIO.write(image, "png", picture.toFile());
        List<Boolean> sent = new ArrayList<>();
        alice.send("look", null, List.of(picture), sent::add);
        await(alice, () -> sent.size() == 1 && alice.messages.size() == 1);
        assertTrue(sent.get(0));
        String file = SendenInbox.string(SendenInbox.rows(alice.messages.get(0).get("attachments")).get(0), "id");

        bob.reloadTargets();
        await(bob, () -> bob.direct.size() == 1);
        bob.open(bob.direct.get(0));
        await(bob, () -> bob.messages.size() == 1);
        SendenMedia.Item[] item = new SendenMedia.Item[1];
        // attachment is polled until both the item and its thumbnail are non-null.
        await(bob, () -> (item[0] = bob.previews.attachment(file, 64, 64)) != null && item[0].thumbnail != null);
        assertEquals(40, item[0].thumbnail.sourceWidth);
        assertEquals("png", item[0].thumbnail.sourceFormat);
    }

    @Test void roomNotificationLevelMuteAndSoundSwitchesOutliveTheSignIn() throws IOException {
        // This name is kept so that bob can sign in again under it after closing.
        String name = register();
        SendenInbox alice = signedIn(register()), bob = signedIn(name);
        SendenInbox.Target room = dm(alice, bob.self);
        bob.reloadTargets();
        await(bob, () -> bob.direct.size() == 1);
        bob.open(bob.direct.get(0));
        assertEquals("ALL", bob.alerts.level(bob.target));
        boolean[] done = new boolean[2];
        // MENTIONS with a mute that ends one hour from now, given as an ISO-8601 instant string.
        bob.notification("MENTIONS", Instant.now().plusSeconds(3600).toString(), () -> done[0] = true);
        await(bob, () -> done[0]);
        assertTrue(bob.alerts.muted(room.id));
        bob.updatePickerSettings("soundNewMsg", false, null);
        await(bob, () -> !bob.sounds.selected("soundNewMsg"));
        // bob is taken out of open and closed here by hand, before the same account signs in
        // again.
        open.remove(bob);
        bob.close();

        // The next sign-in reads level and mute from the service and the sound switch from the account's folder.
        SendenInbox again = signedIn(name);
        await(again, () -> again.direct.size() == 1 && "MENTIONS".equals(again.alerts.level(again.direct.get(0))));
        assertTrue(again.alerts.muted(room.id));
        assertFalse(again.sounds.selected("soundNewMsg"));
        again.open(again.direct.get(0));
        // Passing null for level and end clears both: back to ALL, not muted.
        again.notification(null, null, () -> done[1] = true);
        await(again, () -> done[1]);
        assertEquals("ALL", again.alerts.level(again.target));
        assertFalse(again.alerts.muted(room.id));
    }

    @Test void windowMovesByTitleBarResizesByEdgeAndKeepsItsPlaceAsScreenFractions() {
        SendenWindow window = new SendenWindow();
        // On a 1000 × 800 screen the window starts centred: (1000 − 700) / 2 = 150 and (800 − 600)
        // / 2 = 100.
        assertBounds(150, 100, 700, 600, window.layout(1000, 800, 1, 0, 0));
        // y 110 is 10 px below the top edge at 100, in the title bar.
        assertTrue(window.press(400, 110, 1), "title bar");
        // The mouse moved from 400,110 to 500,160, so the window moves by +100,+50: 150 + 100 =
        // 250 and 100 + 50 = 150.
        assertBounds(250, 150, 700, 600, window.layout(1000, 800, 1, 500, 160));
        assertTrue(window.release(500, 160));
        assertFalse(window.press(400, 400, 1), "the body belongs to the contents");
        // The right edge lies at 250 + 700 = 950, so x 948 is 2 px inside it.
        assertTrue(window.press(948, 400, 1), "right edge");
        assertTrue(window.release(1100, 400));
        // Release at x 1100 would give 850 wide, but the edge stops at the screen's 1000: 1000 −
        // 250 = 750.
        assertBounds(250, 150, 750, 600, window.layout(1000, 800, 1, 0, 0));

        Map<String, Object> gui = new HashMap<>();
        window.save(gui);
        SendenWindow restored = new SendenWindow();
        restored.load(gui);
        // The save keeps screen fractions, so on 2000 × 1600: 250/1000 × 2000 = 500, 150/800 ×
        // 1600 = 300, 750/1000 × 2000 = 1500, 600/800 × 1600 = 1200.
        assertBounds(500, 300, 1500, 1200, restored.layout(2000, 1600, 1, 0, 0));
    }
    /**
     * The four values are compared as one list, so a failure shows all of them at once.
     */
    private static void assertBounds(float x, float y, float width, float height, PixelRect bounds) {
        assertEquals(List.of(x, y, width, height), List.of(bounds.x, bounds.y, bounds.width, bounds.height), bounds.toString());
    }
}
