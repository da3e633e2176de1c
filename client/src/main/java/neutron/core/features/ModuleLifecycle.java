/*
 * Keeps a module's requested state apart from its active state. The request is what the user or
 * the profile asked for; the module is active only while it is requested and allowed to run.
 * synchronize runs onEnable or onDisable exactly when the active state flips.
 */
package neutron.core.features;

/** Requested-versus-active state of one module, with its enable and disable callbacks. */
public final class ModuleLifecycle {
    private final Runnable onEnable;
    private final Runnable onDisable;
    private boolean requested;
    private boolean active;

    /**
     * Starts in the given states without running a callback, so a module built enabled by
     * default counts as active from the start.
     */
    public ModuleLifecycle(boolean requested, boolean active, Runnable onEnable, Runnable onDisable) {
        this.requested = requested;
        this.active = active;
        this.onEnable = onEnable;
        this.onDisable = onDisable;
    }

    /** What was last asked for, whether or not the module may run. */
    public boolean requested() {
        return requested;
    }

    /** True while the module is running: its enable callback ran and its disable callback has not. */
    public boolean active() {
        return active;
    }

    /**
     * Records the request and makes the module active exactly when it is requested and allowed.
     * When the active state flips, the matching callback runs first; if it throws, neither the
     * request nor the active state changes and the failure reaches the caller, so a later
     * request tries again.
     */
    public void synchronize(boolean requested, boolean allowed) {
        boolean target = requested && allowed;
        if (target != active) {
            Runnable callback = target ? onEnable : onDisable;
            if (callback != null) callback.run();
            active = target;
        }
        this.requested = requested;
    }
}
