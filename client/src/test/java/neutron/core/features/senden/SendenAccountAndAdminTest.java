/*
 * Integration tests that drive SendenInbox, its people and admin helpers, and SendenSession
 * against the service at the fixture's base address. Each test registers fresh accounts, signs
 * them in, and polls with await until the work finishes on the inbox worker. The private helpers
 * wrap the patterns the panels use: account runs a task through accountJob, admin sends one
 * request once the server detail is loaded, server creates a server, join accepts an invite with
 * the member's own session, and png writes a blank image to upload.
 */
package neutron.core.features.senden;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

import neutron.core.net.senden.SendenAttachment;
import neutron.core.net.senden.SendenChat;
import neutron.core.net.senden.SendenEmojiUpload;
import neutron.core.net.senden.SendenSession;

/** Account settings, other users' profiles, custom emoji and server administration, as the panels drive them. */
class SendenAccountAndAdminTest extends SendenFixture {

    @Test void accountSettingsSaveProfileImagesEmailPasswordAndDeletion() throws IOException {
        // The name is kept because the later login builds the address name + "@example.org" from
        // it.
        String name = register();
        SendenInbox alice = signedIn(name), bob = signedIn(register());
        List<String> saved = new ArrayList<>();
        // Both updates report through saved::add, so waiting for two entries waits for both
        // replies.
        alice.people.updateProfile("displayName", "Alice A", saved::add);
        // Shorthand "#a0c" is expanded to "#aa00cc", as the check below confirms.
        alice.people.updateProfile("profileColor", SendenAccountPanel.normalizeColour("#a0c"), saved::add);
        await(alice, () -> saved.size() == 2);
        assertEquals(List.of("Saved", "Saved"), saved);
        assertEquals("Alice A", SendenInbox.label(alice.people.profile(alice.self)));
        assertEquals("#aa00cc", SendenInbox.string(alice.people.profile(alice.self), "profileColor"));

        // DM privacy off: a stranger can no longer open a DM.
        alice.people.toggleDmPrivacy();
        // The toggle saves in the background, so the test waits for the saving flag to clear
        // before reading the new setting.
        await(alice, () -> !alice.people.savingDmPrivacy);
        assertFalse(alice.people.allowsAnyoneDm);
        // Bob is not a friend, so his DM is refused and the refusal reaches his status text.
        bob.create(SendenChat.Scope.DM, alice.self, () -> {});
        await(bob, () -> bob.status.contains("only accepts messages from friends"));

        SendenSession session = alice.session();
        Path picture = png("me.png", 32, 32);
        // Uploads the avatar on the worker and takes its hash from the reply. Downloading by that
        // hash must return the same bytes as the file.
        String hash = SendenInbox.string(SendenInbox.object(account(alice, () -> SendenAttachment.profileImage(session, SendenAttachment.ProfileImage.AVATAR, picture, null))), "avatarHash");
        assertArrayEquals(Files.readAllBytes(picture), session.avatarImage(hash));

        // The new address stays pending until confirmed, which is why the check reads
        // pendingEmail.
        account(alice, () -> session.changeEmail("new@example.org", "password1".toCharArray()));
        assertEquals("new@example.org", SendenInbox.string(SendenInbox.object(session.request("GET", "/v1/user/me", null)), "pendingEmail"));
        account(alice, () -> session.changePassword("password1".toCharArray(), "password2".toCharArray()));
        // Logging in with the new password in a separate directory shows the change took effect,
        // and the session is closed right away.
        SendenSession.login(base, dir.resolve("again"), name + "@example.org", "password2".toCharArray()).close();

        // Scheduling deletion suspends the account; cancelling and re-reading the account lifts it.
        alice.people.purgeAt = SendenInbox.string(SendenInbox.object(account(alice, () -> session.scheduleDeletion("password2".toCharArray()))), "deletionPurgeAt");
        assertTrue(alice.deletionPending());
        // The cancel and the re-read run as one worker task, and handing the fresh account to
        // people.account clears the pending deletion.
        alice.people.account(SendenInbox.object(account(alice, () -> { session.request("DELETE", "/v1/user/me/deletion", null); return session.request("GET", "/v1/user/me", null); })));
        assertFalse(alice.deletionPending());
    }

