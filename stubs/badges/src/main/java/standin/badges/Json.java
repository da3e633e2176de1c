/*
 * Stand-in for the badge and presence service (not the real service): a minimal JSON reader and
 * writer, so the stand-in needs nothing but the JDK.
 */
package standin.badges;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Json {
    private final String s;
    private int i;

    private Json(String s) { this.s = s; }

    /** Objects become LinkedHashMap, arrays ArrayList, numbers Long or Double. */
    static Object parse(String text) {
        Json json = new Json(text);
        json.space();
        Object value = json.value();
        json.space();
        if (json.i != text.length()) throw new IllegalArgumentException("Trailing data");
        return value;
    }

    private void space() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }
    private char next() { if (i >= s.length()) throw new IllegalArgumentException("Unexpected end"); return s.charAt(i++); }

    private Object value() {
        if (i >= s.length()) throw new IllegalArgumentException("Unexpected end");
        char c = s.charAt(i);
        if (c == '{') {
            i++; Map<String, Object> map = new LinkedHashMap<>(); space();
            if (i < s.length() && s.charAt(i) == '}') { i++; return map; }
            while (true) {
                space(); String key = string(); space();
                if (next() != ':') throw new IllegalArgumentException("Expected :");
                space(); map.put(key, value()); space();
                char d = next();
                if (d == '}') return map;
                if (d != ',') throw new IllegalArgumentException("Expected ,");
            }
        }
        if (c == '[') {
            i++; List<Object> list = new ArrayList<>(); space();
            if (i < s.length() && s.charAt(i) == ']') { i++; return list; }
            while (true) {
                space(); list.add(value()); space();
                char d = next();
                if (d == ']') return list;
                if (d != ',') throw new IllegalArgumentException("Expected ,");
            }
        }
        if (c == '"') return string();
        if (s.startsWith("true", i)) { i += 4; return Boolean.TRUE; }
        if (s.startsWith("false", i)) { i += 5; return Boolean.FALSE; }
        if (s.startsWith("null", i)) { i += 4; return null; }
        int start = i;
        while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
        String number = s.substring(start, i);
        if (number.isEmpty()) throw new IllegalArgumentException("Bad value");
        if (number.matches("-?[0-9]{1,18}")) return Long.parseLong(number);
        return Double.parseDouble(number);
    }

    private String string() {
        if (next() != '"') throw new IllegalArgumentException("Expected string");
        StringBuilder out = new StringBuilder();
        while (true) {
            char c = next();
            if (c == '"') return out.toString();
            if (c != '\\') { out.append(c); continue; }
            char e = next();
            switch (e) {
                case 'n': out.append('\n'); break;
                case 't': out.append('\t'); break;
                case 'r': out.append('\r'); break;
                case 'b': out.append('\b'); break;
                case 'f': out.append('\f'); break;
                case 'u': out.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                default: out.append(e);
            }
        }
    }

    static String write(Object value) { StringBuilder out = new StringBuilder(); write(out, value); return out.toString(); }

    private static void write(StringBuilder out, Object value) {
        if (value == null) out.append("null");
        else if (value instanceof Map) {
            out.append('{'); boolean first = true;
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                if (!first) out.append(','); first = false;
                quote(out, String.valueOf(entry.getKey())); out.append(':'); write(out, entry.getValue());
            }
            out.append('}');
        } else if (value instanceof Collection) {
            out.append('['); boolean first = true;
            for (Object item : (Collection<?>) value) { if (!first) out.append(','); first = false; write(out, item); }
            out.append(']');
        } else if (value instanceof Number || value instanceof Boolean) out.append(value);
        else quote(out, value.toString());
    }

    private static void quote(StringBuilder out, String text) {
        out.append('"');
        for (int k = 0; k < text.length(); k++) {
            char c = text.charAt(k);
            if (c == '"' || c == '\\') out.append('\\').append(c);
            else if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
            else out.append(c);
        }
        out.append('"');
    }
}
