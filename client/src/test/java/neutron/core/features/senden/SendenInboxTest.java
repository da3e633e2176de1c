package neutron.core.features.senden;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import neutron.core.net.HttpTransport;
import neutron.core.net.senden.SendenChat;
import neutron.core.net.senden.SendenSession;
import standin.senden.SendenStandin;

/** Drives SendenInbox, as the panel does, against the Senden stand-in on loopback. */
class SendenInboxTest {
    static SendenStandin service;
    static URI base;
    static int accounts;
    @TempDir Path dir;
    final List<SendenInbox> open = new ArrayList<>();

    @BeforeAll static void start() throws IOException { service = SendenStandin.start(0); base = service.uri(); }
    @AfterAll static void stop() { service.close(); }
    @AfterEach void closeInboxes() { for (SendenInbox inbox : open) inbox.close(); }

    /** Registers a new account on the stand-in and returns its username (also the email's local part). */
    static String register() throws IOException {
        String name = "user" + (++accounts);
        byte[] body = ("{\"email\":\"" + name + "@example.org\",\"username\":\"" + name + "\",\"password\":\"password1\"}").getBytes(StandardCharsets.UTF_8);
        HttpTransport.Response reply = new HttpTransport().send("POST", base.resolve("/v1/auth/register"),
                Collections.singletonMap("Content-Type", "application/json"), body, 1 << 20);
        assertEquals(200, reply.status, new String(reply.body, StandardCharsets.UTF_8));
        return name;
    }

    /** A signed-in inbox of a new account with its own local folder. */
    SendenInbox signedIn(String name) {
        Path home = dir.resolve(name);
        SendenInbox inbox = new SendenInbox((email, password) -> SendenSession.login(base, home, email, password));
        open.add(inbox);
        inbox.login(name + "@example.org", "password1".toCharArray());
        await(inbox, inbox::signedIn);
        return inbox;
    }

    static void await(SendenInbox inbox, BooleanSupplier done) {
        long end = System.nanoTime() + 10_000_000_000L;
        while (!done.getAsBoolean()) {
            if (System.nanoTime() > end) throw new AssertionError("Timed out; status: " + inbox.status);
            inbox.tick();
            try { Thread.sleep(5); } catch (InterruptedException stop) { throw new AssertionError(stop); }
        }
    }

    static String text(Map<?, ?> message) { return SendenInbox.string(message, "content"); }

    /** Opens the DM with peer from alice's side, creating it. */
    SendenInbox.Target dm(SendenInbox inbox, String peerId) {
        AtomicReference<SendenInbox.Target> room = new AtomicReference<>();
        inbox.create(SendenChat.Scope.DM, List.of(peerId), "", room::set, error -> inbox.status = error, () -> {});
        await(inbox, () -> room.get() != null);
        inbox.open(room.get());
        return room.get();
    }

    @Test void signInShowsProfileAndSignOutEndsTheSession() {
        String name = assertDoesNotThrow(SendenInboxTest::register);
        SendenInbox inbox = signedIn(name);
        assertFalse(inbox.self.isEmpty());
        inbox.signOut();
        await(inbox, () -> inbox.signedOut);
    }

    @Test void wrongPasswordLeavesTheInboxSignedOut() throws IOException {
        String name = register();
        SendenInbox inbox = new SendenInbox((email, password) -> SendenSession.login(base, dir.resolve("x"), email, password));
        open.add(inbox);
        inbox.login(name + "@example.org", "wrong-password".toCharArray());
        await(inbox, () -> inbox.status.contains("HTTP 401"));
        assertFalse(inbox.signedIn());
    }

    @Test void roomsListDirectMessagesGroupsAndServerChannels() throws IOException {
        SendenInbox alice = signedIn(register()), bob = signedIn(register());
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
        await(alice, () -> alice.channels.size() == 2);
        assertTrue(alice.channels.stream().anyMatch(room -> room.voice));
        await(bob, () -> { bob.reloadTargets(); return bob.direct.size() == 1 && bob.groups.size() == 1; });
    }

    @Test void historyPagesBackInFifties() throws IOException {
        SendenInbox alice = signedIn(register()), bob = signedIn(register());
        SendenInbox.Target room = dm(alice, bob.self);
        SendenSession session = alice.session();
        for (int i = 0; i < 120; i++) session.chat.prepare(room.scope, room.id, "m" + i, false).post(null, List.of(), List.of());
        // The live events of the posts arrive first; reopening then loads the newest page.
        await(alice, () -> !alice.messages.isEmpty() && "m119".equals(text(alice.messages.get(alice.messages.size() - 1))));
        alice.open(room);
        await(alice, () -> alice.messages.size() == 50);
        assertEquals("m70", text(alice.messages.get(0)));
        alice.history(true);
        await(alice, () -> alice.messages.size() == 100);
        alice.history(true);
        await(alice, () -> alice.messages.size() == 120);
        assertEquals("m0", text(alice.messages.get(0)));
        assertEquals("m119", text(alice.messages.get(119)));
        assertFalse(alice.hasOlder());
    }

