/*
 * Reads and repairs preferences documents. A document is the parsed JSON object of a config or
 * profile file: a missing or blank file reads as an empty document, while a file that is not a
 * JSON object is an error, and its bytes are first set aside in a backup beside it so a later save
 * cannot lose them. Backups are named by a hash of their content, so the same broken file is kept
 * once however often it is read.
 */
package neutron.core.module.config;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;

/** Loading, backup and merging of preferences documents. */
public final class ConfigDocument {
    /** The last loaded document with every runtime value filled in; null before the first load. */
    private static volatile Map<String, Object> runtimeDefaults;

    private ConfigDocument() {}

    /**
     * Parses the file into a mutable, ordered map. Missing or blank files give an empty map. A
     * file that is not a JSON object is backed up, reported and refused with an IOException.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> loadPreferences(Path file) throws IOException {
        byte[] bytes = DocumentFiles.read(file);
        if (bytes == null) return new LinkedHashMap<>();
        String text = new String(bytes, StandardCharsets.UTF_8);
        if (text.replace("\uFEFF", "").trim().isEmpty()) return new LinkedHashMap<>();
        Object parsed;
        try {
            parsed = Json.parse(text);
        } catch (Json.ParseException bad) {
            throw refuse(file, bytes, new IOException("Malformed preferences: " + bad.getMessage(), bad));
        }
        if (!(parsed instanceof Map)) {
            throw refuse(file, bytes, new IOException("Preferences are not a JSON object"));
        }
        return (Map<String, Object>) parsed;
    }

    private static IOException refuse(Path file, byte[] bytes, IOException failure) {
        try {
            Path backup = preserveOriginal(file, bytes);
            failure.addSuppressed(new IOException("The file was kept as " + backup));
        } catch (IOException backupFailure) {
            failure.addSuppressed(backupFailure);
        }
        ConfigDiagnostics.failure("read", file, failure);
        return failure;
    }

    /** Keeps a copy of the document as this session filled it in (see runtimeDefaults). */
    public static void rememberRuntimeDefaults(Map<String, Object> document) {
        runtimeDefaults = DocumentWriter.copyMap(document);
    }

    /** A copy of the last remembered document, or an empty map before any load. */
    public static Map<String, Object> runtimeDefaults() {
        Map<String, Object> remembered = runtimeDefaults;
        return remembered == null ? new LinkedHashMap<>() : DocumentWriter.copyMap(remembered);
    }

    /** A writer for the document's file that knows the file's current bytes, so an unchanged document is not rewritten. */
    public static DocumentWriter writer(Path file, Map<String, Object> document) throws IOException {
        return new DocumentWriter(file, DocumentFiles.read(file), DocumentWriter.DEBOUNCE_MILLIS);
    }

    /**
     * Writes the bytes to "name.xxxxxxxx.bak" beside the file (x = start of the SHA-256 of the
     * bytes) unless that backup already exists, and returns its path.
     */
    public static Path preserveOriginal(Path file, byte[] bytes) throws IOException {
        Path backup = file.resolveSibling(file.getFileName() + "." + hash(bytes) + ".bak");
        if (!Files.exists(backup)) DocumentFiles.writeAtomically(backup, bytes);
        return backup;
    }

    /**
     * Adds every key of defaults that target lacks, recursing where both hold an object, so a
     * profile missing one module's setting gains only that setting. Existing values, even of
     * another type, are kept.
     */
    @SuppressWarnings("unchecked")
    public static void fillMissing(Map<String, Object> target, Map<String, Object> defaults) {
        for (Map.Entry<String, Object> entry : defaults.entrySet()) {
            Object present = target.get(entry.getKey());
            if (!target.containsKey(entry.getKey())) {
                target.put(entry.getKey(), entry.getValue());
            } else if (present instanceof Map && entry.getValue() instanceof Map) {
                fillMissing((Map<String, Object>) present, (Map<String, Object>) entry.getValue());
            }
        }
    }

    private static String hash(byte[] bytes) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(bytes);
            StringBuilder hex = new StringBuilder();
            for (int i = 0; i < 4; i++) hex.append(String.format("%02x", digest[i]));
            return hex.toString();
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException(impossible);
        }
    }
}
