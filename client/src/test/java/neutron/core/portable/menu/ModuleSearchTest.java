/*
 * Checks ModuleSearch.settings. It matches a query against each listed module's setting
 * descriptors, applies a filter on module and setting, and returns module and setting pairs in
 * ranked order.
 */
package neutron.core.portable.menu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import neutron.core.module.settings.BoolSetting;
import neutron.core.module.settings.SettingDescriptor;

class ModuleSearchTest {
    /**
     * The label and keywords go into the setting's presentation, which the search reads through
     * the descriptor.
     */
    private static SettingDescriptor described(String name, String label, String... keywords) {
        BoolSetting setting = new BoolSetting(name, false);
        setting.describe(new SettingDescriptor.Presentation(label, "", "", Arrays.asList(keywords), null));
        return SettingDescriptor.of(setting);
    }

    /**
     * Reduces each match to "module:settingKey" so the results can be compared as strings.
     */
    private static List<String> keys(List<ModuleSearch.Match<String>> matches) {
        return matches.stream().map(match -> match.module + ":" + match.setting.key).collect(Collectors.toList());
    }

    @Test
    void ranksLabelMatchesFirstAndNeedsAWordOnTheSettingItself() {
        Map<String, List<SettingDescriptor>> catalog = Map.of(
                "FPS", Arrays.asList(described("Shadow", "Text shadow"), described("Colour", "Colour", "tint")),
                "Clock", Collections.singletonList(described("Shade", "Shadow", "")));
        Function<String, List<SettingDescriptor>> settings = catalog::get;
        List<String> modules = Arrays.asList("FPS", "Clock");

        // Clock:Shade, whose whole label is "Shadow", comes before FPS:Shadow, labelled "Text
        // shadow", even though FPS is listed first.
        assertEquals(Arrays.asList("Clock:Shade", "FPS:Shadow"),
                keys(ModuleSearch.settings("shadow", modules, name -> name, settings, (m, s) -> true)));
        // "fps" names the module and "tint" is a keyword of Colour, so only that setting matches.
        assertEquals(Collections.singletonList("FPS:Colour"),
                keys(ModuleSearch.settings("fps tint", modules, name -> name, settings, (m, s) -> true)));
        // A module name alone matches no setting, and a blank query returns nothing.
        assertTrue(ModuleSearch.settings("fps", modules, name -> name, settings, (m, s) -> true).isEmpty());
        assertTrue(ModuleSearch.settings("  ", modules, name -> name, settings, (m, s) -> true).isEmpty());
        // The last argument filters by module and setting; refusing Clock drops its match.
        assertTrue(ModuleSearch.settings("shadow", modules, name -> name, settings, (m, s) -> !m.equals("Clock"))
                .stream().noneMatch(match -> match.module.equals("Clock")));
    }
}
