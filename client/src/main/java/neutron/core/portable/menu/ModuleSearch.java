/*
 * Matches a search query against the settings of the module catalog: each setting's label, key,
 * section, help text and search keywords, with the module's name as extra context. Every word of
 * the query must appear; settings whose label holds the whole query come first.
 */
package neutron.core.portable.menu;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.BiPredicate;
import java.util.function.Function;

import neutron.core.module.settings.SettingDescriptor;

/** Setting search across modules. */
public final class ModuleSearch {
    private ModuleSearch() {}

    /** One setting that matched, with its module. */
    public static final class Match<T> {
        public final T module;
        public final SettingDescriptor setting;

        Match(T module, SettingDescriptor setting) {
            this.module = module;
            this.setting = setting;
        }
    }

    /**
     * The settings matching query, in catalog order within three ranks: label starting with the
     * query, label containing it, and the rest (words found in key, section, description,
     * keywords or the module name). A blank query matches nothing; include filters candidates
     * before matching.
     */
    public static <T> List<Match<T>> settings(String query, List<T> modules, Function<T, String> name,
                                              Function<T, List<SettingDescriptor>> settings,
                                              BiPredicate<T, SettingDescriptor> include) {
        String needle = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        if (needle.isEmpty()) return Collections.emptyList();
        String[] words = needle.split("\\s+");
        List<List<Match<T>>> ranks = new ArrayList<>();
        for (int i = 0; i < 3; i++) ranks.add(new ArrayList<>());
        for (T module : modules) {
            for (SettingDescriptor setting : settings.apply(module)) {
                if (!include.test(module, setting)) continue;
                String label = setting.presentation.label.toLowerCase(Locale.ROOT);
                String own = (label + '\n' + setting.key + '\n' + setting.presentation.section + '\n'
                        + setting.presentation.description + '\n'
                        + String.join("\n", setting.presentation.keywords)).toLowerCase(Locale.ROOT);
                String withModule = own + '\n' + name.apply(module).toLowerCase(Locale.ROOT);
                // The module name may supply words, but at least one word must hit the setting
                // itself, so "fps" alone does not list every setting of the FPS module.
                if (!containsAll(withModule, words) || !containsAny(own, words)) continue;
                int rank = label.startsWith(needle) ? 0 : label.contains(needle) ? 1 : 2;
                ranks.get(rank).add(new Match<>(module, setting));
            }
        }
        List<Match<T>> out = new ArrayList<>();
        for (List<Match<T>> rank : ranks) out.addAll(rank);
        return out;
    }

    private static boolean containsAny(String haystack, String[] words) {
        for (String word : words) {
            if (haystack.contains(word)) return true;
        }
        return false;
    }

    private static boolean containsAll(String haystack, String[] words) {
        for (String word : words) {
            if (!haystack.contains(word)) return false;
        }
        return true;
    }
}
