/*
 * Checks ModuleCatalogSearch, which takes a query, a module list, an optional category and the
 * menu's ModuleFilters in update, then exposes the matching modules and settings. One search and
 * one filters object are reused across several update calls. Between calls the query, category,
 * favourites and the setting-search switch change, and modules() or settings() is read after each
 * call.
 */
package neutron.core.ui.clickgui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import neutron.core.module.Category;
import neutron.core.module.Module;
import neutron.core.module.settings.BoolSetting;
import neutron.core.portable.menu.ModuleFilters;

/** Searching the module grid by name and by setting, with the menu's filters. */
class ModuleCatalogSearchTest {
    /**
     * Each named setting becomes a BoolSetting defaulting to false, so a module can be matched by
     * its setting keys.
     */
    private static final class Plain extends Module {
        Plain(String name, Category category, String... settings) {
            super(null, name, name + " module", category);
            for (String setting : settings) register(new BoolSetting(setting, false));
        }
    }

    @Test
    void findsModulesAndSettingsAndAppliesCategoryAndFavorites() {
        Module clock = new Plain("Clock", Category.HUD, "Text Shadow");
        Module ping = new Plain("Ping", Category.HUD, "Shadow");
        Module cosmetics = new Plain("Cosmetics", Category.MISC, "Shadow");
        List<Module> catalog = Arrays.asList(clock, ping, cosmetics);
        ModuleFilters filters = new ModuleFilters();
        ModuleCatalogSearch search = new ModuleCatalogSearch();

        // With an empty query and no category, the expected grid holds only the two HUD modules.
        search.update("", catalog, null, filters);
        assertEquals(Arrays.asList(clock, ping), search.modules());
        // The surrounding spaces and upper case do not stop this query from finding Clock.
        search.update(" CLO ", catalog, null, filters);
        assertEquals(Collections.singletonList(clock), search.modules());

        // Cosmetics also has a Shadow setting but lies outside HUD, so two hits remain, with
        // Ping's first.
        search.update("shadow", catalog, Category.HUD, filters);
        assertEquals(2, search.settings().size());
        assertEquals(ping, search.settings().get(0).module);
        // Marking Clock a favourite and turning on the favourites filter leaves only its Text
        // Shadow hit.
        filters.toggleFavorite("Clock");
        filters.toggleFilter(ModuleFilters.Mode.FAVORITES);
        search.update("shadow", catalog, Category.HUD, filters);
        assertEquals(1, search.settings().size());
        assertEquals("Text Shadow", search.settings().get(0).setting.key);

        // With setting search off, no settings come back even across all categories.
        filters.searchSettings.set(false);
        search.update("shadow", catalog, null, filters);
        assertTrue(search.settings().isEmpty());
    }
}
