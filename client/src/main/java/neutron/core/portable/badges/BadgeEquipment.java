/*
 * The outfit as the current badges protocol carries it: slot entries (an item id or "none") and
 * the cape appearance ("capeStyle" wavy or rigid, "color" as #RRGGBB). The local "custom" cape is
 * a file only this machine has, so it is left out, as are malformed ids and unknown keys.
 */
package neutron.core.portable.badges;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

import neutron.core.cosmetics.Slot;

/** Equipment published to the badge service. */
public final class BadgeEquipment {
    private static final Pattern ID = Pattern.compile("[a-z0-9_.-]{1,64}");
    private static final Pattern COLOR = Pattern.compile("#[0-9A-Fa-f]{6}");

    private BadgeEquipment() {}

    /** The publishable part of a wardrobe selection, unmodifiable; empty for null. */
    public static Map<String, String> catalogEquipment(Map<String, String> selected) {
        if (selected == null || selected.isEmpty()) return Collections.emptyMap();
        Map<String, String> equipment = new LinkedHashMap<>();
        for (Slot slot : Slot.values()) {
            String id = selected.get(slot.key);
            if (id != null && !"custom".equals(id) && ID.matcher(id).matches()) equipment.put(slot.key, id);
        }
        String style = selected.get("capeStyle");
        if ("wavy".equals(style) || "rigid".equals(style)) equipment.put("capeStyle", style);
        String color = selected.get("color");
        if (color != null && COLOR.matcher(color).matches()) equipment.put("color", color.toUpperCase(java.util.Locale.ROOT));
        return Collections.unmodifiableMap(equipment);
    }
}
