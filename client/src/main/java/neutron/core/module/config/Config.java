/*
 * Keeps one preferences document per profile file in step with the live modules and menu state.
 * load reads the file and applies its modules and gui sections. It then writes runtime values back
 * into the same map, so missing entries are filled, and builds a DocumentWriter around it. Saves
 * go through queue, which refreshes that map with updateDocument before asking the writer to
 * persist it; some save paths flush at once and others only queue. While NamedProfiles switches
 * profiles through the Runtime returned by profiles, saves are only recorded and are replayed when
 * switching ends.
 */
package neutron.core.module.config;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import neutron.core.features.senden.SendenWindow;
import neutron.core.features.senden.ShareQuality;
import neutron.core.module.Module;
import neutron.core.module.ModuleManager;
import neutron.core.module.hud.HudOverlayModule;
import neutron.core.module.settings.KeybindSetting;
import neutron.core.module.settings.Setting;
import neutron.core.portable.menu.ModuleFilters;
import neutron.core.portable.menu.PreviewRotation;
import neutron.core.portable.ui.InterfaceScale;
import neutron.core.ui.hud.PingText;
import neutron.core.ui.theme.MenuStyle;

/**
 * An instance is bound to one file for life. If load fails, loadFailed stays set and every save
 * path then skips writing.
 */
public final class Config {
    /**
     * Mutable menu state that apply fills from the document's gui section and updateDocument
     * writes back to it; the final component objects load and save their own keys.
     */
    public static final class GuiState {
        /** Default menu toggle key; 0 = no key bound. */
        public static final int DEFAULT_MENU_KEY = 54;

        public final SendenWindow sendenWindow = new SendenWindow();
        public final MenuStyle style = new MenuStyle();
        /**
         * Created by load for each file; while non-null it owns the style section, and apply and
         * updateDocument skip their inline style handling.
         */
        public ThemePresets presets;
        public final ModuleFilters filters = new ModuleFilters();
        public final InterfaceScale interfaceScale = new InterfaceScale();
        // -1 = unset.
        public float x = -1, y = -1, width = -1, height = -1;
        /**
         * Passed through PreviewRotation.normalize both when it is read and when it is written.
         */
        public float wardrobeYaw;
        /**
         * Null means none chosen; it is written as an empty string, so a saved null comes back as
         * an empty string.
         */
        public String category = null;
        // Last-open scroll offsets, restored so the menu reopens where it was left.
        public float listScroll = 0f, paneScroll = 0f;
        public String search = "";
        /** Key that toggles the menu; 0 = unbound. */
        public int menuKey = DEFAULT_MENU_KEY;
        /** Key that toggles the HUD editor; 0 = no hotkey. */
        public int hudEditorKey = 0;

        /** True when {@code keyCode} is the bound menu key (never for the unbound sentinel). */
        public boolean isMenuKey(int keyCode) {
            return keyCode != 0 && keyCode == menuKey;
        }
    }

    /**
     * Stored absolute and normalized; every read, write, backup and log message uses this one
     * path.
     */
    private final Path file;
    /**
     * Value first read for each binding slot, keyed by the Module, the KeybindSetting, or the
     * strings menuKey and hudEditorKey; writeBinding passes it to StoredBinding.persist along with
     * the current value.
     */
    private final Map<Object, Integer> initialBindings = new LinkedHashMap<>();
    // Keys written by a module's legacy layout, dropped from its settings on save.
    private final Map<Module, Set<String>> legacyPositionKeys = new LinkedHashMap<>();
    /**
     * The map last loaded, or created for saving; null until then and again once load starts, and
     * mutated in place by every updateDocument call.
     */
    private Map<String, Object> document;
    /**
     * Snapshot of runtime values taken by load before the file is applied; profile restores copy
     * it to fill keys that a profile lacks.
     */
    private final Map<String, Object> defaults = new LinkedHashMap<>();
    /**
     * Set at the start of load and cleared only when load completes; while true, requestSave and
     * saveNowResult write nothing and finish does not throw.
     */
    private boolean loadFailed;
    /**
     * Set by the Runtime's switching callback; while true, saves are deferred instead of written.
     */
    private boolean switchingProfile;
    /**
     * Records that a plain save was requested during a switch; it is replayed through requestSave
     * when the switch ends.
     */
    private boolean deferredSave;
    /**
     * Single future shared by every manual save requested during one switch, completed with a real
     * save once switching ends.
     */
    private CompletableFuture<SaveResult> deferredManualSave;
    /**
     * Boolean view of deferredManualSave, cached so repeated calls within one switch get the same
     * future; cleared together with it.
     */
    private CompletableFuture<Boolean> deferredManualBoolean;
    private DocumentWriter writer;

