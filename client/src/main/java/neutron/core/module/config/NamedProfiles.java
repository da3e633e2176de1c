/*
 * Named profiles beside the main config. The main config file always holds the active profile's
 * settings, with the profile's id under the "profile" key (absent means "default"). Every other
 * profile is a snapshot file profiles/<id>.json in the config's folder, and profiles/profiles.json
 * lists the ids and names in menu order. Switching saves the outgoing settings as that profile's
 * snapshot, restores the incoming snapshot into the live modules through the Runtime, and writes
 * the main file with the new id; saves requested meanwhile are held by the Runtime until it ends.
 */
package neutron.core.module.config;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Create, rename, switch and delete named config profiles. */
public final class NamedProfiles {
    /** Key of the active profile id in the main document. */
    public static final String ACTIVE_KEY = "profile";
    public static final String DEFAULT_ID = "default";
    public static final String DEFAULT_NAME = "Default";
    public static final int MAX_NAME_LENGTH = 32;
    private static final String INDEX = "profiles.json";

    /** The live side of a profile switch, implemented by Config. */
    public interface Runtime {
        /** The live document with current values written into it; changes to it are saved later. */
        Map<String, Object> current() throws IOException;

        /** Called with true before a switch and false after it, also when it fails. */
        void switching(boolean active);

        /** Writes pending saves, so the files are current before the profile files change. */
        void flush() throws IOException;

        /** Applies a profile's settings to the live modules and menu. */
        void restore(Map<String, Object> settings) throws IOException;
    }

    /** One listed profile. */
    public static final class Profile {
        public final String id;
        public final String name;
        public final boolean active;

        Profile(String id, String name, boolean active) {
            this.id = id;
            this.name = name;
            this.active = active;
        }
    }

    private final Path file;
    private final Path directory;
    private final Runtime runtime;

    public NamedProfiles(Path file, Runtime runtime) {
        this.file = file.toAbsolutePath().normalize();
        this.directory = this.file.resolveSibling("profiles");
        this.runtime = runtime;
    }

    /**
     * The id the document names as active: null for a null document (nothing loaded), "default"
     * when the key is missing or not a usable id.
     */
    public static String activeId(Map<String, Object> document) {
        if (document == null) return null;
        Object id = document.get(ACTIVE_KEY);
        return id instanceof String && validId((String) id) ? (String) id : DEFAULT_ID;
    }

    /** The active profile's id. */
    public synchronized String activeId() throws IOException {
        return activeId(runtime.current());
    }

    /** The profiles in menu order; the active one is always listed. */
    public synchronized List<Profile> list() throws IOException {
        String active = activeId();
        List<Profile> out = new ArrayList<>();
        for (Map.Entry<String, String> entry : index(active).entrySet()) {
            out.add(new Profile(entry.getKey(), entry.getValue(), entry.getKey().equals(active)));
        }
        return Collections.unmodifiableList(out);
    }

    /** Saves the current settings as a new profile with this name; the active profile does not change. */
    public synchronized Profile create(String name) throws IOException {
        String active = activeId();
        Map<String, String> index = index(active);
        String clean = checkName(name, index, null);
        String id = newId(clean, index);
        writeSnapshot(id, snapshot(runtime.current()));
        index.put(id, clean);
        writeIndex(index);
        return new Profile(id, clean, false);
    }

    public synchronized void rename(String id, String name) throws IOException {
        Map<String, String> index = index(activeId());
        if (!index.containsKey(id)) throw new IllegalArgumentException("No profile " + id);
        index.put(id, checkName(name, index, id));
        writeIndex(index);
    }

    /** Removes a profile and its snapshot. The active profile cannot be deleted. */
    public synchronized void delete(String id) throws IOException {
        String active = activeId();
        if (id.equals(active)) throw new IllegalStateException("The active profile cannot be deleted");
        Map<String, String> index = index(active);
        if (index.remove(id) == null) throw new IllegalArgumentException("No profile " + id);
        writeIndex(index);
        Files.deleteIfExists(snapshotFile(id));
    }

