/*
 * User-perceived characters (grapheme clusters) in UTF-16 text: the only places where text may be
 * cut, wrapped, truncated or stepped through by the caret, so an accent, a surrogate pair or an
 * emoji sequence is never split. Boundaries come from java.text.BreakIterator, with zero-width
 * joiner sequences and variation selectors kept together.
 */
package neutron.core.text;

import java.text.BreakIterator;
import java.util.Arrays;
import java.util.function.IntPredicate;

/** Cluster boundaries and fitting helpers. */
public final class TextClusters {
    private static final int ZWJ = 0x200D;

    private TextClusters() {}

    /** Every cluster boundary offset in order, from 0 to the length (just {0} for ""). */
    public static int[] boundaries(String text) {
        int[] stops = new int[text.length() + 1];
        int count = 0;
        stops[count++] = 0;
        BreakIterator clusters = iterator(text);
        for (int at = 0; at < text.length(); ) {
            at = next(clusters, text, at);
            stops[count++] = at;
        }
        return Arrays.copyOf(stops, count);
    }

    /** The boundary after the cluster that starts at (or contains) offset at; length at the end. */
    public static int next(String text, int at) {
        if (at >= text.length()) return text.length();
        return next(iterator(text), text, at);
    }

    private static BreakIterator iterator(String text) {
        BreakIterator clusters = BreakIterator.getCharacterInstance();
        clusters.setText(text);
        return clusters;
    }

    private static int next(BreakIterator clusters, String text, int at) {
        int end = clusters.following(Math.max(0, at));
        if (end == BreakIterator.DONE) return text.length();
        // Joins "a ZWJ b" sequences and trailing variation selectors that the iterator splits.
        while (end < text.length()) {
            int before = text.codePointBefore(end);
            int after = text.codePointAt(end);
            if (before == ZWJ || after == ZWJ || isVariationSelector(after)
                    || Character.getType(after) == Character.NON_SPACING_MARK) {
                int further = clusters.following(end);
                if (further == BreakIterator.DONE) return text.length();
                end = further;
            } else {
                break;
            }
        }
        return end;
    }

    private static boolean isVariationSelector(int codePoint) {
        return codePoint >= 0xFE00 && codePoint <= 0xFE0F
                || codePoint >= 0xE0100 && codePoint <= 0xE01EF;
    }

    /** The largest cluster boundary at or below limit (0 for a negative limit). */
    public static int floor(String text, int limit) {
        if (limit >= text.length()) return text.length();
        if (limit <= 0) return 0;
        int[] stops = boundaries(text);
        int index = Arrays.binarySearch(stops, limit);
        return index >= 0 ? stops[index] : stops[-index - 2];
    }

    /**
     * The largest boundary offset of text whose prefix fits, searched by halving; 0 when no
     * non-empty prefix fits. Assumes fits holds for a prefix whenever it holds for a longer one.
     */
    public static int fittingEnd(String text, IntPredicate fits) {
        return fittingEnd(boundaries(text), 0, fits);
    }

    /**
     * The largest stop from index first on that fits (fits is asked with the stop's offset), or
     * stops[first] when none after it does. Assumes fitting is monotonic.
     */
    public static int fittingEnd(int[] stops, int first, IntPredicate fits) {
        int low = first, high = stops.length - 1;
        if (low >= high) return stops[Math.min(first, stops.length - 1)];
        if (fits.test(stops[high])) return stops[high];
        // low always fits (or is first), high never does.
        while (high - low > 1) {
            int mid = (low + high) >>> 1;
            if (fits.test(stops[mid])) low = mid;
            else high = mid;
        }
        return stops[low];
    }
}