    @Test void sendReplyEditReactPinAndDelete() throws IOException {
        SendenInbox alice = signedIn(register()), bob = signedIn(register());
        SendenInbox.Target room = dm(alice, bob.self);
        List<Boolean> sent = new ArrayList<>();
        alice.send("hello bob", null, List.of(), sent::add);
        await(alice, () -> sent.size() == 1 && alice.messages.size() == 1);
        assertTrue(sent.get(0));
        String first = SendenInbox.string(alice.messages.get(0), "id");
        alice.send("a reply", first, List.of(), sent::add);
        await(alice, () -> alice.messages.size() == 2);
        assertEquals(first, SendenInbox.string(alice.messages.get(1), "replyToId"));

        boolean[] done = new boolean[4];
        alice.edit(first, "hello again", () -> done[0] = true);
        await(alice, () -> done[0] && "hello again".equals(text(alice.messages.get(0))));
        alice.react(first, ":fire:", false);
        await(alice, () -> SendenReactions.chips(alice.messages.get(0)).size() == 1);
        alice.pin(first, true, () -> done[1] = true);
        await(alice, () -> done[1]);
        List<List<Map<?, ?>>> pins = new ArrayList<>();
        alice.pins(pins::add);
        await(alice, () -> pins.size() == 1);
        assertEquals(first, SendenInbox.string(pins.get(0).get(0), "id"));
        alice.delete(first, () -> done[2] = true);
        await(alice, () -> done[2] && alice.messages.size() == 1);

        // Bob sees the surviving reply in the same room.
        bob.reloadTargets();
        await(bob, () -> bob.direct.size() == 1);
        bob.open(bob.direct.get(0));
        await(bob, () -> bob.messages.size() == 1);
        assertEquals("a reply", text(bob.messages.get(0)));
        assertEquals(room.id, bob.direct.get(0).id);
    }

    /** Alice asks bob by username, bob accepts. */
    void befriend(SendenInbox alice, SendenInbox bob) {
        String username = SendenInbox.string(bob.people.profile(bob.self), "username");
        boolean[] asked = new boolean[1];
        alice.people.request(username, () -> asked[0] = true, error -> alice.status = error, () -> {});
        await(alice, () -> asked[0]);
        bob.people.refresh();
        await(bob, () -> bob.people.requests.size() == 1);
        boolean[] accepted = new boolean[1];
        bob.people.action("accept", SendenInbox.string(bob.people.requests.get(0), "id"), () -> accepted[0] = true);
        await(bob, () -> accepted[0] && bob.people.friends.size() == 1);
        alice.people.refresh();
        await(alice, () -> alice.people.friends.size() == 1);
    }

    @Test void friendsByUsernameAndGroupsOnlyWithFriends() throws IOException {
        SendenInbox alice = signedIn(register()), bob = signedIn(register()), carol = signedIn(register());
        List<String> errors = new ArrayList<>();
        alice.create(SendenChat.Scope.GROUP, List.of(carol.self), "", room -> {}, errors::add, () -> {});
        await(alice, () -> errors.size() == 1);
        assertTrue(errors.get(0).contains("not your friend"), errors.get(0));
        befriend(alice, bob);
        assertEquals(bob.self, SendenInbox.string(SendenInbox.object(alice.people.friends.get(0).get("user")), "id"));
    }

    @Test void roomKeyEncryptsADirectMessageEndToEnd() throws IOException {
        SendenInbox alice = signedIn(register()), bob = signedIn(register());
        SendenInbox.Target room = dm(alice, bob.self);
        List<String> key = new ArrayList<>();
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
        await(bob, () -> { if (bob.messages.isEmpty()) bob.history(false); return bob.messages.size() == 1; });
        String stored = text(bob.messages.get(0));
        assertTrue(stored.startsWith("{") && !stored.contains("secret"), stored);
        await(bob, () -> "secret plan".equals(bob.content(bob.messages.get(0))));
        assertEquals(room.id, bob.target.id);
    }

    @Test void localSearchFindsIndexedMessages() throws IOException {
        SendenInbox alice = signedIn(register()), bob = signedIn(register());
        SendenInbox.Target room = dm(alice, bob.self);
        for (String text : List.of("lunch at noon", "the Café opens late", "nothing here"))
            alice.session().chat.prepare(room.scope, room.id, text, false).post(null, List.of(), List.of());
        alice.syncIndex(SendenSearch.Action.ENABLE);
        await(alice, () -> alice.indexState != null && alice.indexState.enabled && !alice.indexing && alice.searchHistoryVerified);
        List<SendenSearch.Page> pages = new ArrayList<>();
        alice.searchPage(alice.target, "cafe", null, () -> false, pages::add, error -> alice.status = error.toString(), () -> {});
        await(alice, () -> pages.size() == 1);
        assertEquals(1, pages.get(0).hits.size());
        assertEquals("the Café opens late", text(pages.get(0).hits.get(0)));
        assertNotEquals(0, alice.session().searchStore(alice.self).sizeBytes());
    }

    static String assertDoesNotThrow(Callable call) {
        try { return call.call(); } catch (IOException failure) { throw new AssertionError(failure); }
    }
    interface Callable { String call() throws IOException; }
}
