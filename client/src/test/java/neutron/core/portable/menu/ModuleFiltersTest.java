/*
 * ModuleFilters holds one filter mode, a set of favourite module names and a settings-search
 * switch. Together these decide which modules the menu lists, and they round-trip through a plain
 * map. Toggling flips the mode and favourite state, and loading keeps the current values for
 * entries it can't read.
 */
package neutron.core.portable.menu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ModuleFiltersTest {
    @Test
    void enabledAndFavoriteModesFilterAndToggleBackToAll() {
        ModuleFilters filters = new ModuleFilters();
        filters.toggleFavorite("Clock");
        // ENABLED matches by enabled state alone, so the favourite Clock fails while it is off.
        filters.toggleFilter(ModuleFilters.Mode.ENABLED);
        assertTrue(filters.matches("Ping", true));
        assertFalse(filters.matches("Clock", false));
        // Modes replace each other: FAVORITES now passes Clock while it is off and rejects Ping
        // even though Ping is enabled.
        filters.toggleFilter(ModuleFilters.Mode.FAVORITES);
        assertTrue(filters.matches("Clock", false));
        assertFalse(filters.matches("Ping", true));
        assertEquals("Hud \u00b7 Favorites", filters.label("Hud"));
        // Toggling the active mode again returns to ALL.
        filters.toggleFilter(ModuleFilters.Mode.FAVORITES);
        assertSame(ModuleFilters.Mode.ALL, filters.mode());
        assertEquals("All categories", filters.label(null));
        // A second toggle removes the favourite.
        filters.toggleFavorite("Clock");
        assertFalse(filters.favorite("Clock"));
    }

    @Test
    void namedKnowsOnlyModeLabels() {
        assertSame(ModuleFilters.Mode.ENABLED, ModuleFilters.named("Enabled"));
        // Category names and null are not modes.
        assertNull(ModuleFilters.named("Render"));
        assertNull(ModuleFilters.named(null));
    }

    @Test
    void savedStateLoadsBackAndBadEntriesKeepCurrentValues() {
        ModuleFilters filters = new ModuleFilters();
        filters.toggleFavorite("Ping");
        filters.toggleFilter(ModuleFilters.Mode.FAVORITES);
        filters.searchSettings.set(false);
        Map<String, Object> gui = new HashMap<>();
        filters.save(gui);
        ModuleFilters loaded = new ModuleFilters();
        loaded.load(gui);
        assertSame(ModuleFilters.Mode.FAVORITES, loaded.mode());
        assertTrue(loaded.favorite("Ping"));
        assertFalse(loaded.searchSettings.isOn());

        // An unknown filter name keeps FAVORITES. The favourites list replaces the old set, so
        // Ping is gone, and the non-text 3 is skipped while Clock is kept.
        gui.put("filter", "SIDEWAYS");
        gui.put("favorites", Arrays.asList("Clock", 3));
        loaded.load(gui);
        assertSame(ModuleFilters.Mode.FAVORITES, loaded.mode());
        assertTrue(loaded.favorite("Clock"));
        assertFalse(loaded.favorite("Ping"));
    }
}