    public Config() {
        this(defaultProfileFile());
    }

    private static Path defaultProfileFile() {
        try {
            return ConfigPaths.prepareDefault(null);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public Config(Path file) {
        this.file = file.toAbsolutePath().normalize();
    }

    /**
     * Delegates to NamedProfiles with the current document, which is null before a successful
     * load.
     */
    public String currentProfileId() { return NamedProfiles.activeId(document); }

    public Path file() { return file; }

    public void load(ModuleManager modules, GuiState gui) {
        // A pending write is flushed first so the reload does not drop it; if that flush fails,
        // load returns with document, writer and bindings untouched.
        if (writer != null) {
            try {
                writer.flush();
            } catch (IOException pending) {
                ConfigDiagnostics.failure("finish the previous save before reloading", file, pending);
                return;
            }
        }
        // Failure is assumed until the end: an early return below leaves loadFailed true and
        // document null, which keeps later saves from overwriting the unreadable file.
        loadFailed = true;
        document = null;
        writer = null;
        initialBindings.clear();
        legacyPositionKeys.clear();

        Map<String, Object> loaded;
        try {
            loaded = ConfigDocument.loadPreferences(file);
        } catch (IOException bad) {
            // Reported like later failures, then load returns; a malformed file was already set
            // aside by loadPreferences, and one that can't be read can't be copied either.
            ConfigDiagnostics.failure("restore settings from", file, bad);
            return;
        }
        try {
            // defaults is built from runtime values before anything from the file is applied, so
            // it holds the modules' own values rather than this profile's.
            defaults.clear();
            updateDocument(defaults, modules, gui);
            if (gui != null) {
                // Presets are restored before apply, so gui.presets is non-null there and the
                // inline style branch in apply is skipped.
                gui.presets = new ThemePresets(file, gui.style);
                gui.presets.restore(section(loaded, "gui"), section(loaded, "modules"));
            }
            apply(loaded, modules, gui);
            // Writing back into the loaded map fills keys the file lacked and stores clamped
            // values, before the writer is built around that map.
            updateDocument(loaded, modules, gui);
            ConfigDocument.rememberRuntimeDefaults(loaded);
            document = loaded;
            writer = ConfigDocument.writer(file, loaded);
            loadFailed = false;
        } catch (IOException | RuntimeException | LinkageError failure) {
            try {
                // On any failure the file's bytes are set aside; a failed backup is attached to
                // the original failure rather than replacing it.
                ConfigDocument.preserveOriginal(file, Files.readAllBytes(file));
            } catch (IOException backupFailure) {
                failure.addSuppressed(backupFailure);
            }
            ConfigDiagnostics.failure("restore settings from", file, failure);
        }
    }

    @SuppressWarnings("unchecked")
    private void apply(Map<String, Object> obj, ModuleManager modules, GuiState gui) {
        Object mods = obj.get("modules");
        if (mods instanceof Map<?, ?>) {
            Map<String, Object> modMap = (Map<String, Object>) mods;
            for (Module m : modules.definitions()) {
                // Session-only modules are neither restored here nor saved by updateDocument.
                if (m.isSessionOnly()) continue;
                restoreModule(m, modMap);
            }
        }
        Object g = obj.get("gui");
        if (g instanceof Map<?, ?> && gui != null) {
            Map<String, Object> gObj = (Map<String, Object>) g;
            gui.sendenWindow.load(gObj);
            gui.filters.load(gObj);
            gui.interfaceScale.load(gObj);
            gui.style.reopenModuleSettings.fromJson(gObj.get("reopenModuleSettings"));
            // When presets exist, the style comes from ThemePresets.restore instead.
            if (gui.presets == null && gObj.get("style") instanceof Map<?, ?>) {
                Map<?, ?> style = (Map<?, ?>) gObj.get("style");
                gui.style.restorePreset(style.get("preset"), style.get("base"));
                for (Setting<?> setting : gui.style.settings) setting.fromJson(style.get(setting.getName()));
            }
            // guiOffset turns non-finite or huge values into -1, meaning unset: a stored 5e6 or
            // NaN becomes -1, while -300 is kept.
            if (gObj.get("x") instanceof Number) gui.x = guiOffset(((Number) gObj.get("x")).floatValue(), -1f);
            if (gObj.get("y") instanceof Number) gui.y = guiOffset(((Number) gObj.get("y")).floatValue(), -1f);
            if (gObj.get("width") instanceof Number) gui.width = guiOffset(((Number) gObj.get("width")).floatValue(), -1f);
            if (gObj.get("height") instanceof Number) gui.height = guiOffset(((Number) gObj.get("height")).floatValue(), -1f);
            if (gObj.get("wardrobeYaw") instanceof Number) {
                gui.wardrobeYaw = neutron.core.portable.menu.PreviewRotation.normalize(
                    ((Number) gObj.get("wardrobeYaw")).floatValue());
            }
            if (gObj.get("category") instanceof String) gui.category = (String) gObj.get("category");
            // Scroll offsets fall back to 0 rather than -1, so a bad value reopens the list at the
            // top.
            if (gObj.get("listScroll") instanceof Number) gui.listScroll = guiOffset(((Number) gObj.get("listScroll")).floatValue(), 0f);
            if (gObj.get("paneScroll") instanceof Number) gui.paneScroll = guiOffset(((Number) gObj.get("paneScroll")).floatValue(), 0f);
            // readBinding also records the value read as the initial value of the menuKey slot.
            gui.menuKey = readBinding("menuKey", gObj, "menuKey", gui.menuKey);
            gui.hudEditorKey = readBinding("hudEditorKey", gObj, "hudEditorKey", gui.hudEditorKey);
            if (gObj.get("search") instanceof String) gui.search = (String) gObj.get("search");
        }
    }

    public Set<String> savedModuleNames() { return SavedModules.moduleNames(document); }

    /**
     * Does nothing before a successful load, since document is still null.
     */
    public void restoreModule(Module module) {
        if (document != null)
            restoreModule(module, section(document, "modules"));
    }

    /**
     * Drops binding and legacy-layout tracking for the module and its settings, so later writes
     * treat their current values as the initial ones.
     */
    public void forgetModule(Module module) {
        initialBindings.remove(module);
        legacyPositionKeys.remove(module);
        for (Setting<?> setting : module.getSettings()) initialBindings.remove(setting);
    }

    @SuppressWarnings("unchecked")
    private void restoreModule(Module m, Map<String, Object> modMap) {
        Object mo = modMap.get(m.getName());
        if (!(mo instanceof Map)) return;
        Map<String, Object> moObj = (Map<String, Object>) mo;
        restoreModuleValues(m, moObj, false);
    }

    @SuppressWarnings("unchecked")
    private void restoreModuleValues(Module m, Map<String, Object> moObj, boolean switching) {
        if (m == null || moObj == null) return;
        Object enabled = moObj.get("enabled");
        Object settings = moObj.get("settings");
        // The keybind is read only when the key is present, so a missing key leaves both the
        // binding and its tracked initial value as they were.
        if (moObj.containsKey("keybind")) {
            m.setKeybind(readBinding(m, moObj, "keybind", m.getKeybind()));
        }
        if (settings instanceof Map) {
            Map<String, Object> sMap = (Map<String, Object>) settings;
            // These migrations rewrite the settings map in place before any setting reads from it.
            if ("Senden".equals(m.getName())) ShareQuality.migrate(sMap);
            if ("Ping".equals(m.getName())) PingText.migrate(sMap);
            for (Setting<?> s : m.getSettings())
                if (sMap.containsKey(s.getName())) {
                    if (s instanceof KeybindSetting) {
                        KeybindSetting key = (KeybindSetting) s;
                        int value = readBinding(key, sMap, key.getName(), key.get());
                        // The setter is called only when the value changed.
                        if (value != key.get()) key.set(value);
                    } else {
                        s.fromJson(sMap.get(s.getName()));
                    }
                }
            if (m instanceof neutron.core.module.hud.HudOverlayModule) {
                neutron.core.module.hud.HudOverlayModule hud = (neutron.core.module.hud.HudOverlayModule) m;
                // Legacy layout keys are read, and then the pending layout is written into a
                // scratch map only to learn which key names it uses; updateDocument strips those
                // names from settings before the module writes its layout again.
                hud.loadLegacyLayout(sMap);
                Map<String, Object> pending = new LinkedHashMap<>();
                hud.savePendingLayout(pending);
                legacyPositionKeys.put(m, pending.keySet());
            }
        }
        // Non-Boolean values are ignored; during a profile switch applyEnabledPreference is called
        // instead of setEnabled.
        if (enabled instanceof Boolean) {
            if (switching) m.applyEnabledPreference((Boolean) enabled);
            else m.setEnabled((Boolean) enabled);
        }
    }

    public NamedProfiles profiles(ModuleManager modules, GuiState gui) {
        return new NamedProfiles(file, new NamedProfiles.Runtime() {
            @Override
            public Map<String, Object> current() throws IOException {
                // Refuses to hand out a document after a failed load, so a profile is never
                // captured from empty or stale data.
                if (loadFailed || document == null)
                    throw new IOException("Current preferences could not be loaded");
                updateDocument(document, modules, gui);
                return document;
            }

            @Override
            public void switching(boolean active) {
                // When switching ends, a pending manual save takes precedence and also covers any
                // pending plain save, so at most one save runs.
                switchingProfile = active;
                if (active) return;
                if (deferredManualSave != null) {
                    CompletableFuture<SaveResult> result = deferredManualSave;
                    // The fields are cleared before the save runs, so it behaves as a normal save
                    // and any new request made afterwards starts fresh.
                    deferredManualSave = null;
                    deferredManualBoolean = null;
                    deferredSave = false;
                    result.complete(saveNowResult(modules, gui));
                } else if (deferredSave) {
                    deferredSave = false;
                    requestSave(modules, gui);
                }
            }

            @Override
            public void flush() throws IOException {
                if (writer == null) throw new IOException("Current preferences could not be loaded");
                writer.flushBeforeProfileChange();
            }

            @Override
            @SuppressWarnings("unchecked")
            public void restore(Map<String, Object> settings) throws IOException {
                // Keys the profile lacks are filled from a copy of the load-time defaults, so
                // defaults itself is never changed by a profile.
                ConfigDocument.fillMissing(settings, DocumentWriter.copyMap(defaults));
                if (gui != null && gui.presets != null)
                    gui.presets.restore(section(settings, "gui"), section(settings, "modules"));
                // Tracking is reset so that bindings read from the new profile become the initial
                // values.
                initialBindings.clear();
                legacyPositionKeys.clear();
                Map<String, Object> rows = section(settings, "modules");
                for (Module module : modules.definitions()) {
                    if (!module.isSessionOnly())
                        restoreModuleValues(module, section(rows, module.getName()), true);
                }
                // Only the gui section is passed to apply, because the modules were already
                // restored above with switching set.
                if (gui != null) apply(Collections.singletonMap("gui", settings.get("gui")),
                    modules, gui);
            }
        });
    }

    private static float guiOffset(float value, float fallback) {
        return Float.isFinite(value) && Math.abs(value) <= 1_000_000f ? value : fallback;
    }

    /**
     * Reads the value through StoredBinding and records it as the slot's initial value;
     * writeBinding must use the same slot key for the pair to match.
     */
    private int readBinding(Object slot, Map<String, Object> section, String key, int fallback) {
        StoredBinding binding = new StoredBinding(section, key, fallback);
        initialBindings.put(slot, binding.value());
        return binding.value();
    }

    private void writeBinding(Object slot, Map<String, Object> section, String key, int value) {
        // A slot that was never read uses its current value as the initial one.
        int initial = initialBindings.getOrDefault(slot, value);
        section.put(key, new StoredBinding(section, key, initial).persist(value));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> section(Map<String, Object> parent, String key) {
        Object old = parent.get(key);
        return old instanceof Map ? (Map<String, Object>) old : new LinkedHashMap<>();
    }

    public void save(ModuleManager modules, GuiState gui) { saveNow(modules, gui); }

    public boolean saveManually(ModuleManager modules, GuiState gui) {
        // getNow(false) reports false while a profile switch defers the save, because the future
        // is still pending.
        return requestManualSave(modules, gui).getNow(false);
    }

    public CompletableFuture<Boolean> requestManualSave(ModuleManager modules, GuiState gui) {
        // During one switch, every caller shares a single Boolean future.
        if (switchingProfile && deferredManualBoolean != null) return deferredManualBoolean;
        CompletableFuture<Boolean> result = requestManualSaveResult(modules, gui)
            .thenApply(value -> value.saved);
        if (switchingProfile) deferredManualBoolean = result;
        return result;
    }

    public CompletableFuture<SaveResult> requestManualSaveResult(
        ModuleManager modules, GuiState gui
    ) {
        // Outside a switch the save runs right away and the future is already complete.
        if (!switchingProfile) return CompletableFuture.completedFuture(saveNowResult(modules, gui));
        if (deferredManualSave == null) deferredManualSave = new CompletableFuture<>();
        return deferredManualSave;
    }

    public boolean saveNow(ModuleManager modules, GuiState gui) {
        return saveNowResult(modules, gui).saved;
    }

    private SaveResult saveNowResult(ModuleManager modules, GuiState gui) {
        // During a switch the save is only recorded, and SUCCESS is reported before anything is
        // written.
        if (switchingProfile) {
            deferredSave = true;
            return SaveResult.SUCCESS;
        }
        if (loadFailed) {
            ConfigDiagnostics.log("Skipped save to " + file + " after the failed load");
            return SaveResult.UNAVAILABLE;
        }
        try {
            // Queues with force set, then flushes the writer so the file is written before this
            // returns.
            queue(modules, gui, true);
            writer.flush();
            ConfigDiagnostics.log("Flushed settings to " + file);
            return SaveResult.SUCCESS;
        } catch (IOException | RuntimeException | LinkageError failure) {
            ConfigDiagnostics.failure("save", file, failure);
            return SaveResult.failure(failure);
        }
    }

    public void finish(ModuleManager modules, GuiState gui) {
        // After a failed load nothing is saved and finish returns normally; otherwise a failed
        // save throws, so the caller can retry.
        if (!loadFailed && !saveNow(modules, gui))
            throw new IllegalStateException("Preferences could not be flushed. Retry detach.");
    }

    /**
     * Queues without forcing or flushing; failures are only reported, never thrown.
     */
    public void requestSave(ModuleManager modules, GuiState gui) {
        if (loadFailed) return;
        if (switchingProfile) { deferredSave = true; return; }
        try {
            queue(modules, gui, false);
        } catch (IOException | RuntimeException | LinkageError failure) {
            ConfigDiagnostics.failure("queue settings for", file, failure);
        }
    }

    private void queue(ModuleManager modules, GuiState gui, boolean force) throws IOException {
        // With no loaded document, a new one is started only when the file yields an empty map, so
        // existing content is never replaced by a document that was not read from it.
        if (document == null) {
            Map<String, Object> loaded = ConfigDocument.loadPreferences(file);
            if (!loaded.isEmpty())
                throw new IOException("Existing preferences must be loaded before saving");
            document = loaded;
            writer = ConfigDocument.writer(file, document);
        }
        updateDocument(document, modules, gui);
        writer.request(document, force);
    }

    @SuppressWarnings("unchecked")
    private void updateDocument(Map<String, Object> root, ModuleManager modules, GuiState gui) {

        Map<String, Object> mods = section(root, "modules");
        for (Module m : modules.definitions()) {
            if (m.isSessionOnly()) continue;
            Map<String, Object> mo = section(mods, m.getName());
            // Stores isConfiguredEnabled for the module.
            mo.put("enabled", m.isConfiguredEnabled());
            writeBinding(m, mo, "keybind", m.getKeybind());
            Map<String, Object> settings = section(mo, "settings");
            Set<String> oldPosition = legacyPositionKeys.get(m);
            // Legacy layout keys are removed before the settings are written, so only the layout
            // that savePendingLayout writes below remains.
            if (oldPosition != null) settings.keySet().removeAll(oldPosition);
            for (Setting<?> s : m.getSettings())
                if (s instanceof neutron.core.module.settings.KeybindSetting) {
                    writeBinding(s, settings, s.getName(),
                        ((neutron.core.module.settings.KeybindSetting) s).get());
                } else {
                    settings.put(s.getName(), s.toJson());
                }
            if (m instanceof neutron.core.module.hud.HudOverlayModule) {
                ((neutron.core.module.hud.HudOverlayModule) m).savePendingLayout(settings);
            }
            mo.put("settings", settings);
            mods.put(m.getName(), mo);
        }
        root.put("modules", mods);

        if (gui != null) {
            Map<String, Object> g = section(root, "gui");
            gui.sendenWindow.save(g);
            gui.filters.save(g);
            gui.interfaceScale.save(g);
            if (gui.presets != null) gui.presets.remember(g);
            else {
                Map<String, Object> style = section(g, "style");
                style.put("preset", gui.style.preset());
                style.put("base", gui.style.base());
                for (Setting<?> setting : gui.style.settings) style.put(setting.getName(), setting.toJson());
                g.put("style", style);
            }
            g.put("reopenModuleSettings", gui.style.reopenModuleSettings.get());
            // Floats are stored as doubles after the same clamping that apply uses on load.
            g.put("x", (double) guiOffset(gui.x, -1f));
            g.put("y", (double) guiOffset(gui.y, -1f));
            g.put("width", (double) guiOffset(gui.width, -1f));
            g.put("height", (double) guiOffset(gui.height, -1f));
            g.put("wardrobeYaw",
                (double) neutron.core.portable.menu.PreviewRotation.normalize(gui.wardrobeYaw));
            // Null values are written as empty strings, so the stored entries are always strings.
            g.put("category", gui.category == null ? "" : gui.category);
            g.put("listScroll", (double) guiOffset(gui.listScroll, 0f));
            g.put("paneScroll", (double) guiOffset(gui.paneScroll, 0f));
            g.put("search", gui.search == null ? "" : gui.search);
            writeBinding("menuKey", g, "menuKey", gui.menuKey);
            writeBinding("hudEditorKey", g, "hudEditorKey", gui.hudEditorKey);
            root.put("gui", g);
        }
    }

}
