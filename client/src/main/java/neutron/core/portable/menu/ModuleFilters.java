/*
 * The module grid's filters that outlive a session: the Enabled / Favorites mode, the set of
 * favourite module names and whether the search also looks inside settings. Saved in the config's
 * gui section.
 */
package neutron.core.portable.menu;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import neutron.core.module.settings.BoolSetting;

/** Filter mode, favourites and the settings-search switch of the module grid. */
public final class ModuleFilters {
    /** Shown on the Interface page; when on, the search also matches settings and descriptions. */
    public final BoolSetting searchSettings = new BoolSetting("Search Settings", true);

    /** What the grid shows besides the category choice. */
    public enum Mode {
        ALL("All"),
        ENABLED("Enabled"),
        FAVORITES("Favorites");

        /** The rail and dropdown label. */
        public final String label;

        Mode(String label) {
            this.label = label;
        }
    }

    private Mode mode = Mode.ALL;
    private final Set<String> favorites = new LinkedHashSet<>();

    /** The mode whose label this is, or null for a category label or null. */
    public static Mode named(String label) {
        if (label == null) return null;
        for (Mode mode : Mode.values()) {
            if (mode.label.equals(label)) return mode;
        }
        return null;
    }

    public Mode mode() {
        return mode;
    }

    /**
     * Text of the filter button: the category (or "All categories") while no mode is active, the
     * mode alone without a category, and both joined when a category and a mode are active.
     */
    public String label(String categoryDisplay) {
        if (mode == Mode.ALL) return categoryDisplay == null ? "All categories" : categoryDisplay;
        return categoryDisplay == null ? mode.label : categoryDisplay + " \u00b7 " + mode.label;
    }

    /** Picking the active mode again turns it off; ALL always resets to ALL. */
    public void toggleFilter(Mode picked) {
        mode = picked == Mode.ALL || mode == picked ? Mode.ALL : picked;
    }

    public boolean favorite(String name) {
        return favorites.contains(name);
    }

    public void toggleFavorite(String name) {
        if (!favorites.remove(name)) favorites.add(name);
    }

    /** Whether a module passes the active mode. */
    public boolean matches(String name, boolean enabled) {
        switch (mode) {
            case ENABLED:
                return enabled;
            case FAVORITES:
                return favorites.contains(name);
            default:
                return true;
        }
    }

    /**
     * Placeholder of the empty search box, as long as the box allows: the full hint with the
     * Ctrl+F shortcut from 260 units, without it from 140, and a single word below that.
     */
    public String searchHint(float width) {
        String what = searchSettings.isOn() ? "Search modules and settings" : "Search modules";
        if (width >= 260f) return what + "  (Ctrl+F)";
        if (width >= 140f) return what;
        return "Search";
    }

    /** Reads the stored mode, favourites and switch; missing or malformed entries keep the current values. */
    public void load(Map<String, Object> gui) {
        if (gui == null) return;
        Object stored = gui.get("filter");
        if (stored instanceof String) {
            for (Mode candidate : Mode.values()) {
                if (candidate.name().equals(stored)) mode = candidate;
            }
        }
        Object names = gui.get("favorites");
        if (names instanceof List) {
            favorites.clear();
            for (Object name : (List<?>) names) {
                if (name instanceof String) favorites.add((String) name);
            }
        }
        searchSettings.fromJson(gui.get("searchSettings"));
    }

    public void save(Map<String, Object> gui) {
        gui.put("filter", mode.name());
        gui.put("favorites", new ArrayList<Object>(favorites));
        gui.put("searchSettings", searchSettings.toJson());
    }
}