    /**
     * Makes the profile active. The outgoing settings are saved as their profile's snapshot before
     * anything changes; if restoring the incoming profile fails, the outgoing settings are
     * restored again and the failure is thrown. Switching to the active profile does nothing.
     */
    public synchronized void switchTo(String id) throws IOException {
        runtime.switching(true);
        try {
            runtime.flush();
            Map<String, Object> live = runtime.current();
            String from = activeId(live);
            Map<String, String> index = index(from);
            if (!index.containsKey(id)) throw new IllegalArgumentException("No profile " + id);
            if (id.equals(from)) return;
            Map<String, Object> outgoing = snapshot(live);
            Map<String, Object> incoming = readSnapshot(id);
            writeSnapshot(from, outgoing);
            writeIndex(index);
            try {
                runtime.restore(DocumentWriter.copyMap(incoming));
            } catch (IOException | RuntimeException failure) {
                try {
                    runtime.restore(DocumentWriter.copyMap(outgoing));
                } catch (IOException | RuntimeException rollback) {
                    failure.addSuppressed(rollback);
                }
                throw failure;
            }
            Map<String, Object> document = runtime.current();
            document.put(ACTIVE_KEY, id);
            DocumentFiles.writeAtomically(file, DocumentWriter.serialize(document));
        } finally {
            runtime.switching(false);
        }
    }

    /** The document without the active-profile key. */
    private static Map<String, Object> snapshot(Map<String, Object> document) {
        Map<String, Object> copy = DocumentWriter.copyMap(document);
        copy.remove(ACTIVE_KEY);
        return copy;
    }

    /** A missing snapshot reads as empty, so the profile starts from the defaults. */
    private Map<String, Object> readSnapshot(String id) throws IOException {
        Map<String, Object> document = ConfigDocument.loadPreferences(snapshotFile(id));
        document.remove(ACTIVE_KEY);
        return document;
    }

    private void writeSnapshot(String id, Map<String, Object> document) throws IOException {
        DocumentFiles.writeAtomically(snapshotFile(id), DocumentWriter.serialize(document));
    }

    private Path snapshotFile(String id) {
        return directory.resolve(id + ".json");
    }

    /** Id to name in menu order, with the active profile added when the index lacks it. */
    private Map<String, String> index(String active) throws IOException {
        Map<String, String> index = new LinkedHashMap<>();
        Object rows = ConfigDocument.loadPreferences(directory.resolve(INDEX)).get("profiles");
        if (rows instanceof List) {
            for (Object row : (List<?>) rows) {
                if (!(row instanceof Map)) continue;
                Object id = ((Map<?, ?>) row).get("id");
                Object name = ((Map<?, ?>) row).get("name");
                if (id instanceof String && validId((String) id) && name instanceof String) {
                    index.put((String) id, (String) name);
                }
            }
        }
        if (active != null && !index.containsKey(active)) {
            Map<String, String> withActive = new LinkedHashMap<>();
            withActive.put(active, DEFAULT_ID.equals(active) ? DEFAULT_NAME : active);
            withActive.putAll(index);
            index = withActive;
        }
        return index;
    }

    private void writeIndex(Map<String, String> index) throws IOException {
        List<Object> rows = new ArrayList<>();
        for (Map.Entry<String, String> entry : index.entrySet()) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("id", entry.getKey());
            row.put("name", entry.getValue());
            rows.add(row);
        }
        Map<String, Object> document = new LinkedHashMap<>();
        document.put("profiles", rows);
        DocumentFiles.writeAtomically(directory.resolve(INDEX), DocumentWriter.serialize(document));
    }

    /**
     * Trims the name and refuses empty names, names over MAX_NAME_LENGTH, control characters and
     * a name another profile already has (ignoring case).
     */
    private static String checkName(String name, Map<String, String> index, String self) {
        String clean = name == null ? "" : name.trim();
        if (clean.isEmpty()) throw new IllegalArgumentException("Enter a profile name");
        if (clean.length() > MAX_NAME_LENGTH) {
            throw new IllegalArgumentException("Profile names are at most " + MAX_NAME_LENGTH + " characters");
        }
        for (int i = 0; i < clean.length(); i++) {
            if (Character.isISOControl(clean.charAt(i))) throw new IllegalArgumentException("Profile names are one line");
        }
        for (Map.Entry<String, String> entry : index.entrySet()) {
            if (!entry.getKey().equals(self) && entry.getValue().equalsIgnoreCase(clean)) {
                throw new IllegalArgumentException("A profile named " + entry.getValue() + " exists");
            }
        }
        return clean;
    }

    /** A file-safe id from the name ("PvP Setup" gives "pvp-setup"), numbered when taken. */
    private String newId(String name, Map<String, String> index) {
        String base = name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-").replaceAll("^-+|-+$", "");
        if (base.length() > 24) base = base.substring(0, 24).replaceAll("-+$", "");
        if (base.isEmpty()) base = "profile";
        String id = base;
        for (int n = 2; index.containsKey(id) || Files.exists(snapshotFile(id)); n++) id = base + "-" + n;
        return id;
    }

    private static boolean validId(String id) {
        return id.matches("[a-z0-9][a-z0-9-]{0,39}");
    }
}
