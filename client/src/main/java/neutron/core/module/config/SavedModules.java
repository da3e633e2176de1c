/*
 * Reads which modules a preferences document mentions, so the menu can keep a placeholder for a
 * saved module that this session did not register (for example a removed package).
 */
package neutron.core.module.config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** Saved module names and the ones missing from the menu. */
public final class SavedModules {
    private SavedModules() {}

    /** The names under the document's modules section, in file order; empty for a null or odd document. */
    public static Set<String> moduleNames(Map<String, Object> document) {
        if (document == null || !(document.get("modules") instanceof Map)) return Collections.emptySet();
        Set<String> names = new LinkedHashSet<>();
        for (Object key : ((Map<?, ?>) document.get("modules")).keySet()) {
            if (key != null && !key.toString().trim().isEmpty()) names.add(key.toString());
        }
        return names;
    }

    /**
     * Saved names that are neither catalogued nor already in the menu, in saved order. Names are
     * compared ignoring case, as module lookups are, so "ping" saved by hand does not add a second
     * Ping.
     */
    public static Iterable<String> missingMenuNames(Set<String> saved, Set<String> catalogued, Set<String> present) {
        if (saved == null || saved.isEmpty()) return Collections.emptyList();
        Set<String> known = new LinkedHashSet<>();
        for (String name : catalogued) known.add(name.toLowerCase(Locale.ROOT));
        for (String name : present) known.add(name.toLowerCase(Locale.ROOT));
        List<String> missing = new ArrayList<>();
        for (String name : saved) {
            if (known.add(name.toLowerCase(Locale.ROOT))) missing.add(name);
        }
        return missing;
    }
}
