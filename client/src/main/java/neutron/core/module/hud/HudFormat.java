/*
 * The user-editable text of a HUD module. A template ("Text Format") places {label}, {value} and
 * any named part the module supplies ({unit}, {fps}, {key}, ...) among literal text; a Label
 * setting replaces the module's own label text; Separate Value Color draws the value parts in
 * Value Color. Modules build a Line per drawn row from the template and draw it through draw or
 * drawGradient; a Line remembers which parts are values so they can take the other colour.
 *
 * Template rules: a placeholder is a name in braces. {label} is the label (the Label setting when
 * the user changed it, else the module's), {value} the value, and other names the parts passed
 * with the row; an unknown name stays as written. Spaces at either end of the result are dropped,
 * so an empty label or unit leaves no stray space.
 */
package neutron.core.module.hud;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import neutron.core.module.settings.BoolSetting;
import neutron.core.module.settings.ColorSetting;
import neutron.core.module.settings.Setting;
import neutron.core.module.settings.StringSetting;
import neutron.core.ui.hud.HudText;
import neutron.core.ui.render.Renderer;

/** A module's editable text template, label and value colour. */
public final class HudFormat {
    static final int MAX_TEMPLATE = 120, MAX_LABEL = 40;

    private final String defaultLabel;
    private final String defaultTemplate;
    private final String legend;
    private final StringSetting template;
    private final StringSetting label;
    private final BoolSetting separateValueColor;
    private final ColorSetting valueColor;

    public HudFormat(HudOverlayModule owner, String defaultLabel, String template) {
        this(owner, null, defaultLabel, template, "{label} = label, {value} = value");
    }

    /** The legend names the placeholders the module fills, for the settings page. */
    public HudFormat(HudOverlayModule owner, HudStyle style, String defaultLabel, String template, String legend) {
        this.defaultLabel = defaultLabel == null ? "" : defaultLabel;
        this.defaultTemplate = template;
        this.legend = legend;
        this.template = owner.add(new StringSetting("Text Format", template, MAX_TEMPLATE));
        this.label = owner.add(new StringSetting("Label", this.defaultLabel, MAX_LABEL));
        this.separateValueColor = owner.add(new BoolSetting("Separate Value Color", false));
        // A module that keeps its own Value Color shares it instead of getting a second one.
        Setting<?> existing = owner.getSetting("Value Color");
        this.valueColor = existing instanceof ColorSetting ? (ColorSetting) existing
                : owner.add(new ColorSetting("Value Color", 0xAAAAAA));
    }

    /** The placeholders the template can use, as the module describes them. */
    public String legend() {
        return legend;
    }

    /** The template in use. */
    public String template() {
        String value = template.get();
        return value == null ? defaultTemplate : value;
    }

    /** Whether the template is still the module's own, so its special layouts apply. */
    public boolean usesDefaultTemplate() {
        return defaultTemplate.equals(template());
    }

    /** The same as usesDefaultTemplate. */
    public boolean isDefault() {
        return usesDefaultTemplate();
    }

    /** The Label setting when the user changed it (even to ""), else fallback. */
    public String label(String fallback) {
        String value = label.get();
        return value == null || value.equals(defaultLabel) ? fallback : value;
    }

    public boolean separateValueColor() {
        return separateValueColor.isOn();
    }

    /** Value Color as ARGB. */
    public int valueColor() {
        return HudStyle.opaque(valueColor.get());
    }

    /**
     * The colour of part index of Line.parts(): even parts are values and take Value Color when
     * Separate Value Color is on; everything else takes the fallback.
     */
    public int partColor(int index, int fallback) {
        return (index & 1) == 0 && separateValueColor() ? valueColor() : fallback;
    }

    /** A row with the module's label and this value. */
    public Line line(String value) {
        return row(defaultLabel, value);
    }

    /** A row with the module's label, this value and {unit}. */
    public Line lineWithUnit(String value, String unit) {
        return row(defaultLabel, value, "unit", unit);
    }

    /** Only the value, whatever the template. */
    public Line valueOnly(String value) {
        return new Line(Collections.singletonList(new Part(value == null ? "" : value, true)));
    }

    /**
     * A row from the template: label (replaced by the Label setting when changed), value, and
     * named parts given as name, text pairs ("unit", "ms", ...). Parts other than the label and
     * literal text count as values.
     */
    public Line row(String label, String value, String... parts) {
        return fill(template(), label(label == null ? "" : label), value == null ? "" : value, parts);
    }

