/*
 * Turns a text-field line that starts with a bang-math prefix into a label such as "= 7.0", or
 * null. It also finds where that label fits after the field's visible text. result hands the line
 * to a Parser, whose sum, product and unary methods share one left-to-right index, and turns any
 * thrown IllegalArgumentException into null.
 */
package neutron.core.features.calculator;

import java.util.function.ToIntFunction;

/**
 * Text-field formula preview: {@code !m}, {@code !math} or {@code !meth} followed by an arithmetic expression ({@code + - * / % ^},
 * parentheses, unary sign, decimals). Pure parsing plus a pure layout helper.
 */
public final class MathPreview {

    public static final int COLOR = 0xFFFFAA00;

    /** The result label for a text, or null if the text is not a valid bang-math expression. */
    public static String result(String line) {
        if (line == null || !line.startsWith("!m") || line.length() > 4096) {
            return null;
        }
        // The longer prefixes are checked first; any other "!m" text, such as "!mat 3", starts
        // parsing at index 2 and then fails on the letter.
        int start = line.startsWith("!math") || line.startsWith("!meth") ? 5 : 2;
        Parser parser = new Parser(line, start);
        try {
            double value = parser.sum(0);
            // Rejects trailing text the grammar did not consume, and results such as 1/0 or 0/0
            // that are infinite or NaN.
            if (parser.next() != -1 || !Double.isFinite(value)) {
                return null;
            }
            return "= " + Double.toString(value);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Where a suffix drawn after the visible text goes inside a text field, or -1 if it would overflow the usable area. The
     * cursor "_" is counted because it is drawn after the text, so the suffix starts further right while it is on screen.
     */
    public static int position(String text, int firstVisible, String suffix, ToIntFunction<String> width,
            int textX, int right, boolean appendCursor) {
        if (firstVisible < 0 || firstVisible > text.length()) {
            return -1;
        }
        // The extra pixel separates suffix from text; e.g. textX 4, visible width 30 and cursor
        // width 6 give x 41, so a 20-wide suffix with right 60 returns -1.
        int x = textX + width.applyAsInt(text.substring(firstVisible)) + 1;
        if (appendCursor) {
            x += width.applyAsInt("_");
        }
        return x + width.applyAsInt(suffix) <= right ? x : -1;
    }

    /** Recursive-descent arithmetic parser; every malformed input throws so {@link #result} stays total. */
    private static final class Parser {
        final String text;
        int index;

        Parser(String text, int start) {
            this.text = text;
            this.index = start;
        }

        /**
         * Skips whitespace but consumes nothing else, so callers can peek; -1 marks the end of the
         * text.
         */
        int next() {
            while (index < text.length() && Character.isWhitespace(text.charAt(index))) {
                index++;
            }
            return index < text.length() ? text.charAt(index) : -1;
        }

        boolean take(char c) {
            if (next() != c) {
                return false;
            }
            index++;
            return true;
        }

        /**
         * Lowest precedence, with left-associative + and -, so 1-2-3 gives -4.
         */
        double sum(int depth) {
            double value = product(depth);
            for (;;) {
                if (take('+')) {
                    value += product(depth);
                } else if (take('-')) {
                    value -= product(depth);
                } else {
                    return value;
                }
            }
        }

        double product(int depth) {
            double value = unary(depth);
            for (;;) {
                if (take('*')) {
                    value *= unary(depth);
                } else if (take('/')) {
                    value /= unary(depth);
                } else if (take('%')) {
                    value %= unary(depth);
                } else {
                    return value;
                }
            }
        }

        double unary(int depth) {
            // Depth grows with each parenthesis, sign and exponent, so very deep input such as
            // many nested "(" ends as null instead of recursing without bound.
            if (depth > 64) {
                throw new IllegalArgumentException();
            }
            if (take('-')) {
                return -unary(depth + 1);
            }
            if (take('+')) {
                return unary(depth + 1);
            }
            double value;
            if (take('(')) {
                value = sum(depth + 1);
                if (!take(')')) {
                    throw new IllegalArgumentException();
                }
            } else {
                // The take calls above already skipped whitespace, so index sits on the first
                // digit or dot.
                int start = index;
                while (index < text.length()) {
                    char c = text.charAt(index);
                    if (c == '.' || (c >= '0' && c <= '9')) {
                        index++;
                    } else {
                        break;
                    }
                }
                if (index == start) {
                    throw new IllegalArgumentException();
                }
                value = Double.parseDouble(text.substring(start, index));
            }
            // The exponent's right side is another unary, so 2^3^2 is 2^9 = 512, and -2^2 is -4
            // because the sign applies after the power.
            return take('^') ? Math.pow(value, unary(depth + 1)) : value;
        }
    }

    private MathPreview() {
    }
}
