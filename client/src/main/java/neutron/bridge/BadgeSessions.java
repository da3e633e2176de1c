/*
 * The game account the badge service signs in as. It sits beside Bridge on the bootstrap class
 * path, so it references java.* types only and outlives any one core.jar: the account a core
 * registered stays current until another one (a new session, or a reloaded core) replaces it, and
 * a badge worker built for an account that is no longer current stops publishing.
 */
package neutron.bridge;

import java.io.IOException;
import java.util.UUID;

/** The process-wide current badge account. */
public final class BadgeSessions {
    private static volatile Account current;

    private BadgeSessions() {}

    /** One signed-in game account as the badge service sees it. */
    public interface Account {
        /** The account's profile id, or null when the session has none. */
        UUID uuid();

        /** The account's name as the session reports it. */
        String name();

        /**
         * Joins the service's challenge through the game's session server, so the service can
         * check that this process really holds the account. Fails when the join was refused.
         */
        void joinBadgeChallenge(String serverId) throws IOException;
    }

    /** The current account, or null while none is registered. */
    public static Account current() {
        return current;
    }

    /** Makes the account current (null: none); a worker built for the old one stops publishing. */
    public static void setCurrent(Account account) {
        current = account;
    }
}
