/*
 * The small JSON reader and writer behind the config files, the runtime manifest and the Senden
 * payloads. parse gives plain Java values: LinkedHashMap for objects (keys in file order, a
 * repeated key keeps its last value), ArrayList for arrays, String, Boolean, null, and Long for
 * integers that fit or Double for every other number. toJson writes those values back, indented
 * by two spaces.
 */
package neutron.core.module.config;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Reads and writes JSON documents as maps, lists and plain values. */
public final class Json {
    /** Deeper nesting is refused instead of overflowing the stack. */
    static final int MAX_DEPTH = 512;

    /**
     * Every entry point is static, so the class is never instantiated.
     */
    private Json() {}

    /** Malformed JSON; the message names what was wrong and the character offset where. */
    public static final class ParseException extends Exception {
        /**
         * Counted in chars of the string given to parse, so a leading byte-order mark occupies
         * offset 0 and the first real character is offset 1.
         */
        private final int offset;

        public ParseException(String message, int offset) {
            // The offset is appended to the message, so getMessage alone pinpoints the error;
            // offset() keeps the bare number for callers that need it.
            super(message + " at offset " + offset);
            this.offset = offset;
        }

        /** Character index in the input where parsing stopped. */
        public int offset() {
            return offset;
        }
    }

    /**
     * Parses one JSON value. A leading byte-order mark and surrounding whitespace are allowed;
     * anything else after the value is an error.
     */
    public static Object parse(String text) throws ParseException {
        // A null input is reported as a parse error at offset 0, so callers handle one exception
        // type.
        if (text == null) throw new ParseException("No input", 0);
        Reader reader = new Reader(text);
        // Skipping the mark by moving the cursor, rather than by cutting the string, keeps every
        // error offset an index into the caller's original text.
        if (text.startsWith("\uFEFF")) reader.pos = 1;
        reader.skipSpace();
        // Nesting starts at depth 0 and each object member or array element is read one level
        // deeper, so a value more than 512 containers down is refused.
        Object value = reader.value(0);
        reader.skipSpace();
        // For example "1 2" reads 1, skips the space, and stops at offset 2 because the 2 is left
        // over.
        if (reader.pos < text.length()) throw new ParseException("Unexpected text after the value", reader.pos);
        return value;
    }

    /**
     * Writes a value as JSON. Maps become objects (keys as strings), collections and arrays become
     * arrays, numbers that are not finite become null, and any other object is written as its
     * string form.
     */
    public static String toJson(Object value) {
        StringBuilder out = new StringBuilder();
        write(out, value, 0);
        return out.toString();
    }

    /**
     * The indent counts nesting levels and becomes two spaces per level; scalars are written
     * inline, and containers put each member on its own line. Maps are checked before collections,
     * and char arrays are kept out of the array branch so they become strings.
     */
    private static void write(StringBuilder out, Object value, int indent) {
        if (value == null) {
            out.append("null");
        } else if (value instanceof Boolean) {
            out.append(value);
        } else if (value instanceof Number) {
            number(out, (Number) value);
        } else if (value instanceof Map<?, ?>) {
            Map<?, ?> map = (Map<?, ?>) value;
            // An empty map is written as {} with no line break.
            if (map.isEmpty()) {
                out.append("{}");
                return;
            }
            out.append('{');
            // An explicit iterator lets hasNext decide the comma, so none follows the last entry.
            Iterator<? extends Map.Entry<?, ?>> entries = map.entrySet().iterator();
            while (entries.hasNext()) {
                Map.Entry<?, ?> entry = entries.next();
                newline(out, indent + 1);
                // String.valueOf turns any key into text, so a null key is written as "null" and a
                // number key as its digits.
                string(out, String.valueOf(entry.getKey()));
                out.append(": ");
                // A nested value starts right after ": " one level deeper, so {"a":[1]} becomes {,
                // then   "a": [, then     1, then   ], then }.
                write(out, entry.getValue(), indent + 1);
                if (entries.hasNext()) out.append(',');
            }
            newline(out, indent);
            out.append('}');
        } else if (value instanceof Collection<?> || value.getClass().isArray() && !(value instanceof char[])) {
            // Both sources are copied into one list so that a single loop writes them.
            List<Object> items = new ArrayList<>();
            if (value instanceof Collection<?>) items.addAll((Collection<?>) value);
            else for (int i = 0; i < Array.getLength(value); i++) items.add(Array.get(value, i));
            if (items.isEmpty()) {
                out.append("[]");
                return;
            }
            out.append('[');
            for (int i = 0; i < items.size(); i++) {
                newline(out, indent + 1);
                write(out, items.get(i), indent + 1);
                if (i + 1 < items.size()) out.append(',');
            }
            newline(out, indent);
            out.append(']');
        } else if (value instanceof char[]) {
            string(out, new String((char[]) value));
        } else {
            // Enums, URIs and any other type fall back to toString and are written as quoted
            // strings.
            string(out, value.toString());
        }
    }

