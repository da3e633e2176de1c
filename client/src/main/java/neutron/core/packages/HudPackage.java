/*
 * One HUD element defined by a file in the package folder instead of code. A package is a JSON
 * object:
 *
 *   { "name": "Server Clock",            module name shown in the menu (default: the file name)
 *     "description": "...",              optional
 *     "lines": ["Time {time}"],          text lines; a single "text" string is accepted as well
 *     "anchor": "Top Left",              HudLayout anchor label (default Top Left)
 *     "x": 4, "y": 4,                    offset from the anchor in GUI pixels
 *     "color": "#FFFFFF" }               text colour, "#RRGGBB", "#AARRGGBB" or a number
 *
 * Two packages are equal when every field is, so the folder watcher can tell an edited package
 * from an unchanged one.
 */
package neutron.core.packages;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** A parsed HUD package. */
public final class HudPackage {
    public static final int MAX_NAME_LENGTH = 32;
    public static final int MAX_LINES = 16;

    /** The module name; unique among packages. */
    public final String id;
    public final String description;
    public final List<String> lines;
    public final String anchor;
    public final float x;
    public final float y;
    public final int color;

    public HudPackage(String id, String description, List<String> lines, String anchor, float x, float y, int color) {
        this.id = id;
        this.description = description;
        this.lines = Collections.unmodifiableList(new ArrayList<>(lines));
        this.anchor = anchor;
        this.x = x;
        this.y = y;
        this.color = color;
    }

    /**
     * Reads a package document; fileStem names it when it has no name. Refuses a document that is
     * not an object, a blank or over-long name, a name with control characters, a non-finite
     * offset or a malformed colour.
     */
    public static HudPackage parse(Object document, String fileStem) {
        if (!(document instanceof Map)) throw new IllegalArgumentException("A package is a JSON object");
        Map<?, ?> map = (Map<?, ?>) document;
        String id = map.get("name") instanceof String ? ((String) map.get("name")).trim() : fileStem.trim();
        if (id.isEmpty() || id.length() > MAX_NAME_LENGTH) {
            throw new IllegalArgumentException("A package name has 1 to " + MAX_NAME_LENGTH + " characters");
        }
        for (int i = 0; i < id.length(); i++) {
            if (Character.isISOControl(id.charAt(i))) throw new IllegalArgumentException("Package names are one line");
        }
        String description = map.get("description") instanceof String ? (String) map.get("description") : "";
        List<String> lines = new ArrayList<>();
        Object text = map.containsKey("lines") ? map.get("lines") : map.get("text");
        if (text instanceof String) {
            lines.add((String) text);
        } else if (text instanceof List) {
            for (Object line : (List<?>) text) {
                if (!(line instanceof String)) throw new IllegalArgumentException("Package lines are strings");
                lines.add((String) line);
            }
        }
        if (lines.size() > MAX_LINES) throw new IllegalArgumentException("A package has at most " + MAX_LINES + " lines");
        String anchor = map.get("anchor") instanceof String ? (String) map.get("anchor") : "Top Left";
        return new HudPackage(id, description, lines, anchor, offset(map.get("x")), offset(map.get("y")),
                color(map.get("color")));
    }

    private static float offset(Object value) {
        if (value == null) return 0f;
        if (!(value instanceof Number) || !Double.isFinite(((Number) value).doubleValue())) {
            throw new IllegalArgumentException("Package offsets are numbers");
        }
        return ((Number) value).floatValue();
    }

    private static int color(Object value) {
        if (value == null) return 0xFFFFFFFF;
        if (value instanceof Number) return (int) ((Number) value).longValue();
        if (value instanceof String) {
            String hex = ((String) value).trim();
            if (hex.matches("#[0-9a-fA-F]{6}")) return 0xFF000000 | Integer.parseInt(hex.substring(1), 16);
            if (hex.matches("#[0-9a-fA-F]{8}")) return (int) Long.parseLong(hex.substring(1), 16);
        }
        throw new IllegalArgumentException("Package colours are #RRGGBB, #AARRGGBB or a number");
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof HudPackage)) return false;
        HudPackage that = (HudPackage) other;
        return id.equals(that.id) && description.equals(that.description) && lines.equals(that.lines)
                && anchor.equals(that.anchor) && Float.compare(x, that.x) == 0 && Float.compare(y, that.y) == 0
                && color == that.color;
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, description, lines, anchor, x, y, color);
    }
}
