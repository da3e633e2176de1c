/*
 * The text and colour rules of the Ping HUD: the latency as text, the unit after it, the colour
 * (fixed, or by latency bucket when Dynamic Ping Color is on) and the rename of the module's older
 * setting keys. The latency text and the buckets are the tab list's (TabStyle), so both places
 * show the same thing; an unknown latency (-1) reads "-", takes the dim colour and gets no unit.
 */
package neutron.core.ui.hud;

import java.util.Map;

import neutron.core.features.tab.TabStyle;

/** Latency text, unit and colour for the Ping HUD. */
public final class PingText {
    /** Bucket colours for 0-149, 150-299, 300-599 and 600+ ms. */
    static final int LOW = 0xFF55FF55, MEDIUM = 0xFFFFFF55, HIGH = 0xFFFFAA00, EXTREME = 0xFFFF5555;

    private PingText() {}

    /** "-" for an unknown (negative) latency, else the number. */
    public static String value(int ping) {
        return TabStyle.pingText(ping);
    }

    /** The unit, or "" for an unknown latency, so "-" is not followed by "ms". */
    public static String suffix(int ping, String unit) {
        return ping < 0 || unit == null ? "" : unit;
    }

    /**
     * dim for an unknown latency; otherwise color, or with dynamic on the bucket colour: 149 is
     * low, 150 medium, 300 high and 600 extreme.
     */
    public static int color(int ping, int color, int dim, boolean dynamic) {
        if (ping < 0) return dim;
        return TabStyle.pingColor(ping, dynamic, color, LOW, MEDIUM, HIGH, EXTREME);
    }

    /**
     * Moves values saved under the module's older setting names ("Unit", "Dynamic Color") to the
     * current ones, unless a current value is already saved. Runs on the saved settings map before
     * the settings read it.
     */
    public static void migrate(Map<String, Object> settings) {
        rename(settings, "Unit", "Latency Unit");
        rename(settings, "Dynamic Color", "Dynamic Ping Color");
    }

    private static void rename(Map<String, Object> settings, String from, String to) {
        if (!settings.containsKey(from)) return;
        Object value = settings.remove(from);
        if (!settings.containsKey(to)) settings.put(to, value);
    }
}
