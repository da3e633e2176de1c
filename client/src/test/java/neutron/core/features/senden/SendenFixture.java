package neutron.core.features.senden;

import static org.junit.jupiter.api.Assertions.assertEquals;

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
import org.junit.jupiter.api.io.TempDir;

import neutron.core.net.HttpTransport;
import neutron.core.net.senden.SendenChat;
import neutron.core.net.senden.SendenSession;
import standin.senden.SendenStandin;

/** Starts the Senden stand-in once per test class and signs inboxes in to it. */
abstract class SendenFixture {
    /**
     * Set by start, so register and signedIn only work once start has run, since base comes from
     * service.
     */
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
        // The reply body becomes the failure message, so a refused registration shows the
        // service's reason.
        assertEquals(200, reply.status, new String(reply.body, StandardCharsets.UTF_8));
        return name;
    }

    /** A signed-in inbox of a new account with its own local folder. */
    SendenInbox signedIn(String name) {
        Path home = dir.resolve(name);
        // Each account gets its own folder, so two inboxes in one test never share saved session
        // state.
        SendenInbox inbox = new SendenInbox((email, password) -> SendenSession.login(base, home, email, password));
        open.add(inbox);
        inbox.login(name + "@example.org", "password1".toCharArray());
        await(inbox, inbox::signedIn);
        return inbox;
    }

    static void await(SendenInbox inbox, BooleanSupplier done) {
        // The inbox's callbacks run only as it is ticked, so the loop ticks between checks; on
        // timeout the inbox's status is reported.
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
        // Errors are written into status so a failed create shows up in await's timeout message.
        inbox.create(SendenChat.Scope.DM, List.of(peerId), "", room::set, error -> inbox.status = error, () -> {});
        await(inbox, () -> room.get() != null);
        inbox.open(room.get());
        return room.get();
    }

    /** Alice asks bob by username, bob accepts. */
    void befriend(SendenInbox alice, SendenInbox bob) {
        String username = SendenInbox.string(bob.people.profile(bob.self), "username");
        // One-element arrays serve as flags the callbacks can set from inside lambdas.
        boolean[] asked = new boolean[1];
        alice.people.request(username, () -> asked[0] = true, error -> alice.status = error, () -> {});
        await(alice, () -> asked[0]);
        // bob must refresh before the pending request appears; exactly one is expected since both
        // accounts are new.
        bob.people.refresh();
        await(bob, () -> bob.people.requests.size() == 1);
        boolean[] accepted = new boolean[1];
        bob.people.action("accept", SendenInbox.string(bob.people.requests.get(0), "id"), () -> accepted[0] = true);
        await(bob, () -> accepted[0] && bob.people.friends.size() == 1);
        alice.people.refresh();
        await(alice, () -> alice.people.friends.size() == 1);
    }
}
