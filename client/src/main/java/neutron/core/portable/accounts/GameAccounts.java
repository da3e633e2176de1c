/*
 * The game accounts the menu's account switcher offers: the accounts known to this game install,
 * which one the game is playing as, and switching the game's session to another of them. The
 * runtime that owns the game session provides it; signing an account in is not part of it.
 */
package neutron.core.portable.accounts;

import java.util.List;
import java.util.concurrent.CompletableFuture;

/** The accounts the game can play as. */
public interface GameAccounts {
    /** One account: a stable id and the player name shown for it. */
    final class Account {
        public final String id;
        public final String name;

        public Account(String id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    /** The known accounts, in the order to list them. */
    List<Account> accounts();

    /** The id of the account the game plays as now, or null when none of the listed ones. */
    String activeId();

    /** Makes the game play as the account; completes when the game has switched, or fails with why not. */
    CompletableFuture<Void> switchTo(String id);
}
