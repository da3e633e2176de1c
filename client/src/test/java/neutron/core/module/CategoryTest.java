/*
 * Looks up each constant by both its constant name and its display label, then checks a padded
 * lower-case input and three inputs that must give null.
 */
package neutron.core.module;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

/** Category.byName reads both the stored constant name and the menu label. */
class CategoryTest {

    @Test
    void byNameAcceptsTheStoredNameAndTheLabel() {
        for (Category category : Category.values()) {
            assertEquals(category, Category.byName(category.name()));
            assertEquals(category, Category.byName(category.display()));
        }
        // " hud " shows that byName trims surrounding spaces and ignores case for this input.
        assertEquals(Category.HUD, Category.byName(" hud "));
        assertNull(Category.byName(null), "null is all categories");
        assertNull(Category.byName(""));
        assertNull(Category.byName("Enabled"), "filter modes are not categories");
    }
}
