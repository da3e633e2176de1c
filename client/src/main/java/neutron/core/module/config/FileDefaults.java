/*
 * Editable text files that ship with default content. The first load writes the defaults into
 * the file so the user finds a commented sample to edit; later loads read the user's lines.
 */
package neutron.core.module.config;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/** Line files that are created from defaults when missing. */
public final class FileDefaults {
    private FileDefaults() {}

    /**
     * The file's lines (UTF-8, a leading byte-order mark dropped). A missing file is created
     * with the default lines, which are returned; if it cannot be created the defaults are still
     * returned and the failure is logged, so a read-only folder does not empty the list.
     */
    public static List<String> loadLines(Path file, List<String> defaults) throws IOException {
        if (Files.exists(file)) {
            List<String> lines = new ArrayList<>(Files.readAllLines(file, StandardCharsets.UTF_8));
            if (!lines.isEmpty() && lines.get(0).startsWith("\uFEFF")) lines.set(0, lines.get(0).substring(1));
            return lines;
        }
        try {
            DocumentFiles.writeAtomically(file, (String.join("\n", defaults) + "\n").getBytes(StandardCharsets.UTF_8));
        } catch (IOException failure) {
            ConfigDiagnostics.failure("create", file, failure);
        }
        return new ArrayList<>(defaults);
    }
}
