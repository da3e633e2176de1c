package neutron.core.net.senden;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

/** Saving a downloaded attachment or GIF to a file the user picked. */
public final class SendenDownload {
    private SendenDownload() {}

    /** A safe file name from a service-given name: no folders, control or reserved characters, at most 120 chars. */
    public static String suggestedName(String name) {
        String base = name == null ? "" : name.replace('\\', '/');
        base = base.substring(base.lastIndexOf('/') + 1);
        base = base.replaceAll("[\\p{Cntrl}<>:\"|?*]", "_").trim();
        while (base.startsWith(".")) base = base.substring(1);
        if (base.length() > 120) {
            int dot = base.lastIndexOf('.');
            String extension = dot > 0 && base.length() - dot <= 10 ? base.substring(dot) : "";
            base = base.substring(0, 120 - extension.length()) + extension;
        }
        return base.isEmpty() ? "download" : base;
    }

    /** Writes a new file; an existing one is never replaced (FileAlreadyExistsException). */
    public static void save(Path file, byte[] data) throws IOException {
        try (OutputStream out = Files.newOutputStream(file, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE)) {
            out.write(data);
        }
    }
}
