/*
 * Holds one module's identity, ordered settings and keybind, and routes every enable request
 * through a ModuleLifecycle. Each request is passed to the lifecycle together with whether the
 * module may currently run. A module may run only while it is not suspended and its package is
 * installed; changing either re-applies the stored request, so the lifecycle can update the active
 * state. User changes report to a preference listener that the manager installs, while profile
 * restores go through applyEnabledPreference and report nothing.
 */
package neutron.core.module;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import neutron.core.features.ModuleLifecycle;
import neutron.core.game.GameAccess;
import neutron.core.module.settings.Setting;
import neutron.core.ui.render.Renderer;

/**
 * A togglable unit that contributes to the client. Subclasses override only the
 * listeners they need.
 */
public abstract class Module {

    /**
     * The game interface, available to every module. May be null.
     */
    protected final GameAccess game;

    /** The module's settings, in the order they should be shown in the ClickGUI. */
    private final List<Setting<?>> settings = new ArrayList<>();

    /** Key code of the keybind, or 0 if unbound. */
    private int keybind;

    /**
     * Built with defaultEnabled for both arguments and bound to onEnable and onDisable, which
     * dispatch to the subclass overrides.
     */
    private final ModuleLifecycle lifecycle;
    /**
     * Together with packageInstalled, this forms the allowed flag passed to every lifecycle
     * synchronize call.
     */
    private boolean suspended;

    /**
     * Null until the manager attaches one, and it stays null for session-only modules; every use
     * checks for null.
     */
    private Runnable preferenceListener;
    /**
     * Volatile, so another thread reads the latest reconcile. It defaults to true, so a module
     * registered without a package set stays runnable.
     */
    private volatile boolean packageInstalled = true;

    protected Module(GameAccess game, String name, String description, Category category) {
        this(game, name, description, category, false);
    }

    protected Module(GameAccess game, String name, String description, Category category, boolean defaultEnabled) {
        this.lifecycle = new ModuleLifecycle(defaultEnabled, defaultEnabled, this::onEnable, this::onDisable);
        this.game = game;
        this.name = name;
        this.description = description;
        this.category = category;
    }

    private final String name;
    private final String description;
    private final Category category;

    public String getName() { return name; }
    public String getDescription() { return description; }
    public Category getCategory() { return category; }

    /** All settings registered by this module, in display order. */
    public List<Setting<?>> getSettings() {
        return Collections.unmodifiableList(settings);
    }

    /** Finds a registered setting by its exact name, or null. */
    @SuppressWarnings("unchecked")
    public <T extends Setting<?>> T getSetting(String name) {
        for (Setting<?> s : settings) {
            if (s.getName().equals(name)) return (T) s;
        }
        return null;
    }

    /** Registers a setting for this module and returns it for convenient assignment. */
    protected final <T extends Setting<?>> T register(T setting) {
        settings.add(setting);
        // A setting registered before the manager attaches a listener gets it later from
        // setPreferenceListener, which walks the whole list.
        setting.setPreferenceListener(preferenceListener);
        return setting;
    }
    final void setPreferenceListener(Runnable listener) {
        preferenceListener = listener;
        for (Setting<?> setting : settings) setting.setPreferenceListener(listener);
    }

    public boolean isEnabled() { return lifecycle.active(); }

    public boolean isConfiguredEnabled() { return lifecycle.requested(); }

    /** A session-only module is not a saved profile preference. */
    public boolean isSessionOnly() { return false; }

    public final boolean isPackageInstalled() { return packageInstalled; }

    final void setPackageInstalled(boolean installed) {
        // Returning early on an unchanged value avoids re-running the lifecycle and calling
        // onPackageRemoved twice.
        if (packageInstalled == installed) return;
        packageInstalled = installed;
        // Re-applies the same request with the new allowed flag; onPackageRemoved runs only after
        // this resync.
        synchronize(lifecycle.requested());
        if (!installed) onPackageRemoved();
    }

    /** Called when the module's package is removed. */
    protected void onPackageRemoved() {}

    public final void setSuspended(boolean value) {
        if (suspended == value) return;
        suspended = value;
        synchronize(lifecycle.requested());
    }

    public int getKeybind() { return keybind; }

    /** Sets the keybind (0 = none) and reports a preference change. */
    public void setKeybind(int keybind) {
        // The listener fires only on a real change, and it runs before the field is written.
        if (this.keybind != keybind && preferenceListener != null) preferenceListener.run();
        this.keybind = keybind;
    }

    /** Flips the enabled state, the single path the keybind dispatcher uses. */
    public void toggle() {
        // Decide from the configured request, not active(): a suspended module
        // must toggle its preference instead of being disabled again.
        setEnabled(!lifecycle.requested());
    }

    /** Sets the enabled state. The user's request is retained while suspended. */
    public void setEnabled(boolean enabled) {
        boolean previous = lifecycle.requested();
        synchronize(enabled);
        // Because the request is compared before and after, a request the lifecycle did not keep,
        // or one that threw and was logged, reports no preference change.
        if (previous != lifecycle.requested() && preferenceListener != null) preferenceListener.run();
    }

    /**
     * Restores a profile's enabled setting, failing if the lifecycle does not
     * accept the requested state.
     */
    public final void applyEnabledPreference(boolean requested) {
        // Calls the lifecycle directly, so failures reach the caller. It never runs the preference
        // listener, because restoring a profile is not a user change.
        lifecycle.synchronize(requested, !suspended && packageInstalled);
        if (lifecycle.requested() != requested) {
            throw new IllegalStateException(name + " declined the profile setting");
        }
    }

    private void synchronize(boolean requested) {
        try {
            // Any Throwable, Errors included, stops here, so toggle and setEnabled never throw
            // from lifecycle callbacks.
            lifecycle.synchronize(requested, !suspended && packageInstalled);
        } catch (Throwable t) {
            // A lifecycle failure is logged instead of propagated to the caller.
            System.err.println("[Neutron] module " + name + " lifecycle error: " + t);
        }
    }

    /** Called once when the module is turned on. */
    protected void onEnable() {}

    /** Called once when the module is turned off. */
    protected void onDisable() {}

    /** Called each game tick while the module is enabled. */
    public void onTick() {}

    /** Called on key presses while the module is enabled, with the key code. */
    public void onKeyPressed(int keyCode) {}

    /** Called each frame while the module is enabled, to draw the HUD. */
    public void onRenderHud(Renderer r, int width, int height, float partialTicks) {}
}
