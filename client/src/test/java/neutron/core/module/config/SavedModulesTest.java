/*
 * Reads the module names saved in a document and finds which of them neither given set contains,
 * comparing names ignoring case and keeping the saved order.
 */
package neutron.core.module.config;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** Saved module names and which of them the menu still lacks. */
class SavedModulesTest {

    @Test
    @SuppressWarnings("unchecked")
    void missingNamesIgnoreCaseAndKeepSavedOrder() throws Exception {
        Map<String, Object> document = (Map<String, Object>) Json.parse(
                "{\"modules\": {\"Old Package\": {}, \"ping\": {}, \"Zoom\": {}, \"Gone\": {}}}");
        Set<String> saved = SavedModules.moduleNames(document);
        assertEquals(List.of("Old Package", "ping", "Zoom", "Gone"), List.copyOf(saved));
        // "ping" is dropped because it matches "Ping" ignoring case, and "Zoom" is dropped because
        // it is in the other set; "Old Package" and "Gone" remain.
        Iterable<String> missing = SavedModules.missingMenuNames(saved, Set.of("Zoom"), new LinkedHashSet<>(List.of("Ping")));
        assertEquals(List.of("Old Package", "Gone"), missing);
        // A null document gives an empty set.
        assertEquals(Set.of(), SavedModules.moduleNames(null));
    }
}
