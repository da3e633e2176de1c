/*
 * Builds the suffix appended to player names: a space, a section-sign color code, the bracketed
 * tier, then a reset.
 */
package neutron.core.features.tiertagger;

/** The shared tier-suffix format. Kept here, with no game types, so every version's
 * adapter builds the exact same suffix string. */
public final class TierSuffix {

    private TierSuffix() {
    }

    public static String format(String tier, int color) {
        // Character.forDigit gives a lowercase hex digit for 0 to 15, so index 13 becomes 'd'.
        return " \u00A7" + Character.forDigit(color, 16) + "[" + tier + "]\u00A7r";
    }
}