    @Test void anotherUsersProfileShowsBioAndServerRolesAndOffersDmAndFriendRequest() throws IOException {
        SendenInbox alice = signedIn(register()), bob = signedIn(register());
        List<String> saved = new ArrayList<>();
        bob.people.updateProfile("bio", "Builds bridges", saved::add);
        await(bob, () -> saved.size() == 1);
        // Loading Bob's profile is asynchronous, so the bio is awaited rather than read directly.
        alice.people.load(bob.self);
        await(alice, () -> "Builds bridges".equals(SendenInbox.string(alice.people.profile(bob.self), "bio")));

        // Opened from a server, the popup also lists the user's roles there.
        String server = server(alice, "Guild");
        // The role is created and assigned through raw session requests, not through the admin
        // helper.
        String role = SendenInbox.string(SendenInbox.object(alice.session().request("POST", "/v1/servers/" + server + "/roles", Map.of("name", "Mods", "permissions", "0"))), "id");
        join(alice, bob, server);
        alice.session().request("PUT", "/v1/servers/" + server + "/members/" + bob.self + "/roles/" + role, null);

        alice.openServer(server);
        // Bob's roles only appear after Alice opens the server, and the first await waits for
        // that.
        await(alice, () -> alice.roles(bob.self).equals(List.of("Mods")));
        // The first slot is set when the DM opens, the second when the friend request is sent.
        boolean[] done = new boolean[2];
        alice.create(SendenChat.Scope.DM, bob.self, () -> done[0] = true);
        await(alice, () -> done[0]);
        assertEquals(bob.self, alice.target.peerId);
        // The friend request goes by the username taken from Bob's loaded profile, and any error
        // is written to Alice's status.
        alice.people.request(SendenInbox.string(alice.people.profile(bob.self), "username"), () -> done[1] = true, error -> alice.status = error, () -> {});
        await(alice, () -> done[1]);
        // Bob only sees the incoming request after refreshing his people data.
        bob.people.refresh();
        await(bob, () -> bob.people.requests.size() == 1);
    }

    @Test void uploadedServerEmojiAppearsInThePickerAndAmongOwnEmoji() throws IOException {
        SendenInbox alice = signedIn(register());
        String server = server(alice, "Guild");
        alice.openServer(server);
        // The suggested name is the file name without ".png".
        SendenEmojiUpload upload = SendenEmojiUpload.read(png("wave.png", 300, 200));
        assertEquals("wave", upload.suggestedName);
        Map<?, ?> emoji = SendenInbox.object(admin(alice, () -> alice.admin.uploadEmoji(upload, upload.suggestedName, 2, 50, 50)));
        BufferedImage stored = ImageIO.read(new java.io.ByteArrayInputStream(alice.session().emojiImage(SendenInbox.string(emoji, "sha256Hash"))));
        // The stored emoji is 128 pixels wide though the source is 300, so the upload is resized
        // on the way.
        assertEquals(128, stored.getWidth());

        // The refreshed server brings the emoji into a channel's picker; the account's own list has it too.
        await(alice, () -> !alice.serverEmoji.isEmpty() && !alice.channels.isEmpty());
        alice.open(alice.channels.stream().filter(room -> !room.voice).findFirst().get());
        assertEquals("wave", alice.roomEmoji().get(0).name);
        // Clearing the list first means the await below waits for a fresh load and not for old
        // contents.
        alice.ownEmoji = List.of();
        alice.loadOwnEmoji();
        await(alice, () -> alice.ownEmoji.size() == 1);
        // An emoji's value is its id wrapped in "<:" and ">".
        assertEquals("<:" + SendenInbox.string(emoji, "id") + ">", alice.ownEmoji.get(0).value);
    }

