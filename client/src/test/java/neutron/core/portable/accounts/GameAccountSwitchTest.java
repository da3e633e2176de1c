package neutron.core.portable.accounts;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import neutron.core.game.GameAccountsImpl;
import neutron.core.mapping.Mappings;
import standin.accounts.AccountStandin;

/**
 * The Accounts page switching a game's session through GameAccountsImpl, signed in at the account
 * stand-in. The game is a tiny object with Minecraft's session field under its MCP name.
 */
class GameAccountSwitchTest {
    /**
     * Ids are 32 hex digits without dashes, as launcher_accounts.json stores them.
     */
    static final String ALEX = "0f3c9a5e8d7b4c21a6e2b9d4c8f1e703";
    static final String SAM = "6b1d2e9f0a8c4f57b3e6d1a2c9b8f404";
    static final String KIM = "9e8d7c6b5a4f4e3d8c2b1a0f9e8d7c6b";

    /** Stand-in for the game's GameProfile. */
    public static final class Profile {
        private final UUID id;

        Profile(UUID id) { this.id = id; }

        public UUID getId() { return id; }
    }

    /** Stand-in for the game's Session under its MCP names. */
    public static final class Session {
        final String username, playerId, token, type;

        public Session(String username, String playerId, String token, String type) {
            this.username = username;
            this.playerId = playerId;
            this.token = token;
            this.type = type;
        }

        public Profile getProfile() {
            // Splits the 32 hex digits into two halves of 16 and parses each as unsigned, since
            // halves that start above 7 overflow parseLong. For example, ALEX gives
            // 0f3c9a5e8d7b4c21 and a6e2b9d4c8f1e703.
            return new Profile(new UUID(Long.parseUnsignedLong(playerId.substring(0, 16), 16),
                    Long.parseUnsignedLong(playerId.substring(16), 16)));
        }
    }

    /** Stand-in for Minecraft, holding the session as the game does. */
    public static final class Minecraft {
        /**
         * The field is private and final with no setter, yet the test expects it replaced after a
         * switch. It starts as Alex with the token "old".
         */
        private final Session session = new Session("Alex", ALEX, "old", "mojang");
    }

    @TempDir Path dir;

    @Test
    void signedInSwitchSetsTheSessionAndARefusedOneLeavesIt() throws Exception {
        // Keys a, s and k list Alex, Sam and Kim, the order the page is expected to show.
        Files.writeString(dir.resolve("launcher_accounts.json"), "{\"accounts\": {"
                + "\"a\": {\"accessToken\": \"alex-key\", \"minecraftProfile\": {\"id\": \"" + ALEX + "\", \"name\": \"Alex\"}},"
                + "\"s\": {\"accessToken\": \"sam-key\", \"minecraftProfile\": {\"id\": \"" + SAM + "\", \"name\": \"Sam\"}},"
                + "\"k\": {\"accessToken\": \"stale\", \"minecraftProfile\": {\"id\": \"" + KIM + "\", \"name\": \"Kim\"}}}}");
        Minecraft game = new Minecraft();
        try (AccountStandin service = AccountStandin.start(0, Arrays.asList(
                new AccountStandin.Account(ALEX, "Alex", "alex-key"),
                new AccountStandin.Account(SAM, "Sam", "sam-key"),
                new AccountStandin.Account(KIM, "Kim", "kim-key")))) {
            System.setProperty("neutron.accounts", service.uri().toString());
            // Runnable::run as the executor runs handed-off tasks inline on the calling thread.
            GameAccountsImpl accounts = new GameAccountsImpl(game, Mappings.MCP, dir, Runnable::run);
            AccountsPage page = new AccountsPage();
            page.bind(accounts);
            List<GameAccounts.Account> listed = page.listed();
            assertEquals(Arrays.asList("Alex", "Sam", "Kim"),
                    listed.stream().map(account -> account.name).collect(Collectors.toList()));
            // The active id comes from the current session's player id, here ALEX.
            assertEquals(ALEX, accounts.activeId());

            page.switchTo(listed.get(1));
            assertEquals("Playing as Sam", settled(page));
            assertEquals(SAM, accounts.activeId());
            // The session carries the token the service issued for Sam, not the "sam-key" from the
            // file.
            assertEquals(service.issued(SAM), game.session.token);
            assertEquals("Sam", game.session.username);

            page.switchTo(listed.get(2));
            // Kim's stale token is refused, the service's reason shows in the status, and Sam
            // stays active.
            assertEquals("Could not switch: Invalid credentials", settled(page));
            assertEquals(SAM, accounts.activeId());
        } finally {
            System.clearProperty("neutron.accounts");
        }
    }

    /** The page's status once the running switch is over. */
    private static String settled(AccountsPage page) throws InterruptedException {
        // Waits up to 200 × 25 ms = 5 s while the status still starts with "Switching".
        for (int i = 0; i < 200 && page.status().startsWith("Switching"); i++) Thread.sleep(25);
        return page.status();
    }
}
