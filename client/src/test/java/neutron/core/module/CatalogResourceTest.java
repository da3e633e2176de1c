/*
 * Loads the bundled modules.json from the classpath, parses it with Json and checks every entry.
 * No name may appear twice, and each category must resolve through Category.byName.
 */
package neutron.core.module;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import neutron.core.module.config.Json;

import org.junit.jupiter.api.Test;

/** The bundled module catalog that RuntimeManifest merges with the live modules. */
class CatalogResourceTest {

    @Test
    void everyEntryHasAUniqueNameAndAKnownCategory() throws Exception {
        List<?> entries;
        // The leading slash resolves the path from the classpath root, not from Category's
        // package.
        try (InputStream in = Category.class.getResourceAsStream("/neutron/catalog/modules.json")) {
            assertNotNull(in, "bundled with the client");
            entries = (List<?>) Json.parse(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        Set<String> names = new HashSet<>();
        for (Object item : entries) {
            Map<?, ?> entry = (Map<?, ?>) item;
            // Set.add returns false on a repeat, so the failure message names the duplicate entry.
            assertTrue(names.add((String) entry.get("name")), "duplicate " + entry.get("name"));
            assertNotNull(Category.byName(entry.get("category")), entry.toString());
        }
        // A spot check: Ping must be listed and Menu Style must not.
        assertTrue(names.contains("Ping") && !names.contains("Menu Style"));
    }
}
