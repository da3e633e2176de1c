/*
 * The JSON entry that describes one module in the runtime manifest, in the same shape as the
 * entries of the bundled catalog (neutron/catalog/modules.json): name, category constant and
 * description. RuntimeManifest adds enabled, available and reason to it.
 */
package neutron.core.module;

import java.util.LinkedHashMap;
import java.util.Map;

/** Builds a module's manifest entry. */
final class ModuleDescriptor {
    private ModuleDescriptor() {}

    /** A new, mutable entry; a module without a category is described as MISC. */
    static Map<String, Object> describe(Module module) {
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("name", module.getName());
        Category category = module.getCategory();
        entry.put("category", (category == null ? Category.MISC : category).name());
        entry.put("description", module.getDescription() == null ? "" : module.getDescription());
        return entry;
    }
}
