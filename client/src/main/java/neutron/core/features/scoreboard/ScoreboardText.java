/*
 * Splits a formatted string into colored spans so a scoreboard row can be measured, trimmed and
 * drawn span by span. In server-formatted input, a color or reset code closes the current span and
 * sets the color of the next one. fit shortens the row as a whole, measuring with the same
 * function that width sums.
 */
package neutron.core.features.scoreboard;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntUnaryOperator;
import java.util.function.ToDoubleFunction;

import neutron.core.ui.hud.HudText;

/**
 * Formatted text measured and rendered as one logical row. Source colors and reset codes are
 * preserved, while HUD fitting treats adjacent spans as one uninterrupted piece of text.
 */
public final class ScoreboardText {
    private static final String CODES = "0123456789abcdefklmnor";
    private static final int[] PALETTE = {
            0x000000, 0x0000aa, 0x00aa00, 0x00aaaa, 0xaa0000, 0xaa00aa, 0xffaa00, 0xaaaaaa,
            0x555555, 0x5555ff, 0x55ff55, 0x55ffff, 0xff5555, 0xff55ff, 0xffff55, 0xffffff
    };

    public final List<Span> spans = new ArrayList<>();

    public ScoreboardText(String s, int defaultColor) {
        append(s, defaultColor, true);
    }

    /**
     * Even-indexed parts honor color codes; odd parts have their codes removed but keep the color
     * given for that part.
     */
    public ScoreboardText(List<String> parts, IntUnaryOperator partColors) {
        for (int i = 0; i < parts.size(); i++) {
            append(parts.get(i), partColors.applyAsInt(i), (i & 1) == 0);
        }
    }

    private void append(String s, int defaultColor, boolean serverFormat) {
        int color = defaultColor;
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            // A section sign at the end of the string, or before a character outside CODES, gives
            // -1 and stays in the text.
            int code = ch == '\u00a7' && i + 1 < s.length()
                    ? CODES.indexOf(Character.toLowerCase(s.charAt(i + 1))) : -1;
            if (code < 0) {
                text.append(ch);
            } else {
                // Skips the code character, so style codes k to o vanish without starting a new
                // span. Example: in server text "§aHi" gives code 10, so "Hi" takes PALETTE[10]
                // with full alpha, while 'r' returns to defaultColor.
                i++;
                if (serverFormat && (code < PALETTE.length || CODES.charAt(code) == 'r')) {
                    flush(text, color);
                    color = code < PALETTE.length ? 0xff000000 | PALETTE[code] : defaultColor;
                }
            }
        }
        flush(text, color);
    }

    /** Fit across all spans at once so the ellipsis applies to the row as a whole. */
    public void fit(ToDoubleFunction<String> width, float maxWidth) {
        if (width(width) <= maxWidth || spans.isEmpty()) return;
        List<String> pieces = new ArrayList<>(spans.size());
        for (Span span : spans) pieces.add(span.text);
        List<String> fitted = HudText.ellipsis(pieces, width, maxWidth);
        // The fitted list's last entry replaces the span at that index and keeps its color; all
        // later spans are removed.
        int last = fitted.size() - 1;
        spans.set(last, new Span(fitted.get(last), spans.get(last).color));
        spans.subList(last + 1, spans.size()).clear();
    }

    public float width(ToDoubleFunction<String> width) {
        float result = 0;
        for (Span span : spans) result += width.applyAsDouble(span.text);
        return result;
    }

    private void flush(StringBuilder text, int color) {
        // Empty text adds no span, so adjacent codes leave no zero-width spans.
        if (text.length() == 0) return;
        spans.add(new Span(text.toString(), color));
        text.setLength(0);
    }

    public static final class Span {
        public final String text;
        public final int color;

        Span(String text, int color) {
            this.text = text;
            this.color = color;
        }
    }
}
