/*
 * StoredBinding reads a key code from a settings map and accepts only whole numbers in int range.
 * A string or a fractional number gives the default instead. persist hands back the original
 * stored form when the code is unchanged, and the number when it changed or nothing was stored.
 */
package neutron.core.module.config;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Stored bindings: exact codes only, and the stored form kept when nothing changed. */
class StoredBindingTest {

    @Test
    void inexactEntriesFallBackAndSurviveAnUnchangedSave() {
        Map<String, Object> section = new LinkedHashMap<>();
        section.put("keybind", "KEY_R");
        section.put("menuKey", 54.0);
        section.put("mouse", -99L);
        section.put("half", 42.5);

        // "KEY_R" is not a number, so value() is the default 0. persist(0) keeps the string, and
        // persist(19) replaces it.
        StoredBinding legacy = new StoredBinding(section, "keybind", 0);
        assertEquals(0, legacy.value());
        assertEquals("KEY_R", legacy.persist(0), "unchanged, so the unknown form stays");
        assertEquals(19, legacy.persist(19));

        assertEquals(54, new StoredBinding(section, "menuKey", 0).value());
        assertEquals(-99, new StoredBinding(section, "mouse", 0).value());
        // 42.5 is not a whole code, so the default 7 wins.
        assertEquals(7, new StoredBinding(section, "half", 7).value());
        assertEquals(12, new StoredBinding(section, "absent", 12).persist(12), "nothing stored writes the number");
        // 1e12 is whole but too large for an int, so it has no exact code.
        assertEquals(null, StoredBinding.exactCode(1e12));
    }
}