    @Test void ownerEditsSettingsRolesCategoriesAndRemovesMembers() throws IOException {
        SendenInbox alice = signedIn(register()), bob = signedIn(register()), carol = signedIn(register());
        String server = server(alice, "Guild");
        join(alice, bob, server);
        join(alice, carol, server);
        alice.openServer(server);
        // The padded name comes back trimmed, as the await below checks.
        admin(alice, () -> alice.admin.settings("  Guild Hall ", "Our place"));
        await(alice, () -> "Guild Hall".equals(SendenInbox.string(alice.admin.detail, "name")));

        String role = SendenInbox.string(SendenInbox.object(admin(alice, () -> alice.admin.role("POST", "", SendenAdmin.body("name", "Helpers", "permissions", "64")))), "id");
        // The member list and the server detail fill in asynchronously, and both are needed before
        // reading a member and a role.
        await(alice, () -> alice.admin.members.containsKey(bob.self) && !alice.admin.detail.isEmpty());
        Map<?, ?> member = alice.admin.members.get(bob.self), helpers = alice.admin.ordered("roles").get(0);
        // The assertion checks only the boolean that changeMemberRole returns, and the request
        // itself goes through assignment next.
        assertTrue(alice.admin.changeMemberRole(member, helpers, false));
        admin(alice, () -> alice.admin.assignment(bob.self, role, false));
        await(alice, () -> alice.roles(bob.self).equals(List.of("Helpers")));

        // The new room's id is used below as the category that general moves into.
        String category = SendenInbox.string(SendenInbox.object(admin(alice, () -> alice.admin.createRoom(true, "Talk", "", ""))), "id");
        await(alice, () -> alice.channels.size() == 2);
        // The first channel that is not voice is the one renamed to lobby.
        String general = alice.channels.stream().filter(room -> !room.voice).findFirst().get().id;
        admin(alice, () -> SendenAdmin.updateRoom(false, general, "lobby", category));
        await(alice, () -> alice.channels.stream().anyMatch(room -> room.name.equals("lobby") && room.categoryId.equals(category)));

        await(alice, () -> !alice.admin.detail.isEmpty() && alice.admin.members.containsKey(carol.self));
        // Checks that BAN is offered against Carol before the ban is sent.
        assertTrue(alice.admin.moderate(alice.admin.members.get(carol.self), SendenAdmin.BAN));
        admin(alice, () -> alice.admin.ban(carol.self, "spam"));
        admin(alice, () -> alice.admin.kick(bob.self));
        Map<?, ?> bans = SendenInbox.object(admin(alice, () -> alice.admin.bans("")));
        assertEquals(carol.self, SendenInbox.string(SendenInbox.rows(bans.get("bans")).get(0), "userId"));
        // Both removals show up in the member list only after it refreshes.
        await(alice, () -> !alice.admin.members.containsKey(bob.self) && !alice.admin.members.containsKey(carol.self));
    }

    /** Runs work on the inbox worker the way the account panel does and returns its result. */
    private static Object account(SendenInbox inbox, SendenInbox.Task<Object> work) {
        // The list takes either the result or an AssertionError wrapping the failure, and the
        // error is rethrown so a failed job fails the test.
        List<Object> result = new ArrayList<>();
        inbox.accountJob(work, result::add, failure -> result.add(new AssertionError(failure)), () -> {}, () -> {});
        await(inbox, () -> !result.isEmpty());
        if (result.get(0) instanceof AssertionError failure) throw failure;
        return result.get(0);
    }

    /** Sends one admin request once the server detail is loaded and returns its reply. */
    private static Object admin(SendenInbox inbox, Supplier<SendenAdmin.Request> request) {
        // Waits until the detail is loaded and no admin request is in flight before sending.
        await(inbox, () -> !inbox.admin.detail.isEmpty() && !inbox.admin.busy());
        List<Object> reply = new ArrayList<>();
        inbox.admin.send(request, reply::add);
        // The wait ends on a reply, or on the helper going idle with a status other than
        // "Loading…". If no reply came, that status becomes the failure message.
        await(inbox, () -> !reply.isEmpty() || !inbox.admin.busy() && !inbox.status.isEmpty() && !inbox.status.equals("Loading…"));
        assertEquals(1, reply.size(), inbox.status);
        return reply.get(0);
    }

    private static String server(SendenInbox owner, String name) {
        List<Map<?, ?>> created = new ArrayList<>();
        // The callback receives the created server's map, and its id is returned.
        owner.createServer(name, created::add, () -> {});
        await(owner, () -> created.size() == 1);
        return SendenInbox.string(created.get(0), "id");
    }

    private static void join(SendenInbox owner, SendenInbox member, String server) throws IOException {
        // Both calls are direct session requests: the owner makes an invite, and the member joins
        // with its code.
        String code = SendenInbox.string(SendenInbox.object(owner.session().request("POST", "/v1/servers/" + server + "/invites", Map.of())), "code");
        member.session().request("POST", "/v1/servers/invites/" + code + "/join", null);
    }

    private Path png(String name, int width, int height) throws IOException {
        Path file = dir.resolve(name);
        // A blank RGB image of the given size is written as PNG into the fixture's directory.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file.toFile());
        return file;
    }
}
