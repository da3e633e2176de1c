/*
 * Runs the emote wheel and emote playback for the local player. A wheel-key press captures an
 * EmoteOrigin and opens the click GUI as the wheel. choose() then starts an EmotePlayback only if
 * a fresh capture still matches that origin. While a wheel or playback is active, origin is
 * non-null, and key presses, update() and screen changes cancel it on movement, a changed origin,
 * a screen change or expiry. Every path ends in cancel() or stop(), which clear origin and
 * playback, refresh terrain and publish the change through EmoteEvents.
 */
package neutron.core.module.mods.emotes;

import neutron.core.game.GameAccess;
import neutron.core.module.Category;
import neutron.core.module.Module;
import neutron.core.module.settings.KeybindSetting;
import neutron.core.portable.emotes.Emote;
import neutron.core.portable.emotes.EmotePlayback;

public final class EmotesModule extends Module {
    private final KeybindSetting wheelKey = register(new KeybindSetting("Wheel Key", 21));
    /**
     * Reflective operations behind capture, movement checks, terrain refresh and posing; their
     * checked exceptions are rethrown as IllegalStateException.
     */
    private final Context access;
    private EmoteOrigin origin;
    private EmotePlayback playback;
    private boolean wheel;
    /**
     * Timestamp of the latest update() or playback start, handed to pose() so posing uses the same
     * time as the expiry check.
     */
    private long frameNanos;

    public EmotesModule(GameAccess game, EmoteAccess access) {
        // The cast throws ClassCastException at construction if the given access object does not
        // implement Context.
        this(game, (Context) access);
    }

    EmotesModule(GameAccess game, Context access) {
        super(game, "Emotes", "Choose a player animation from the emote wheel", Category.RENDER);
        this.access = access;
    }

    public void onKeyPressed(int keyCode) {
        try {
            // Any movement key ends both an open wheel and a running emote, because origin is set
            // in both states.
            if (origin != null && access.movementKey(keyCode)) {
                cancel();
                return;
            }
            if (keyCode != 0 && keyCode == wheelKey.get() && !game.isScreenOpen()) {
                EmoteOrigin start = access.capture(false);
                // A null capture means no emote can start, so the key press does nothing.
                if (start == null) return;
                stop();
                origin = start;
                wheel = true;
                game.openClickGui();
                // If the GUI refused to open, the wheel flag is dropped at once so update() does
                // not treat the wheel as shown.
                if (!game.isClickGuiOpen()) wheelClosed();
            }
        } catch (ReflectiveOperationException error) { throw new IllegalStateException(error); }
    }

    public boolean wheelOpen() { return wheel; }
    public void choose(Emote emote) {
        if (!wheel || !game.isClickGuiOpen()) return;
        // The origin is saved because wheelClosed() below clears the field.
        EmoteOrigin selected = origin;
        game.closeScreen();
        wheelClosed();
        if (emote == null || game.isScreenOpen()) return;
        EmoteOrigin start = capture(false);
        // The player must not have changed since the wheel opened; otherwise the choice is dropped
        // silently.
        if (!selected.matches(start)) return;
        origin = start;
        frameNanos = System.nanoTime();
        playback = new EmotePlayback(emote, frameNanos);
        access.refreshTerrain();
        EmoteEvents.changed(playback);
    }

    public void wheelClosed() {
        if (!wheel) return;
        wheel = false;
        origin = null;
    }

    public void update(boolean displayActive, boolean incompatibleCamera) {
        frameNanos = System.nanoTime();
        if (origin == null) return;
        // With the wheel shown, only the click GUI closing cancels it; during playback, any open
        // screen cancels. An origin mismatch or an expired playback cancels both states.
        if (!displayActive || incompatibleCamera || (wheel ? !game.isClickGuiOpen() : game.isScreenOpen())
                || !origin.matches(capture(wheel)) || playback != null && !playback.active(frameNanos)) cancel();
    }
    private EmoteOrigin capture(boolean choosing) {
        try { return access.capture(choosing); } catch (ReflectiveOperationException error) { throw new IllegalStateException(error); }
    }

    @Override public void onTick() { update(true, false); }
    public void screenChanged() {
        // Opening any screen ends playback, but only a missing click GUI closes the wheel.
        if (playback != null && game.isScreenOpen()) stop();
        if (wheel && !game.isClickGuiOpen()) wheelClosed();
    }
    public boolean playing() { return playback != null; }
    /**
     * playback may be null here; frameNanos is the time of the latest update().
     */
    public void pose(Object model, Object actor) throws ReflectiveOperationException { access.pose(model, actor, playback, frameNanos); }

    private void stop() {
        origin = null;
        // Terrain refresh and the change event only fire when something was actually playing.
        if (playback == null) return;
        playback = null;
        access.refreshTerrain();
        EmoteEvents.changed(null);
    }
    private void cancel() {
        // The screen is closed only while it is still the wheel, so another open screen is not
        // closed.
        if (wheel && game.isClickGuiOpen()) game.closeScreen();
        wheelClosed();
        stop();
    }
    @Override protected void onDisable() { cancel(); }

    interface Context {
        EmoteOrigin capture(boolean choosing) throws ReflectiveOperationException;
        boolean movementKey(int keyCode) throws IllegalAccessException;
        void refreshTerrain();
        void pose(Object model, Object actor, EmotePlayback playback, long frameNanos) throws ReflectiveOperationException;
    }
}
