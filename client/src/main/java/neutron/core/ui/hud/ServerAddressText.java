/*
 * The Server Address HUD's text: the address the game reports, with or without its port. The
 * game reports no address in singleplayer or when not connected, and only then is the
 * singleplayer check asked, to tell the two apart.
 */
package neutron.core.ui.hud;

import java.util.function.BooleanSupplier;

/** Server address text for the HUD. */
public final class ServerAddressText {
    private ServerAddressText() {}

    /**
     * "Singleplayer" or "Not connected" without an address. Without the port, a trailing ":port"
     * is dropped; IPv6 literals keep their brackets, so "[::1]:25565" becomes "[::1]" while a bare
     * "::1" is left whole.
     */
    public static String display(String address, boolean port, BooleanSupplier singleplayer) {
        if (address == null || address.trim().isEmpty()) {
            return singleplayer.getAsBoolean() ? "Singleplayer" : "Not connected";
        }
        String text = address.trim();
        return port ? text : host(text);
    }

    private static String host(String address) {
        if (address.startsWith("[")) {
            int close = address.indexOf(']');
            return close < 0 ? address : address.substring(0, close + 1);
        }
        int colon = address.indexOf(':');
        // More than one colon without brackets is an IPv6 literal with no port.
        if (colon < 0 || address.indexOf(':', colon + 1) >= 0) return address;
        return address.substring(0, colon);
    }
}
