/*
 * Builds the three editor rows (item choice, own-scale switch and scale value) over an ItemScales
 * store, and checks that the rows write through to that store.
 */
package neutron.core.portable.menu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

import org.junit.jupiter.api.Test;

import neutron.core.module.settings.ItemScales;

class ItemScaleEditorTest {
    @Test
    @SuppressWarnings("unchecked")
    void ownScaleStartsAtTheBaseScaleAndOffRemovesIt() {
        ItemScales scales = new ItemScales(() -> Arrays.asList("minecraft:bow", "minecraft:stick"));
        // The last argument is the base scale, 0.8, which a new override starts from.
        List<MenuSetting<?>> rows = ItemScaleEditor.controls(scales.choices(), () -> scales.get(), scales::set, () -> 0.8);
        MenuSetting<String> item = (MenuSetting<String>) rows.get(0);
        MenuSetting<Boolean> own = (MenuSetting<Boolean>) rows.get(1);
        MenuSetting<Double> scale = (MenuSetting<Double>) rows.get(2);
        // This lookup knows no other settings, so visibility depends on the editor alone.
        Function<String, Object> none = key -> null;

        assertTrue(item.set("minecraft:stick"));
        // Ids outside the supplied list are refused.
        assertFalse(item.set("minecraft:apple"));
        assertFalse(scale.visible(none));
        own.set(true);
        assertEquals(0.8, scales.get().get("minecraft:stick"), 1e-9);
        assertTrue(scale.visible(none));
        // 9.0 is stored as 3.0, the top of the allowed range.
        scale.set(9.0);
        assertEquals(3.0, scales.get().get("minecraft:stick"), 1e-9);
        // Switching the own scale off removes the override instead of keeping its value.
        own.set(false);
        assertTrue(scales.overrides().isEmpty());
    }
}
