/*
 * Filters the module catalog for the menu by search text, category and filters, and can also match
 * settings. Matching is done again only when the catalog, the input text or the settings-search
 * switch changes. The category, filter and setting-visibility checks run on every update call,
 * because their inputs can change without the text changing. modules() and settings() return
 * internal lists that are rebuilt on every update.
 */
package neutron.core.ui.clickgui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import neutron.core.module.Category;
import neutron.core.module.Module;
import neutron.core.module.ModuleManager;
import neutron.core.module.settings.Setting;
import neutron.core.module.settings.SettingDescriptor;
import neutron.core.portable.menu.MenuRail;
import neutron.core.portable.menu.ModuleFilters;
import neutron.core.portable.menu.ModuleSearch;

final class ModuleCatalogSearch {
    /**
     * Copy of the last module list; List.equals compares it element by element to spot catalog
     * changes.
     */
    private List<Module> catalog = Collections.emptyList();
    /**
     * Setting descriptors cached by module identity, built lazily and cleared whenever the catalog
     * changes.
     */
    private final Map<Module, List<SettingDescriptor>> definitions = new IdentityHashMap<>();
    private String input;
    private boolean searchSettings;
    private String query = "";
    private final List<Module> matchedModules = new ArrayList<>();
    private List<ModuleSearch.Match<Module>> matchedSettings = Collections.emptyList();
    private final List<Module> visibleModules = new ArrayList<>();
    private final List<ModuleSearch.Match<Module>> visibleSettings = new ArrayList<>();

    void update(String input, List<Module> modules, Category category, ModuleFilters filters) {
        // update needs a non-null input, because it calls equals and trim on it.
        boolean catalogChanged = !catalog.equals(modules);
        if (catalogChanged) {
            catalog = new ArrayList<>(modules);
            definitions.clear();
        }
        if (catalogChanged || !input.equals(this.input) || searchSettings != filters.searchSettings.isOn()) {
            searchSettings = filters.searchSettings.isOn();
            this.input = input;
            // The query is trimmed and lower-cased with a fixed locale, so "  Speed " and "speed"
            // match the same modules.
            query = input.trim().toLowerCase(Locale.ROOT);
            matchedModules.clear();
            // An empty query matches no modules, and searching() then makes the full catalog the
            // source list.
            if (!query.isEmpty()) {
                for (Module module : catalog) {
                    // Names always take part; descriptions are searched only when the
                    // settings-search filter is on.
                    if (module.getName().toLowerCase(Locale.ROOT).contains(query)
                        || searchSettings && module.getDescription().toLowerCase(Locale.ROOT).contains(query)) {
                        matchedModules.add(module);
                    }
                }
            }
            matchedSettings = searchSettings
                ? ModuleSearch.settings(query, catalog, Module::getName, this::definitions,
                    (candidate, setting) -> true)
                : Collections.emptyList();
        }

        visibleModules.clear();
        for (Module module : searching() ? matchedModules : catalog) {
            if (includes(module, category, filters)) visibleModules.add(module);
        }
        visibleSettings.clear();
        for (ModuleSearch.Match<Module> match : matchedSettings) {
            if (includes(match.module, category, filters) && settingVisible(match.module, match.setting)) {
                visibleSettings.add(match);
            }
        }
    }

    private static boolean includes(Module module, Category category, ModuleFilters filters) {
        // Modules with a dedicated menu link are left out unless they are unavailable
        // placeholders; a null category accepts every category.
        return (!MenuRail.Link.dedicatedModule(module.getName())
            || module instanceof ModuleManager.UnavailableModule)
            && (category == null || module.getCategory() == category)
            && filters.matches(module.getName(), module.isEnabled());
    }

    private List<SettingDescriptor> definitions(Module module) {
        return definitions.computeIfAbsent(module, selected -> {
            List<SettingDescriptor> result = new ArrayList<>();
            for (Setting<?> setting : selected.getSettings()) result.add(SettingDescriptor.of(setting));
            return result;
        });
    }

    private static boolean settingVisible(Module module, SettingDescriptor definition) {
        SettingDescriptor.Visibility condition = definition.presentation.visibleWhen;
        // A setting without a condition is always shown. Otherwise the condition reads the
        // module's current values, and a key with no setting reads as null.
        return condition == null || condition.matches(key -> {
            Setting<?> setting = module.getSetting(key);
            return setting == null ? null : setting.get();
        });
    }

    void invalidate() {
        catalog = Collections.emptyList();
        definitions.clear();
        // A null input makes the next update redo matching even if the text is unchanged.
        input = null;
        matchedModules.clear();
        matchedSettings = Collections.emptyList();
        visibleModules.clear();
        visibleSettings.clear();
    }

    boolean searching() {
        return !query.isEmpty();
    }

    List<Module> modules() {
        return visibleModules;
    }

    List<ModuleSearch.Match<Module>> settings() {
        return visibleSettings;
    }
}
