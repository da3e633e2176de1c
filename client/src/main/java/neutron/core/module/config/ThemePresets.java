/*
 * Owns the menu style's part of the config once the config is loaded. The style (preset, base
 * preset and every style setting, blur and font family included) is kept in the gui section's
 * "style" object as before; in addition the user can give the style a theme name, and a named
 * style is also saved as themes/<name>.json beside the config, so every profile that names the
 * same theme shares it. On restore a named theme file wins over the inline copy. Configs written
 * before the style owned blur and font keep them: missing style values are taken from the Menu
 * Blur and Font module sections. The effects callback pushes the style's blur and font into those
 * modules after every change the style did not get from the user's own edits.
 */
package neutron.core.module.config;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import neutron.core.module.settings.Setting;
import neutron.core.module.settings.StringSetting;
import neutron.core.ui.theme.MenuStyle;

/** Named, shareable menu style presets stored beside the config. */
public final class ThemePresets {
    /** Shown first on the Interface page; empty means the style is not saved under a name. */
    public final StringSetting name = new StringSetting("Theme Name", "", 32, false, "Unnamed theme",
            ThemePresets::validName, String::trim);

    private final Path directory;
    private final MenuStyle style;
    private Runnable effects;
    /** Set while values are applied from a file, so the name listener does not load again. */
    private boolean applying;
    private byte[] lastWritten;
    private FileTime lastRead;

    public ThemePresets(Path configFile, MenuStyle style) {
        this.directory = configFile.toAbsolutePath().resolveSibling("themes");
        this.style = style;
        style.onPreset(this::runEffects);
        // Naming an existing theme loads it; a new name is saved on the next save.
        name.onChange(() -> {
            if (!applying && !name.get().isEmpty()) loadNamed(true);
        });
    }

    /** Applies the gui section's style (or its named theme file) to the style. */
    @SuppressWarnings("unchecked")
    public void restore(Map<String, Object> gui, Map<String, Object> modules) {
        Map<String, Object> inline = gui.get("style") instanceof Map
                ? (Map<String, Object>) gui.get("style") : new LinkedHashMap<>();
        Map<String, Object> values = DocumentWriter.copyMap(inline);
        migrateModuleValues(values, modules);
        applying = true;
        try {
            name.fromJson(gui.get("theme") instanceof String ? gui.get("theme") : "");
        } finally {
            applying = false;
        }
        if (name.get().isEmpty() || !loadNamed(false)) apply(values);
        runEffects();
    }

    /** Writes the style into the gui section, and into the named theme file when there is one. */
    public void remember(Map<String, Object> gui) {
        Map<String, Object> values = values();
        gui.put("style", values);
        gui.put("theme", name.get());
        if (name.get().isEmpty() || !editable()) return;
        Map<String, Object> file = new LinkedHashMap<>();
        file.put("name", name.get());
        file.put("style", values);
        byte[] bytes = DocumentWriter.serialize(file);
        if (Arrays.equals(bytes, lastWritten)) return;
        try {
            DocumentFiles.writeAtomically(themeFile(), bytes);
            lastWritten = bytes;
            lastRead = Files.getLastModifiedTime(themeFile());
        } catch (IOException failure) {
            ConfigDiagnostics.failure("save the theme to", themeFile(), failure);
        }
    }

    /** Picks up a named theme file changed elsewhere (another profile or client) since it was last read. */
    public void reload() {
        if (name.get().isEmpty()) return;
        try {
            Path file = themeFile();
            if (Files.exists(file) && !Files.getLastModifiedTime(file).equals(lastRead)) loadNamed(true);
        } catch (IOException failure) {
            ConfigDiagnostics.failure("read the theme", themeFile(), failure);
        }
    }

    /** Sets the callback that pushes the style's blur and font into their modules, and runs it once. */
    public void effects(Runnable callback) {
        effects = callback;
        runEffects();
    }

    /** False when the named theme's file exists but cannot be written, so its settings are shown locked. */
    public boolean editable() {
        Path file = themeFile();
        return name.get().isEmpty() || !Files.exists(file) || Files.isWritable(file);
    }

    @SuppressWarnings("unchecked")
    private boolean loadNamed(boolean notify) {
        Path file = themeFile();
        try {
            if (!Files.exists(file)) return false;
            Map<String, Object> document = ConfigDocument.loadPreferences(file);
            if (!(document.get("style") instanceof Map)) return false;
            lastRead = Files.getLastModifiedTime(file);
            lastWritten = Files.readAllBytes(file);
            apply((Map<String, Object>) document.get("style"));
            if (notify) runEffects();
            return true;
        } catch (IOException failure) {
            ConfigDiagnostics.failure("read the theme", file, failure);
            return false;
        }
    }

    private void apply(Map<String, Object> values) {
        style.restorePreset(values.get("preset"), values.get("base"));
        for (Setting<?> setting : styleSettings()) setting.fromJson(values.get(setting.getName()));
    }

    private Map<String, Object> values() {
        Map<String, Object> values = new LinkedHashMap<>();
        values.put("preset", style.preset());
        values.put("base", style.base());
        for (Setting<?> setting : styleSettings()) values.put(setting.getName(), setting.toJson());
        return values;
    }

    /** The style's settings, then blur, blur settings and font family where the list lacks them. */
    private List<Setting<?>> styleSettings() {
        List<Setting<?>> all = new ArrayList<>(style.settings);
        if (!all.contains(style.blurEnabled)) all.add(style.blurEnabled);
        for (Setting<?> blur : style.blurSettings) if (!all.contains(blur)) all.add(blur);
        if (!all.contains(style.family)) all.add(style.family);
        return all;
    }

    /** Fills blur and font values missing from an older style section from the module sections. */
    @SuppressWarnings("unchecked")
    private void migrateModuleValues(Map<String, Object> values, Map<String, Object> modules) {
        Map<String, Object> blur = section(modules, "Menu Blur");
        Map<String, Object> blurSettings = section(blur, "settings");
        if (!values.containsKey(style.blurEnabled.getName()) && blur.get("enabled") instanceof Boolean) {
            values.put(style.blurEnabled.getName(), blur.get("enabled"));
        }
        for (Setting<?> setting : style.blurSettings) {
            if (!values.containsKey(setting.getName()) && blurSettings.containsKey(setting.getName())) {
                values.put(setting.getName(), blurSettings.get(setting.getName()));
            }
        }
        Object family = section(section(modules, "Font"), "settings").get("Font Family");
        if (!values.containsKey(style.family.getName()) && family != null) values.put(style.family.getName(), family);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> section(Map<String, Object> parent, String key) {
        Object value = parent == null ? null : parent.get(key);
        return value instanceof Map ? (Map<String, Object>) value : new LinkedHashMap<>();
    }

    private void runEffects() {
        if (effects != null) effects.run();
    }

    private Path themeFile() {
        String slug = name.get().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-").replaceAll("^-+|-+$", "");
        return directory.resolve((slug.isEmpty() ? "theme" : slug) + ".json");
    }

    private static boolean validName(String text) {
        for (int i = 0; i < text.length(); i++) if (Character.isISOControl(text.charAt(i))) return false;
        return true;
    }
}
