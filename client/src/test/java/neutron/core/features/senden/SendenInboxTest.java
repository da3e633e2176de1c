package neutron.core.features.senden;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import neutron.core.net.senden.SendenChat;
import neutron.core.net.senden.SendenSession;
import neutron.test.TempHome;

/** Drives SendenInbox, as the panel does, against the Senden stand-in on loopback. */
class SendenInboxTest extends SendenFixture {
    @RegisterExtension final TempHome home = new TempHome("neutron.senden");

    /** The inbox the client opens: configured service, saved sign-in under the preferences folder. */
    @Test void signInIsSavedResumedByTheNextInboxAndEndedBySignOut() throws IOException {
        String name = register();
        System.setProperty("neutron.senden", base.toString());
        SendenInbox first = new SendenInbox();
        open.add(first);
        // login is issued only after the inbox has finished checking for a saved session.
        await(first, () -> !first.restoringSession());
        first.login(name + "@example.org", "password1".toCharArray());
        await(first, first::signedIn);
        String self = first.self;
        // Closing keeps the saved sign-in, so second resumes it with no login call.
        first.close();

        SendenInbox second = new SendenInbox();
        open.add(second);
        await(second, second::signedIn);
        assertEquals(self, second.self);
        // After signOut nothing is left to resume, so third ends its restore still signed out.
        second.signOut();
        await(second, () -> second.signedOut);

        SendenInbox third = new SendenInbox();
        open.add(third);
        await(third, () -> !third.restoringSession());
        assertFalse(third.signedIn());
    }

    @Test void wrongPasswordLeavesTheInboxSignedOut() throws IOException {
        String name = register();
        // Its own folder "x" keeps this session apart from other accounts.
        SendenInbox inbox = new SendenInbox((email, password) -> SendenSession.login(base, dir.resolve("x"), email, password));
        open.add(inbox);
        inbox.login(name + "@example.org", "wrong-password".toCharArray());
        await(inbox, () -> inbox.status.contains("HTTP 401"));
        assertFalse(inbox.signedIn());
    }

    @Test void roomsListDirectMessagesGroupsAndServerChannels() throws IOException {
        SendenInbox alice = signedIn(register()), bob = signedIn(register());
        // Groups only accept friends, as friendsByUsernameAndGroupsOnlyWithFriends shows, so bob
        // is befriended first.
        befriend(alice, bob);
        dm(alice, bob.self);
        AtomicReference<SendenInbox.Target> group = new AtomicReference<>();
        alice.create(SendenChat.Scope.GROUP, List.of(bob.self), "Crew", group::set, error -> alice.status = error, () -> {});
        await(alice, () -> group.get() != null);
        AtomicReference<Map<?, ?>> server = new AtomicReference<>();
        alice.createServer("Home", server::set, () -> {});
        await(alice, () -> server.get() != null);
        alice.reloadTargets();
        await(alice, () -> alice.direct.size() == 1 && alice.groups.size() == 1 && alice.servers.size() == 1);
        assertEquals("Crew", alice.groups.get(0).name);
        alice.openServer(SendenInbox.string(server.get(), "id"));
        // A new server lists two channels, one of them a voice channel.
        await(alice, () -> alice.channels.size() == 2);
        assertTrue(alice.channels.stream().anyMatch(room -> room.voice));
        // bob sees both the DM and the group although alice created them.
        bob.reloadTargets();
        await(bob, () -> bob.direct.size() == 1 && bob.groups.size() == 1);
    }

    @Test void historyPagesBackInFifties() throws IOException {
        // Bob writes 60 messages before alice signs in, so no live event races the pages.
        String aliceName = register(), bobName = register();
        String aliceId;
        AtomicReference<Map<?, ?>> early = new AtomicReference<>();
        // This session only reads alice's id; her inbox signs in later from its own folder.
        try (SendenSession probe = SendenSession.login(base, dir.resolve("probe"), aliceName + "@example.org", "password1".toCharArray())) {
            aliceId = SendenInbox.string(SendenInbox.object(probe.request("GET", "/v1/user/me", null)), "id");
        }
        try (SendenSession bob = SendenSession.login(base, dir.resolve(bobName), bobName + "@example.org", "password1".toCharArray())) {
            String room = SendenInbox.string(SendenInbox.object(bob.submitForm("/v1/conversations/", Map.of("recipientId", aliceId))), "id");
            for (int i = 0; i < 60; i++) {
                Map<?, ?> sent = SendenInbox.object(bob.chat.prepare(SendenChat.Scope.DM, room, "m" + i, false).post(null, List.of(), List.of()));
                // m5 is kept so the test can jump back to it later.
                if (i == 5) early.set(sent);
            }
        }
        SendenInbox alice = signedIn(aliceName);
        await(alice, () -> alice.direct.size() == 1);
        alice.open(alice.direct.get(0));
        // The first page holds the latest 50 of 60, so it starts at m10.
        await(alice, () -> alice.messages.size() == 50);
        assertEquals("m10", text(alice.messages.get(0)));
        // Jumping to an old message loads the history around it, detached from the live end.
        boolean[] located = new boolean[1];
        alice.jump(early.get(), () -> located[0] = true);
        await(alice, () -> located[0]);
        assertTrue(alice.detachedHistory);
        assertTrue(alice.messages.stream().anyMatch(m -> "m5".equals(text(m))));
        // Reopening the room returns to the live end with the latest 50 again.
        alice.open(alice.target);
        await(alice, () -> alice.messages.size() == 50);
        // One older page brings in the remaining 10, so the list runs m0 to m59 and nothing older
        // is left.
        alice.history(true);
        await(alice, () -> alice.messages.size() == 60);
        assertEquals("m0", text(alice.messages.get(0)));
        assertEquals("m59", text(alice.messages.get(59)));
        assertFalse(alice.hasOlder());
    }

