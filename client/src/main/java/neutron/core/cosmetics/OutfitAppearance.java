/*
 * How a wearer's cosmetics look apart from the items: cape style and tint. The wardrobe shares
 * them in the outfit map next to the slot ids, under "capeStyle" ("wavy" or "rigid") and "color"
 * ("#RRGGBB"); a remote player's map is read back here. Anything missing or malformed gives the
 * default look: a rigid cape and no tint (white).
 */
package neutron.core.cosmetics;

import java.util.Locale;
import java.util.Map;

/** Applies an outfit's appearance to a frame. */
final class OutfitAppearance {
    static final String STYLE = "capeStyle";
    static final String COLOR = "color";

    private OutfitAppearance() {}

    static void configure(Frame frame, Map<String, String> outfit) {
        String style = outfit == null ? null : outfit.get(STYLE);
        apply(frame, style != null && "wavy".equals(style.toLowerCase(Locale.ROOT)),
                color(outfit == null ? null : outfit.get(COLOR)));
    }

    static void apply(Frame frame, boolean wavy, int tint) {
        frame.wavy = wavy;
        frame.tint = tint & 0xFFFFFF;
        frame.intensity = 1f;
        frame.segments = 16;
    }

    /** "#RRGGBB" as 0xRRGGBB; anything else is white. */
    static int color(String text) {
        if (text == null || text.length() != 7 || text.charAt(0) != '#') return 0xFFFFFF;
        try {
            return Integer.parseInt(text.substring(1), 16);
        } catch (NumberFormatException malformed) {
            return 0xFFFFFF;
        }
    }

    static String format(int rgb) {
        return String.format(Locale.ROOT, "#%06X", rgb & 0xFFFFFF);
    }
}
