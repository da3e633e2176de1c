/*
 * Owns every registered module and decides which ones are visible: a module is visible while its
 * official package is installed. Only visible, enabled modules receive ticks, key presses and HUD
 * frames. Reconciling a new package set re-flags every module and rebuilds the visible list in
 * registration order. The manager also builds the ClickGUI menu by merging live modules with
 * placeholders for catalogued, rejected or saved-but-missing names, and gathers preference changes
 * from modules into one flag that callers read and clear.
 */
package neutron.core.module;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import neutron.core.game.GameAccess;
import neutron.core.module.config.ConfigDiagnostics;
import neutron.core.module.config.SavedModules;
import neutron.core.module.hud.PackageHud;
import neutron.core.ui.render.Renderer;

public final class ModuleManager {
    private final GameAccess game;
    /**
     * Every definition in registration order; visible is the subset whose package is installed,
     * kept in the same order.
     */
    private final List<Module> modules = new ArrayList<>();
    private final List<Module> visible = new ArrayList<>();
    /**
     * Read-only live views returned by getModules and definitions; they reflect later changes to
     * the backing lists.
     */
    private final List<Module> availableModules = Collections.unmodifiableList(visible);
    private final List<Module> definitions = Collections.unmodifiableList(modules);
    /**
     * Null until the first reconcile, and null means every module counts as installed.
     */
    private Set<String> installedPackages;
    private Runnable availabilityListener;
    private boolean preferencesChanged;
    private final Map<String, String> rejectionReasons = new HashMap<String, String>();
    private final Map<String, Category> catalogCategories = new LinkedHashMap<String, Category>();

    /** Records a catalogued module name and its category, defaulting to MISC. */
    void catalogModule(String name, Category category) {
        catalogCategories.put(name, category == null ? Category.MISC : category);
    }

    /**
     * Returns the ClickGUI menu set: visible modules, catalogued names,
     * session-only modules and missing saved names, in first-use order.
     */
    public Map<String, Module> menuModules(Set<String> savedNames) {
        Map<String, Module> menu = new LinkedHashMap<String, Module>();
        for (Module module : visible) menu.put(module.getName(), module);
        // computeIfAbsent only fills gaps, so a name already held by a live module keeps that
        // module. Once a package set is known, catalogued names outside it get no placeholder. For
        // example, a catalogued Ping rejected with "Missing game feature PING" becomes a
        // placeholder carrying that reason.
        catalogCategories.forEach((name, category) -> {
            if (installedPackages == null || installedPackages.contains(name)) {
                menu.computeIfAbsent(name,
                        key -> new UnavailableModule(key, category, rejectionReason(key)));
            }
        });
        for (Module module : unavailableSessionModules) {
            menu.computeIfAbsent(module.getName(), key ->
                    new UnavailableModule(key, module.getCategory(), rejectionReason(key)));
        }
        // Saved names that are still missing get a generic placeholder, but only when no
        // definition of that name exists, so a registered but hidden module is not labelled as not
        // installed.
        for (String name : SavedModules.missingMenuNames(
                savedNames, catalogCategories.keySet(), menu.keySet())) {
            if (definition(name) == null) {
                menu.put(name, new UnavailableModule(name, Category.MISC, "Module is not installed"));
            }
        }
        // Removed last, so this name never reaches the menu whichever pass added it.
        menu.remove("Menu Style");
        return menu;
    }

    /** A menu placeholder for a module that is not available in this session. */
    public static final class UnavailableModule extends Module {
        private UnavailableModule(String name, Category category, String reason) {
            // A null game means the placeholder never touches the game, and a null reason becomes
            // a generic description.
            super(null, name, reason == null ? "Module did not register" : reason, category);
        }

    }

    private final List<Module> unavailableSessionModules = new ArrayList<Module>();

    /** A rejected session-only module is catalogued but never user-toggleable. */
    public void rejectSessionModule(Module definition, String reason) {
        // The definition is kept only for its name and category; it is never added to modules, so
        // it is never ticked or toggled.
        unavailableSessionModules.add(definition);
        reject(definition.getName(), reason);
    }

    List<Module> unavailableSessionModules() {
        return Collections.unmodifiableList(unavailableSessionModules);
    }

    /** Records why an expected module is absent from the live menu. */
    public void reject(String name, String reason) {
        rejectionReasons.put(name, reason);
    }

    String rejectionReason(String name) {
        // An explicit rejection wins. Otherwise a known definition hidden by the package set gets
        // the package reason, and any other name yields null.
        String rejected = rejectionReasons.get(name);
        if (rejected != null) return rejected;
        Module definition = definition(name);
        return definition != null && !definition.isPackageInstalled()
                ? "Official package is not installed" : null;
    }

    public ModuleManager(GameAccess game) {
        this.game = game;
    }

    /** The platform root handed to modules. */
    public GameAccess game() {
        return game;
    }

    /** Registers a module. Modules start disabled unless declared otherwise. */
    public void register(Module module) {
        if (!module.isSessionOnly()) {
            // Session-only modules get no listener, so toggling them never marks preferences as
            // changed.
            module.setPreferenceListener(() -> preferencesChanged = true);
        }
        modules.add(module);
        // Runs after the add so the module is a definition. With no package set yet the flag stays
        // true, and nothing is resynchronized.
        module.setPackageInstalled(installed(module));
        if (module.isPackageInstalled()) visible.add(module);
    }

