/*
 * The module categories, in the order the menu rail and the category dropdown list them. The
 * menu stores a category by its constant name, while filter rows pass the display label, so
 * byName accepts either.
 */
package neutron.core.module;

import java.util.Locale;

/** Groups modules in the menu; each constant carries the label the menu shows. */
public enum Category {
    COMBAT("Combat"),
    MOVEMENT("Movement"),
    PLAYER("Player"),
    RENDER("Render"),
    WORLD("World"),
    MISC("Misc"),
    HUD("HUD");

    private final String label;

    Category(String label) {
        this.label = label;
    }

    /** The label shown in the menu, for example "Render" for RENDER. */
    public String display() {
        return label;
    }

    /**
     * Resolves a stored or displayed category. A Category is returned as is; any other value is
     * read as text and matched, ignoring case and surrounding spaces, first against the constant
     * names and then against the labels, so "RENDER", "render" and "Render" all give RENDER.
     * Null, blank or unknown values give null, which callers read as "all categories".
     */
    public static Category byName(Object value) {
        if (value instanceof Category) return (Category) value;
        if (value == null) return null;
        String text = value.toString().trim();
        if (text.isEmpty()) return null;
        String upper = text.toUpperCase(Locale.ROOT);
        for (Category category : values()) {
            if (category.name().equals(upper)) return category;
        }
        for (Category category : values()) {
            if (category.label.equalsIgnoreCase(text)) return category;
        }
        return null;
    }
}
