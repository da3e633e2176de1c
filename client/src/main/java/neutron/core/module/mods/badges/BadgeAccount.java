/*
 * Checks on what the badge service hands out for a sign-in. The challenge's serverId is what the
 * game joins through its session server, so only the short hash form a server login uses is taken.
 */
package neutron.core.module.mods.badges;

import java.util.regex.Pattern;

/** Sign-in checks for badge accounts. */
final class BadgeAccount {
    /** A login hash: hex, optionally negative, at most 40 digits. */
    private static final Pattern SERVER_ID = Pattern.compile("-?[0-9a-f]{1,40}");

    private BadgeAccount() {}

    static boolean validChallenge(String serverId) {
        return serverId != null && SERVER_ID.matcher(serverId).matches();
    }
}