    /** Draws a line; value parts take Value Color when Separate Value Color is on. */
    public void draw(Renderer renderer, HudFont font, Line line, float x, float y, int color) {
        int base = HudStyle.opaque(color);
        if (!separateValueColor()) {
            font.draw(renderer, line.text(), x, y, base);
            return;
        }
        int value = valueColor();
        float at = x;
        for (Part part : line.parts) {
            font.draw(renderer, part.text, at, y, part.value ? value : base);
            at += font.width(part.text);
        }
    }

    /** Draws a line shaded from one colour to another. */
    public void drawGradient(Renderer renderer, HudFont font, Line line, float x, float y, int from, int to) {
        font.draw(renderer, line.text(), x, y, HudStyle.opaque(from), HudStyle.opaque(to));
    }

    /** Fills a template; the rules are in the class comment. */
    static Line fill(String template, String label, String value, String... pairs) {
        List<Part> parts = new ArrayList<>();
        StringBuilder literal = new StringBuilder();
        int i = 0;
        while (i < template.length()) {
            char c = template.charAt(i);
            int close = c == '{' ? template.indexOf('}', i + 1) : -1;
            String name = close > i ? template.substring(i + 1, close) : null;
            String text = name == null ? null : lookup(name, label, value, pairs);
            if (text == null) {
                literal.append(c);
                i++;
                continue;
            }
            add(parts, literal.toString(), false);
            literal.setLength(0);
            add(parts, text, !"label".equals(name));
            i = close + 1;
        }
        add(parts, literal.toString(), false);
        return new Line(trim(parts));
    }

    private static String lookup(String name, String label, String value, String[] pairs) {
        if ("label".equals(name)) return label;
        if ("value".equals(name)) return value;
        for (int p = 0; p + 1 < pairs.length; p += 2) {
            if (name.equals(pairs[p])) return pairs[p + 1] == null ? "" : pairs[p + 1];
        }
        return null;
    }

    private static void add(List<Part> parts, String text, boolean value) {
        if (text.isEmpty()) return;
        Part last = parts.isEmpty() ? null : parts.get(parts.size() - 1);
        if (last != null && last.value == value) parts.set(parts.size() - 1, new Part(last.text + text, value));
        else parts.add(new Part(text, value));
    }

    /** Drops spaces at the start of the first part and the end of the last, and parts left empty. */
    private static List<Part> trim(List<Part> parts) {
        while (!parts.isEmpty()) {
            Part first = parts.get(0);
            String text = first.text.replaceFirst("^ +", "");
            if (!text.isEmpty()) {
                parts.set(0, new Part(text, first.value));
                break;
            }
            parts.remove(0);
        }
        while (!parts.isEmpty()) {
            int end = parts.size() - 1;
            Part last = parts.get(end);
            String text = last.text.replaceFirst(" +$", "");
            if (!text.isEmpty()) {
                parts.set(end, new Part(text, last.value));
                break;
            }
            parts.remove(end);
        }
        return parts;
    }

    /** One run of a line: literal or label text, or value text. */
    static final class Part {
        final String text;
        final boolean value;

        Part(String text, boolean value) {
            this.text = text;
            this.value = value;
        }
    }

    /** One filled row of text, split into label and value parts. */
    public static final class Line {
        private final List<Part> parts;

        Line(List<Part> parts) {
            this.parts = parts;
        }

        /** The whole row as plain text. */
        public String text() {
            StringBuilder out = new StringBuilder();
            for (Part part : parts) out.append(part.text);
            return out.toString();
        }

        public boolean isEmpty() {
            return parts.isEmpty();
        }

        /**
         * The text as alternating value and literal runs, starting with a value run: even indexes
         * are values (a server's text keeps its colour codes there, see ScoreboardText), odd
         * indexes template text and labels; a missing run is "".
         */
        public List<String> parts() {
            List<String> out = new ArrayList<>();
            for (Part part : parts) {
                if (((out.size() & 1) == 0) != part.value) out.add("");
                out.add(part.text);
            }
            return out;
        }

        public float width(HudFont font) {
            float width = 0f;
            for (Part part : parts) width += font.width(part.text);
            return width;
        }

        /**
         * The row shortened with an ellipsis to the width. Parts that fit are kept, the first that
         * does not is shortened and keeps its kind, and the rest are dropped.
         */
        public Line ellipsis(HudFont font, float width) {
            if (width(font) <= width) return this;
            List<String> texts = new ArrayList<>(parts.size());
            for (Part part : parts) texts.add(part.text);
            List<String> fitted = HudText.ellipsis(texts, font::width, width);
            List<Part> out = new ArrayList<>(fitted.size());
            for (int i = 0; i < fitted.size(); i++) {
                if (!fitted.get(i).isEmpty()) out.add(new Part(fitted.get(i), parts.get(i).value));
            }
            return new Line(out);
        }

        @Override
        public String toString() {
            return text();
        }
    }
}
