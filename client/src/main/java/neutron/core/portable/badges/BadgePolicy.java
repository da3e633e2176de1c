/*
 * When the badge worker publishes and when it must withdraw first. A token belongs to the
 * broadcast generation it was issued under; once broadcasting is toggled, anything that may still
 * be visible under the old generation is withdrawn before a new presence goes out.
 */
package neutron.core.portable.badges;

/** Publish and withdraw rules of the badge worker. */
public final class BadgePolicy {
    private BadgePolicy() {}

    /** Publish only while broadcasting with an account and with nothing left to withdraw. */
    public static boolean shouldPublish(boolean broadcast, boolean hasAccount, boolean needsWithdrawal) {
        return broadcast && hasAccount && !needsWithdrawal;
    }

    /**
     * True when a presence may be visible or a session is held, and both were made under an
     * older broadcast generation than the one observed now.
     */
    public static boolean needsWithdrawal(boolean mayBeVisible, boolean hasToken, long tokenGeneration, long observed) {
        return (mayBeVisible || hasToken) && tokenGeneration != observed;
    }
}
