/*
 * Brackets one Boot session: beginSession runs before Core.start and endSession after Core.stop
 * has finished. Per-attach input state belongs here, in the boot loader, so that it outlives the
 * core loader of a single session (a native library, for one, binds to only one class loader).
 * Raw Input (RenderModules' RawInputModule) reads LWJGL's own mouse deltas through
 * RenderAccess.RawMouse in the game's loader and keeps nothing across sessions, so there is no
 * state to open or release yet.
 */
package neutron.boot;

public final class RawInput {
    private RawInput() {}

    /**
     * Must not throw: Boot calls it after publishing the session and before its rollback guard.
     */
    public static void beginSession() {
    }

    public static void endSession() {
    }
}
