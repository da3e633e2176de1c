/*
 * Shortens HUD text to a width with a trailing ellipsis. Widths come from a measuring function, so
 * the same rule serves the menu fonts, the HUD fonts and tests. The list form fits several pieces
 * drawn side by side (for example a number and its unit in two colours) as one run.
 */
package neutron.core.ui.hud;

import java.util.ArrayList;
import java.util.List;
import java.util.function.ToDoubleFunction;

/** Ellipsis fitting for HUD text. */
public final class HudText {
    /** The character appended to shortened text. */
    public static final String ELLIPSIS = "\u2026";

    private HudText() {}

    /**
     * The text unchanged when it fits the limit; otherwise the longest prefix (whole code points,
     * trailing spaces dropped) that fits together with the ellipsis, followed by the ellipsis.
     * When not even the ellipsis fits, the result is empty.
     */
    public static String ellipsis(String text, ToDoubleFunction<String> measure, float limit) {
        if (text == null || text.isEmpty()) return "";
        if (measure.applyAsDouble(text) <= limit) return text;
        if (measure.applyAsDouble(ELLIPSIS) > limit) return "";
        // Binary search over code point counts for the longest prefix that still fits.
        int points = text.codePointCount(0, text.length());
        int low = 0, high = points - 1;
        while (low < high) {
            int mid = (low + high + 1) >>> 1;
            if (measure.applyAsDouble(prefix(text, mid) + ELLIPSIS) <= limit) low = mid;
            else high = mid - 1;
        }
        String head = prefix(text, low);
        int end = head.length();
        while (end > 0 && head.charAt(end - 1) == ' ') end--;
        return head.substring(0, end) + ELLIPSIS;
    }

    /**
     * Fits pieces laid out one after another into the limit as one run. Pieces that fit whole are
     * kept; the first piece that does not fit is shortened into the room left (possibly to "", so
     * the list never comes back empty for non-empty input) and every later piece is removed. Example: "60" and " fps" in 30 units where "60"
     * takes 14 keep "60" and shorten " fps" to fit 16. When all fit, the list comes back equal.
     */
    public static List<String> ellipsis(List<String> pieces, ToDoubleFunction<String> measure, float limit) {
        List<String> out = new ArrayList<>(pieces.size());
        float used = 0f;
        for (String piece : pieces) {
            float width = (float) measure.applyAsDouble(piece);
            if (used + width <= limit) {
                out.add(piece);
                used += width;
                continue;
            }
            out.add(ellipsis(piece, measure, limit - used));
            break;
        }
        return out;
    }

    private static String prefix(String text, int codePoints) {
        return text.substring(0, text.offsetByCodePoints(0, codePoints));
    }
}
