/*
 * Builds a manager with one live module and one rejected name, publishes a manifest for it against
 * a three-entry catalog string, and reads runtime-modules.json back. It checks that catalog order
 * is kept, that each missing module gets a reason, and that live data wins over catalog data. It
 * then checks how menuModules presents entries that exist only in the catalog, and that finish
 * leaves final-modules.json in place of the runtime file.
 */
package neutron.core.module;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import neutron.core.mapping.ClientFlavor;
import neutron.core.module.config.Json;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The runtime manifest merges the catalog with live modules and explains the missing ones. */
class RuntimeManifestTest {
    @TempDir Path dir;

    @Test
    @SuppressWarnings("unchecked")
    void missingModulesCarryTheirReasonAndCatalogCategory() throws Exception {
        ModuleManager live = new ModuleManager(null);
        live.register(new Module(null, "Ping", "Shows your server latency.", Category.HUD) { });
        // reject records an explicit reason, which the manifest reports instead of the generic
        // one.
        live.reject("Zoom", "No zoom hook");
        RuntimeManifest manifest = new RuntimeManifest(dir, ClientFlavor.FORGE);
        // The catalog lists Ping under MISC while the live module is HUD, and gives Freelook's
        // category as the label "Player".
        manifest.publish(live, "[{\"name\": \"Zoom\", \"category\": \"RENDER\"},"
                + " {\"name\": \"Freelook\", \"category\": \"Player\"}, {\"name\": \"Ping\", \"category\": \"MISC\"}]");

        Map<String, Object> written = (Map<String, Object>) Json.parse(Files.readString(dir.resolve("runtime-modules.json")));
        assertEquals("FORGE", written.get("flavor"));
        List<Map<String, Object>> modules = (List<Map<String, Object>>) written.get("modules");
        // The module list follows catalog order, not registration order.
        assertEquals(List.of("Zoom", "Freelook", "Ping"), modules.stream().map(m -> m.get("name")).toList());
        assertEquals("No zoom hook", modules.get(0).get("reason"));
        // Freelook was neither registered nor rejected, so it gets the generic reason, which names
        // the flavor.
        assertEquals("Module did not register on Forge", modules.get(1).get("reason"));
        assertEquals("HUD", modules.get(2).get("category"), "the live definition wins");
        assertEquals(true, modules.get(2).get("available"));
        // A live module is reported as available even while it is not enabled.
        assertEquals(false, modules.get(2).get("enabled"));

        Map<String, Module> menu = live.menuModules(Collections.emptySet());
        // The catalog's "Player" is a label, and it resolves to Category.PLAYER through byName.
        assertEquals(Category.PLAYER, menu.get("Freelook").getCategory(), "labels are read as categories");
        // A catalog entry with no live module appears in the menu as an UnavailableModule.
        assertTrue(menu.get("Zoom") instanceof ModuleManager.UnavailableModule);

        manifest.finish();
        assertFalse(Files.exists(dir.resolve("runtime-modules.json")));
        assertTrue(Files.exists(dir.resolve("final-modules.json")));
    }
}
