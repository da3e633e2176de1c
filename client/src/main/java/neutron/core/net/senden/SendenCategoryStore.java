package neutron.core.net.senden;

import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.nio.file.Path;

import neutron.core.module.config.Json;

/** The channel categories an account has collapsed in each server's sidebar, kept in a local file. */
public final class SendenCategoryStore {
    private final Path file;

    SendenCategoryStore(Path file) { this.file = file; }

    /** The collapsed category ids of a server, as a new mutable set. */
    public synchronized Set<String> load(String server) throws IOException { return new HashSet<>(ids(read().get(server))); }

    /** Collapses or expands a category and returns the server's saved set. */
    public synchronized Set<String> set(String server, String category, boolean collapsed) throws IOException {
        Map<String, Object> all = read();
        Set<String> ids = new HashSet<>(ids(all.get(server)));
        if (collapsed) ids.add(category); else ids.remove(category);
        if (ids.isEmpty()) all.remove(server); else all.put(server, new ArrayList<>(ids));
        SendenSession.writePrivate(file, Json.toJson(all));
        return new HashSet<>(ids);
    }

    private Map<String, Object> read() throws IOException {
        Map<String, Object> all = new LinkedHashMap<>();
        if (!Files.exists(file)) return all;
        for (Map.Entry<?, ?> entry : SendenSession.object(SendenSession.parse(Files.readString(file))).entrySet())
            all.put(String.valueOf(entry.getKey()), entry.getValue());
        return all;
    }

    private static List<String> ids(Object value) {
        List<String> ids = new ArrayList<>();
        if (value instanceof List) for (Object id : (List<?>) value) if (id instanceof String) ids.add((String) id);
        return ids;
    }
}