    @Test void sendReplyEditReactPinAndDelete() throws IOException {
        SendenInbox alice = signedIn(register()), bob = signedIn(register());
        SendenInbox.Target room = dm(alice, bob.self);
        List<Boolean> sent = new ArrayList<>();
        alice.send("hello bob", null, List.of(), sent::add);
        // The send callback receives true once the post succeeded.
        await(alice, () -> sent.size() == 1 && alice.messages.size() == 1);
        assertTrue(sent.get(0));
        String first = SendenInbox.string(alice.messages.get(0), "id");
        alice.send("a reply", first, List.of(), sent::add);
        await(alice, () -> alice.messages.size() == 2);
        assertEquals(first, SendenInbox.string(alice.messages.get(1), "replyToId"));

        // Flags set by the completion callbacks below.
        boolean[] done = new boolean[4];
        alice.edit(first, "hello again", () -> done[0] = true);
        await(alice, () -> done[0] && "hello again".equals(text(alice.messages.get(0))));
        alice.react(first, ":fire:", false);
        // One reaction yields one chip on the message.
        await(alice, () -> SendenReactions.chips(alice.messages.get(0)).size() == 1);
        alice.pin(first, true, () -> done[1] = true);
        await(alice, () -> done[1]);
        List<List<Map<?, ?>>> pins = new ArrayList<>();
        alice.pins(pins::add);
        await(alice, () -> pins.size() == 1);
        assertEquals(first, SendenInbox.string(pins.get(0).get(0), "id"));
        alice.delete(first, () -> done[2] = true);
        // Deleting the first message leaves only the reply.
        await(alice, () -> done[2] && alice.messages.size() == 1);

        // Bob sees the surviving reply in the same room.
        bob.reloadTargets();
        await(bob, () -> bob.direct.size() == 1);
        bob.open(bob.direct.get(0));
        await(bob, () -> bob.messages.size() == 1);
        assertEquals("a reply", text(bob.messages.get(0)));
        // bob's DM is the same room alice created.
        assertEquals(room.id, bob.direct.get(0).id);
    }

    @Test void friendsByUsernameAndGroupsOnlyWithFriends() throws IOException {
        SendenInbox alice = signedIn(register()), bob = signedIn(register()), carol = signedIn(register());
        List<String> errors = new ArrayList<>();
        // carol is not alice's friend, so the group is refused through the error callback.
        alice.create(SendenChat.Scope.GROUP, List.of(carol.self), "", room -> {}, errors::add, () -> {});
        await(alice, () -> errors.size() == 1);
        assertTrue(errors.get(0).contains("not your friend"), errors.get(0));
        befriend(alice, bob);
        // Each friends entry nests the other account under "user".
        assertEquals(bob.self, SendenInbox.string(SendenInbox.object(alice.people.friends.get(0).get("user")), "id"));
    }

    @Test void roomKeyEncryptsADirectMessageEndToEnd() throws IOException {
        SendenInbox alice = signedIn(register()), bob = signedIn(register());
        SendenInbox.Target room = dm(alice, bob.self);
        List<String> key = new ArrayList<>();
        // generate hands the room key back through the callback; bob imports that same string.
        alice.key("generate", "", key::add);
        await(alice, () -> key.size() == 1 && alice.encrypted());
        bob.reloadTargets();
        await(bob, () -> bob.direct.size() == 1);
        bob.open(bob.direct.get(0));
        bob.key("import", key.get(0), key::add);
        await(bob, () -> key.size() == 2 && bob.encrypted());

        List<Boolean> sent = new ArrayList<>();
        alice.send("secret plan", null, List.of(), sent::add);
        await(alice, () -> sent.size() == 1 && alice.messages.size() == 1);
        await(bob, () -> bob.messages.size() == 1);
        String stored = text(bob.messages.get(0));
        // The stored content is not the plaintext; content() is what yields the readable text once
        // bob holds the key.
        assertTrue(stored.startsWith("{") && !stored.contains("secret"), stored);
        await(bob, () -> "secret plan".equals(bob.content(bob.messages.get(0))));
        assertEquals(room.id, bob.target.id);
    }

    @Test void localSearchFindsIndexedMessages() throws IOException {
        SendenInbox alice = signedIn(register()), bob = signedIn(register());
        SendenInbox.Target room = dm(alice, bob.self);
        // Posted through the session directly, before the index is enabled, so the index must pick
        // them up from history.
        for (String text : List.of("lunch at noon", "the Café opens late", "nothing here"))
            alice.session().chat.prepare(room.scope, room.id, text, false).post(null, List.of(), List.of());
        alice.syncIndex(SendenSearch.Action.ENABLE);
        await(alice, () -> alice.indexState != null && alice.indexState.enabled && !alice.indexing && alice.searchHistoryVerified);
        List<SendenSearch.Page> pages = new ArrayList<>();
        // The query "cafe" has no accent and is lower case, yet finds "the Café opens late" and
        // only it.
        alice.searchPage(alice.target, "cafe", null, () -> false, pages::add, error -> alice.status = error.toString(), () -> {});
        await(alice, () -> pages.size() == 1);
        assertEquals(1, pages.get(0).hits.size());
        assertEquals("the Café opens late", text(pages.get(0).hits.get(0)));
        // A non-empty search store shows the index was written locally.
        assertNotEquals(0, alice.session().searchStore(alice.self).sizeBytes());
    }
}