    /** Removes and deactivates a module. */
    public void unregister(Module module) {
        // Clearing the listener first keeps the forced disable from being recorded as a preference
        // change.
        module.setPreferenceListener(null);
        module.setEnabled(false);
        modules.remove(module);
        visible.remove(module);
    }

    /** Returns true once for any preference change made since the last call. */
    public boolean consumePreferenceChanges() {
        boolean changed = preferencesChanged;
        preferencesChanged = false;
        return changed;
    }

    public List<Module> getModules() {
        return availableModules;
    }

    /** Every registered definition, including currently unavailable modules. */
    public List<Module> definitions() { return definitions; }

    public void setAvailabilityListener(Runnable listener) {
        availabilityListener = listener;
    }

    /** True when reconciling to this package set would change package visibility. */
    public boolean officialPackagesChanged(Set<String> installed) {
        // Objects.equals treats null and null as equal, so an unrestricted manager reconciled with
        // null is left unchanged.
        return !Objects.equals(installedPackages, installed);
    }

    /** True if {@code module}'s official package is installed; a null package set means unrestricted. */
    private boolean installed(Module module) {
        // PackageHud and session-only modules always count as installed, whatever the package set.
        return installedPackages == null || module instanceof PackageHud
                || module.isSessionOnly() || installedPackages.contains(module.getName());
    }

    /** Applies the current official-package inventory to every module. */
    public void reconcileOfficialPackages(Set<String> installed) {
        if (!officialPackagesChanged(installed)) return;
        installedPackages = installed;
        for (Module module : modules) module.setPackageInstalled(this.installed(module));
        // Rebuilt from modules rather than patched, so visible keeps registration order.
        visible.clear();
        for (Module module : modules) if (module.isPackageInstalled()) visible.add(module);
        if (availabilityListener != null) availabilityListener.run();
    }

    /** Finds a visible module by name, ignoring case, or null. */
    public Module get(String name) {
        for (Module m : visible) {
            // Case-insensitive, and the first match wins, so two names differing only in case
            // resolve to the earlier module.
            if (m.getName().equalsIgnoreCase(name)) return m;
        }
        return null;
    }

    public Module definition(String name) {
        for (Module module : modules) {
            if (module.getName().equalsIgnoreCase(name)) return module;
        }
        return null;
    }

    /** All visible modules that belong to {@code category}. */
    public List<Module> getByCategory(Category category) {
        List<Module> out = new ArrayList<>();
        for (Module m : visible) {
            if (m.getCategory() == category) out.add(m);
        }
        return out;
    }

    /** Currently enabled modules in registration order. */
    public List<Module> enabledModules() {
        List<Module> out = new ArrayList<>();
        for (Module m : visible) if (m.isEnabled()) out.add(m);
        return out;
    }

    /** Called on each client tick. */
    public void onTick() {
        // Only visible modules tick, so an enabled module hidden by the package set is skipped; a
        // failure is recorded and the loop continues with the next module.
        for (Module m : visible) {
            if (m.isEnabled()) {
                try {
                    m.onTick();
                } catch (Throwable t) {
                    ConfigDiagnostics.recordError(m.getName() + " tick failed", t);
                    System.err.println("[Neutron] module " + m.getName() + " tick error: " + t);
                }
            }
        }
    }

    /** Called on key presses. */
    public void onKeyPressed(int keyCode) {
        dispatchKeyPressed(keyCode);
    }

    /**
     * Dispatches a key-press event. Key code zero is ignored, so unbound
     * modules are never toggled. Modules bound to the key are toggled; other
     * enabled modules receive the event.
     *
     * @return true when a bound module was toggled
     */
    public boolean dispatchKeyPressed(int keyCode) {
        // Zero is the unbound keybind value; without this guard every unbound module would toggle.
        if (keyCode == 0) return false;
        boolean toggled = false;
        for (Module m : visible) {
            // Every module bound to the key toggles, and a bound module does not also receive
            // onKeyPressed for that key. For example, with key 42 bound to A and with B enabled
            // but unbound, A toggles, B receives 42, and the result is true.
            if (m.getKeybind() == keyCode) {
                m.toggle();
                toggled = true;
            } else if (m.isEnabled()) {
                try {
                    m.onKeyPressed(keyCode);
                } catch (Throwable t) {
                    ConfigDiagnostics.recordError(m.getName() + " key handling failed", t);
                    System.err.println("[Neutron] " + m.getName() + " key handling failed: " + t);
                }
            }
        }
        return toggled;
    }

    /** Called each frame so enabled modules can draw. */
    public void onRenderHud(Renderer r, int width, int height, float partialTicks) {
        for (Module m : visible) {
            if (m.isEnabled()) {
                try {
                    m.onRenderHud(r, width, height, partialTicks);
                } catch (Throwable t) {
                    ConfigDiagnostics.recordError(m.getName() + " HUD rendering failed", t);
                    System.err.println("[Neutron] module " + m.getName() + " hud error: " + t);
                }
            }
        }
    }

    /** Disables all modules, e.g. on shutdown. */
    public void disableAll() {
        // Walks all definitions, hidden ones included, but only those whose request is on. Each
        // change runs the preference listener, so non-session modules mark preferences as changed.
        for (Module m : modules) if (m.isConfiguredEnabled()) m.setEnabled(false);
    }
}
