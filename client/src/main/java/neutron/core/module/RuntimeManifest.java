/*
 * Writes a JSON description of which modules the session knows, which ones registered, and why the
 * others are missing. publish merges the bundled catalog with live definitions, catalogues every
 * name in the manager, and keeps the merged entries. refreshAvailability then stamps each entry
 * with availability and a reason, and either hands the list to a SessionPublication or writes it
 * atomically into the session directory. After finish, refreshes do nothing.
 */
package neutron.core.module;

import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import neutron.core.adapter.session.SessionPublication;
import neutron.core.mapping.ClientFlavor;
import neutron.core.module.config.Json;

/**
 * Atomically describes the session's registered, available, and effective modules.
 */
public final class RuntimeManifest {
    private static final String FILE = "runtime-modules.json";
    private final Path directory;
    private final ClientFlavor flavor;
    private SessionPublication publication;
    /**
     * Null before publish and after finish; refreshAvailability returns early while it is null.
     */
    private Map<String, Map<String, Object>> defaults;

    public void publication(SessionPublication value) { publication = value; }

    /** Configs inside a session directory publish there; otherwise the directory is isolated by process. */
    public static RuntimeManifest forConfig(Path config, ClientFlavor flavor) {
        // A config in a directory named with the session- prefix publishes beside it. Otherwise
        // output goes under runtime/<pid>-<start time> there, so separate processes get separate
        // directories.
        Path parent = config.toAbsolutePath().getParent();
        if (parent.getFileName() != null
                && parent.getFileName().toString().startsWith("session-")) {
            return new RuntimeManifest(parent, flavor);
        }
        RuntimeMXBean runtime = ManagementFactory.getRuntimeMXBean();
        // The runtime name conventionally takes the form pid@host, so the part before the first @
        // is used as the process id.
        String pid = runtime.getName().split("@", 2)[0];
        Path directory = parent.resolve("runtime").resolve(pid + "-" + runtime.getStartTime());
        return new RuntimeManifest(directory, flavor);
    }

    RuntimeManifest(Path directory, ClientFlavor flavor) {
        this.directory = directory;
        this.flavor = flavor;
    }

    public void publish(ModuleManager live) throws IOException, Json.ParseException {
        try (InputStream resource = RuntimeManifest.class
                .getResourceAsStream("/neutron/catalog/modules.json")) {
            if (resource == null) throw new IOException("Missing bundled module catalog");
            // The \A delimiter matches only at the start of input, so next() returns the whole
            // resource as one string.
            try (Scanner scanner = new Scanner(resource, "UTF-8").useDelimiter("\\A")) {
                publish(live, scanner.next());
            }
        }
    }

    void publish(ModuleManager live, String catalog) throws IOException, Json.ParseException {
        Map<String, Map<String, Object>> entries = new LinkedHashMap<>();
        for (Object item : (List<?>) Json.parse(catalog)) {
            @SuppressWarnings("unchecked") Map<String, Object> entry = (Map<String, Object>) item;
            String name = (String) entry.get("name");
            entries.put(name, entry);
        }
        // A later put replaces an entry of the same name but keeps its original position, so
        // catalogued modules stay in catalog order and new names are appended.
        for (Module module : live.unavailableSessionModules()) {
            Map<String, Object> entry = ModuleDescriptor.describe(module);
            entries.put(module.getName(), entry);
        }
        for (Module module : live.definitions()) {
            Map<String, Object> entry = ModuleDescriptor.describe(module);
            // Only live definitions carry enabled, and it comes from the configured request, not
            // the active state.
            entry.put("enabled", module.isConfiguredEnabled());
            entries.put(module.getName(), entry);
        }
        entries.forEach((name, entry) ->
                live.catalogModule(name, Category.byName(entry.get("category"))));
        defaults = entries;
        refreshAvailability(live);
    }

    public void refreshAvailability(ModuleManager live) throws IOException {
        if (defaults == null) return;
        for (Map.Entry<String, Map<String, Object>> module : defaults.entrySet()) {
            String name = module.getKey();
            Map<String, Object> entry = module.getValue();
            // Available means visible through get. A hidden or absent module falls back to its
            // rejection reason, then to a generic one naming the flavor.
            boolean available = live.get(name) != null;
            String reason = available ? null : live.rejectionReason(name);
            if (!available && reason == null) {
                reason = "Module did not register on " + flavor;
            }
            // Entries are updated in place, so the stored maps hold the latest state for the next
            // refresh.
            entry.put("available", available);
            entry.put("reason", reason);
        }
        if (publication != null) {
            publication.requestPublish(new ArrayList<>(defaults.values()));
            return;
        }
        Map<String, Object> manifest = new LinkedHashMap<String, Object>();
        manifest.put("session", directory.getFileName().toString());
        manifest.put("flavor", flavor.name());
        manifest.put("modules", new ArrayList<Map<String, Object>>(defaults.values()));
        Files.createDirectories(directory);
        // Writing a temporary file in the same directory and moving it over the target means
        // readers see either the old manifest or the complete new one.
        Path tmp = Files.createTempFile(directory, ".modules-", ".json");
        try {
            Files.write(tmp, Json.toJson(manifest).getBytes(StandardCharsets.UTF_8));
            Files.move(tmp, directory.resolve(FILE), StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
        } finally {
            // After a successful move the temporary file is already gone; this only removes it
            // when writing or moving failed.
            Files.deleteIfExists(tmp);
        }
    }

    public void finish() throws IOException {
        if (publication != null) {
            publication.finish();
            defaults = null;
            return;
        }
        Path active = directory.resolve(FILE);
        if (Files.exists(active)) {
            // Renamed rather than deleted, so the last published state survives as
            // final-modules.json.
            Files.move(active, directory.resolve("final-modules.json"), StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
        }
        defaults = null;
    }
}
