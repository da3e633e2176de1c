/*
 * Where the client keeps its files. The preferences folder is the one the boot loader uses for
 * its log and module packages: %APPDATA%\NeutronMC on Windows (or ~/AppData/Roaming/NeutronMC
 * without APPDATA), ~/.config/neutron elsewhere. The main config file sits in it.
 */
package neutron.core.module.config;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;

/** Locations of the preferences folder and the default config file. */
public final class ConfigPaths {
    /** Name of the main config file inside its folder. */
    public static final String CONFIG_FILE = "config.json";

    private ConfigPaths() {}

    /**
     * The preferences folder, read from the environment on every call. Windows is recognised by
     * its backslash separator, as in Boot.
     */
    public static Path defaultRoot() {
        if (File.separatorChar == '\\') {
            String appData = System.getenv("APPDATA");
            return appData != null && !appData.isEmpty()
                    ? Paths.get(appData, "NeutronMC")
                    : Paths.get(System.getProperty("user.home"), "AppData", "Roaming", "NeutronMC");
        }
        return Paths.get(System.getProperty("user.home"), ".config", "neutron");
    }

    /**
     * Creates the folder (the preferences folder when root is null) and returns the config file
     * in it. The file itself is not created; a missing file loads as an empty document.
     */
    public static Path prepareDefault(Path root) throws IOException {
        Path folder = root == null ? defaultRoot() : root;
        DocumentFiles.ensureDirectory(folder);
        return folder.resolve(CONFIG_FILE);
    }
}
