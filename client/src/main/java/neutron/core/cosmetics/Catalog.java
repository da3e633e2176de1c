/*
 * The wardrobe's view of the published catalog: which ids a slot offers, their labels, which are
 * drawn from an uploaded mesh, and the outfit subset the older (legacy) badges protocol can carry.
 */
package neutron.core.cosmetics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Static lookups over CosmeticAssets.catalog(). */
public final class Catalog {
    private Catalog() {}

    /**
     * The ids offered for a slot in catalog order. The cape slot ends with "custom", the cape
     * image chosen from the wardrobe folder.
     */
    public static String[] ids(Slot slot) {
        List<String> ids = new ArrayList<>();
        for (PublishedCatalog.Item item : CosmeticAssets.catalog().items.values()) {
            if (item.slot == slot) ids.add(item.id);
        }
        if (slot == Slot.CAPE) ids.add("custom");
        return ids.toArray(new String[0]);
    }

    /** The catalog's label for an id, or null when it has none. */
    public static String label(String id) {
        PublishedCatalog.Item item = id == null ? null : CosmeticAssets.catalog().items.get(id);
        return item == null ? null : item.label;
    }

    /** True for a catalog item drawn from its published mesh rather than a built-in renderer. */
    public static boolean usesUploadedModel(String id) {
        PublishedCatalog.Item item = id == null ? null : CosmeticAssets.catalog().items.get(id);
        return item != null && !item.nativeRenderer;
    }

    /**
     * The outfit as the legacy protocol carries it: only slot entries, each either "none" or an
     * item drawn by a built-in renderer in that slot. Uploaded-mesh items, the local "custom" cape,
     * unknown ids and appearance keys are left out.
     */
    public static Map<String, String> legacyEquipment(Map<String, String> selected) {
        if (selected == null || selected.isEmpty()) return Collections.emptyMap();
        Map<String, PublishedCatalog.Item> items = CosmeticAssets.catalog().items;
        Map<String, String> legacy = new LinkedHashMap<>();
        for (Slot slot : Slot.values()) {
            String id = selected.get(slot.key);
            if (id == null) continue;
            PublishedCatalog.Item item = items.get(id);
            if ("none".equals(id) || item != null && item.nativeRenderer && item.slot == slot) legacy.put(slot.key, id);
        }
        return Collections.unmodifiableMap(legacy);
    }
}
