/*
 * Checks AccountsPage against a hand-made GameAccounts whose switchTo counts its calls and always
 * returns the same pending future. A switch to the active account (id "a") makes no call. A second
 * switch to Sam while the first is still pending is ignored. The page's status follows the future
 * and shows the exception message when the switch fails.
 */
package neutron.core.portable.accounts;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class AccountsPageTest {
    @Test
    void switchWaitsForTheGameAndReportsFailures() {
        GameAccounts.Account alex = new GameAccounts.Account("a", "Alex");
        GameAccounts.Account sam = new GameAccounts.Account("s", "Sam");
        AtomicInteger calls = new AtomicInteger();
        CompletableFuture<Void> game = new CompletableFuture<>();
        AccountsPage page = new AccountsPage();
        page.bind(new GameAccounts() {
            public List<Account> accounts() {
                return Arrays.asList(alex, sam);
            }

            public String activeId() {
                return "a";
            }

            public CompletableFuture<Void> switchTo(String id) {
                calls.incrementAndGet();
                return game;
            }
        });
        page.switchTo(alex);
        // Alex is already active by activeId, so no switch is asked for.
        assertEquals(0, calls.get());
        page.switchTo(sam);
        page.switchTo(sam);
        // Two requests for Sam give only one call, because the first is still running.
        assertEquals(1, calls.get());
        assertEquals("Switching to Sam\u2026", page.status());
        // The status is asserted right after the future fails, with no wait in between.
        game.completeExceptionally(new IllegalStateException("Session expired"));
        assertEquals("Could not switch: Session expired", page.status());
    }
}
