/*
 * Shared static helpers for both Tab modules: a factory that builds a new Neutron Font setting on
 * every call, so each module owns its own instance; background alpha scaling; the ping label,
 * where a negative latency shows as a dash; and latency color selection.
 */
package neutron.core.features.tab;

import java.util.Collections;

import neutron.core.module.settings.BoolSetting;
import neutron.core.module.settings.SettingDescriptor;

/**
 * Setting metadata and deterministic formatting shared by the Tab modules.
 */
public final class TabStyle {
    /** Neutron's bundled monospace font face. */
    public static final String PING_FACE = "mono";
    /** Glyph size, in pixels, for the numeric ping. */
    public static final float PING_SIZE = 8F;

    private TabStyle() {
    }

    public static BoolSetting neutronFont() {
        final var setting = new BoolSetting("Neutron Font", false);
        setting.describe(new SettingDescriptor.Presentation(
            "",
            "Draw numeric tab-list ping in Neutron’s monospace font.",
            "Text",
            Collections.emptyList(),
            new SettingDescriptor.Visibility("Numeric Ping", true)
        ));
        return setting;
    }

    public static int background(final int color, final int opacity) {
        // Opacity scales the alpha with 128 as the identity, rounding to nearest and capping at
        // 255: alpha 128 with opacity 128 gives (16384+64)/128 = 128, and with opacity 255 it
        // gives 255; the RGB bits pass through unchanged.
        final var alpha = Math.min(255, ((color >>> 24) * opacity + 64) / 128);
        return (alpha << 24) | (color & 0x00FFFFFF);
    }

    public static String pingText(final int latency) {
        return latency < 0 ? "-" : Integer.toString(latency);
    }

    public static int pingColor(final int latency, final boolean dynamic, final int fixed,
        final int low, final int medium, final int high, final int extreme) {
        // A negative latency is always gray; past that, the buckets are half-open, so 149 is low,
        // 150 medium, 300 high and 600 extreme.
        if (latency < 0) {
            return 0xFFAAAAAA;
        }
        if (!dynamic) {
            return fixed;
        }
        if (latency < 150) {
            return low;
        }
        if (latency < 300) {
            return medium;
        }
        if (latency < 600) {
            return high;
        }
        return extreme;
    }
}