    private static void number(StringBuilder out, Number number) {
        // Long, Integer and other non-floating types are written with toString. Double.toString
        // may use exponent form, for example 1e10 is written as 1.0E10, which parse accepts and
        // reads back as a Double.
        if (number instanceof Double || number instanceof Float) {
            double d = number.doubleValue();
            // JSON has no way to write NaN or the infinities, so they become null.
            out.append(Double.isFinite(d) ? Double.toString(d) : "null");
        } else {
            out.append(number.toString());
        }
    }

    private static void newline(StringBuilder out, int indent) {
        out.append('\n');
        for (int i = 0; i < indent; i++) out.append("  ");
    }

    private static void string(StringBuilder out, String text) {
        out.append('"');
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '"': out.append("\\\""); break;
                case '\\': out.append("\\\\"); break;
                case '\n': out.append("\\n"); break;
                case '\r': out.append("\\r"); break;
                case '\t': out.append("\\t"); break;
                case '\b': out.append("\\b"); break;
                case '\f': out.append("\\f"); break;
                default:
                    // Control characters and the two line separators JavaScript rejects are escaped.
                    if (c < 0x20 || c == '\u2028' || c == '\u2029') {
                        out.append(String.format("\\u%04x", (int) c));
                    } else {
                        // All other characters, including non-ASCII ones, are copied unescaped.
                        out.append(c);
                    }
            }
        }
        out.append('"');
    }

    /**
     * The text and one cursor are shared by every reading method. Each method consumes its token
     * and leaves pos on the first character after it.
     */
    private static final class Reader {
        final String text;
        int pos;

        Reader(String text) {
            this.text = text;
        }

        /**
         * Only the four JSON whitespace characters are skipped; a form feed or a byte-order mark
         * inside the text stops the skip and then fails as an unexpected character.
         */
        void skipSpace() {
            while (pos < text.length()) {
                char c = text.charAt(pos);
                if (c != ' ' && c != '\t' && c != '\n' && c != '\r') return;
                pos++;
            }
        }

        /**
         * The first character chooses the kind of value. Numbers must start with '-' or a digit,
         * so "+1" and ".5" are refused.
         */
        Object value(int depth) throws ParseException {
            if (depth > MAX_DEPTH) throw new ParseException("Nesting is too deep", pos);
            if (pos >= text.length()) throw new ParseException("Unexpected end of input", pos);
            char c = text.charAt(pos);
            switch (c) {
                case '{': return object(depth);
                case '[': return array(depth);
                case '"': return string();
                case 't': return literal("true", Boolean.TRUE);
                case 'f': return literal("false", Boolean.FALSE);
                case 'n': return literal("null", null);
                default:
                    if (c == '-' || c >= '0' && c <= '9') return number();
                    throw new ParseException("Unexpected character '" + c + "'", pos);
            }
        }

        private Object literal(String word, Object value) throws ParseException {
            // The whole word must be present, so "tru" fails here. Text glued to the word, as in
            // "truex", is left for the caller, which then fails on the x.
            if (!text.startsWith(word, pos)) throw new ParseException("Unknown literal", pos);
            pos += word.length();
            return value;
        }

        private Map<String, Object> object(int depth) throws ParseException {
            Map<String, Object> map = new LinkedHashMap<>();
            // Steps over the opening brace.
            pos++;
            skipSpace();
            // The empty case is handled before the loop, so a trailing comma such as {"a":1,}
            // fails with "Expected a string key" when the loop finds the brace.
            if (peek() == '}') {
                pos++;
                return map;
            }
            while (true) {
                skipSpace();
                if (peek() != '"') throw new ParseException("Expected a string key", pos);
                String key = string();
                skipSpace();
                if (peek() != ':') throw new ParseException("Expected ':'", pos);
                pos++;
                skipSpace();
                // A repeated key replaces the earlier value but keeps its first position, so
                // {"a":1,"b":2,"a":3} reads as a=3, b=2.
                map.put(key, value(depth + 1));
                skipSpace();
                char c = peek();
                // The cursor moves past the separator before it is checked, so the error uses pos
                // - 1 to point at the bad character itself.
                pos++;
                if (c == '}') return map;
                if (c != ',') throw new ParseException("Expected ',' or '}'", pos - 1);
            }
        }

        private List<Object> array(int depth) throws ParseException {
            List<Object> list = new ArrayList<>();
            pos++;
            skipSpace();
            // As with objects, a trailing comma is refused: in [1,] the element read finds ] and
            // reports an unexpected character.
            if (peek() == ']') {
                pos++;
                return list;
            }
            while (true) {
                skipSpace();
                list.add(value(depth + 1));
                skipSpace();
                char c = peek();
                pos++;
                if (c == ']') return list;
                if (c != ',') throw new ParseException("Expected ',' or ']'", pos - 1);
            }
        }

        private char peek() throws ParseException {
            if (pos >= text.length()) throw new ParseException("Unexpected end of input", pos);
            return text.charAt(pos);
        }

        private String string() throws ParseException {
            // Steps over the opening quote; start is the first content character, and an
            // unterminated string is reported at the quote (start - 1).
            int start = ++pos;
            // The builder stays null until the first backslash, so a string without escapes is
            // returned as one substring of the input.
            StringBuilder out = null;
            while (true) {
                if (pos >= text.length()) throw new ParseException("Unterminated string", start - 1);
                char c = text.charAt(pos);
                if (c == '"') {
                    String result = out == null ? text.substring(start, pos) : out.toString();
                    pos++;
                    return result;
                }
                // Raw control characters must be written as escapes inside a string.
                if (c < 0x20) throw new ParseException("Control character in string", pos);
                if (c != '\\') {
                    if (out != null) out.append(c);
                    pos++;
                    continue;
                }
                // At the first escape, the plain text read so far is copied into the builder.
                if (out == null) out = new StringBuilder(text.substring(start, pos));
                pos++;
                // Throws if the backslash is the last character of the input.
                char e = peek();
                pos++;
                switch (e) {
                    case '"': out.append('"'); break;
                    case '\\': out.append('\\'); break;
                    case '/': out.append('/'); break;
                    case 'b': out.append('\b'); break;
                    case 'f': out.append('\f'); break;
                    case 'n': out.append('\n'); break;
                    case 'r': out.append('\r'); break;
                    case 't': out.append('\t'); break;
                    case 'u':
                        // pos now sits after the u and needs four more characters. Escape errors
                        // point at the backslash, two characters back.
                        if (pos + 4 > text.length()) throw new ParseException("Short \\u escape", pos - 2);
                        int code = 0;
                        for (int i = 0; i < 4; i++) {
                            int digit = Character.digit(text.charAt(pos + i), 16);
                            if (digit < 0) throw new ParseException("Bad \\u escape", pos - 2);
                            code = code * 16 + digit;
                        }
                        pos += 4;
                        // Each escape yields one char, so a surrogate pair written as two escapes
                        // becomes the two halves in order.
                        out.append((char) code);
                        break;
                    default:
                        throw new ParseException("Unknown escape '\\" + e + "'", pos - 2);
                }
            }
        }

        private Object number() throws ParseException {
            int start = pos;
            if (text.charAt(pos) == '-') pos++;
            int intStart = pos;
            digits();
            if (pos == intStart) throw new ParseException("Expected a digit", pos);
            // A lone 0 and -0 are accepted, but 012 is refused at the 0.
            if (text.charAt(intStart) == '0' && pos - intStart > 1) {
                throw new ParseException("Leading zero in number", intStart);
            }
            boolean integral = true;
            if (pos < text.length() && text.charAt(pos) == '.') {
                integral = false;
                pos++;
                int fraction = pos;
                digits();
                // "1." is refused because the point must be followed by a digit.
                if (pos == fraction) throw new ParseException("Expected a digit after '.'", pos);
            }
            if (pos < text.length() && (text.charAt(pos) == 'e' || text.charAt(pos) == 'E')) {
                integral = false;
                pos++;
                if (pos < text.length() && (text.charAt(pos) == '+' || text.charAt(pos) == '-')) pos++;
                int exponent = pos;
                digits();
                if (pos == exponent) throw new ParseException("Expected a digit in the exponent", pos);
            }
            String literal = text.substring(start, pos);
            // pos - intStart counts the integer digits here. The largest long has 19 digits, so a
            // 19-digit value above it fails parseLong and falls through, while 20 or more digits
            // skip parseLong entirely. For example 9223372036854775808 reads as the Double
            // 9.223372036854776E18.
            if (integral && pos - intStart <= 19) {
                try {
                    return Long.parseLong(literal);
                } catch (NumberFormatException tooLarge) {
                    // Beyond the range of a long; read as a Double below.
                }
            }
            // A huge exponent such as 1e400 reads as positive infinity, which toJson writes back
            // as null.
            return Double.parseDouble(literal);
        }

        /**
         * Only ASCII digits count; other Unicode digits end the run.
         */
        private void digits() {
            while (pos < text.length() && text.charAt(pos) >= '0' && text.charAt(pos) <= '9') pos++;
        }
    }
}
