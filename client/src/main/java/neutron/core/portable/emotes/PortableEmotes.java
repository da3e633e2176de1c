/*
 * Portable emote controller with the same wheel-then-play cycle, driven by key events, a tick and
 * a sampler callback registered on the LocalEmotes port. Playback, origin and wheel live in
 * volatile fields, and every change goes through synchronized methods. key() captures an Origin
 * and opens a CLICK_GUI screen. choose() recaptures and starts an EmotePlayback, registers a
 * sampler closure and reports it to presence. cancel() is the single teardown: it unregisters the
 * sampler, closes the wheel and publishes null to presence.
 */
package neutron.core.portable.emotes;

import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.LongSupplier;

import neutron.core.portable.module.PortableModule;
import neutron.core.portable.module.PortableModuleDescriptor;
import neutron.spi.ScreenFactory;
import neutron.spi.ScreenKind;
import neutron.spi.port.LocalEmotes;

public final class PortableEmotes implements PortableModule {
    public static final PortableModuleDescriptor DESCRIPTOR = PortableModuleDescriptor.forModule(
            "Emotes",
            LocalEmotes.class);
    private static final ScreenKind KIND = ScreenKind.CLICK_GUI;
    private final LocalEmotes port;
    private final ScreenFactory screens;
    private final BooleanSupplier screenOpen;
    private final BooleanSupplier cameraOwned;
    private final LongSupplier clock;
    private final Consumer<EmotePlayback> presence;
    private volatile EmoteWheelScreen wheel;
    private volatile LocalEmotes.Origin origin;
    private volatile EmotePlayback playback;
    private int wheelKey = 21;

    public PortableEmotes(LocalEmotes port, ScreenFactory screens, BooleanSupplier screenOpen,
                          BooleanSupplier cameraOwned, LongSupplier clock) {
        this(port, screens, screenOpen, cameraOwned, clock, playback -> {});
    }

    public PortableEmotes(LocalEmotes port, ScreenFactory screens, BooleanSupplier screenOpen,
                          BooleanSupplier cameraOwned, LongSupplier clock,
                          Consumer<EmotePlayback> presence) {
        this.presence = presence;
        this.port = port;
        this.screens = screens;
        this.screenOpen = screenOpen;
        this.cameraOwned = cameraOwned;
        this.clock = clock;
    }

    @Override public PortableModuleDescriptor descriptor() { return DESCRIPTOR; }
    @Override public void configure(Map<String, Object> values) {
        // A missing or non-numeric value falls back to key code 21.
        Object key = values.get("Wheel Key"); wheelKey = key instanceof Number n ? n.intValue() : 21; }

    public EmoteWheelScreen wheel() { return wheel; }

    public synchronized void key(int binding, boolean pressed, boolean repeat) {
        if (!pressed || repeat || binding == 0) return;
        // A movement key only cancels while origin is set; otherwise the check below still runs.
        if (origin != null && port.movement(binding)) cancel();
        else if (binding == wheelKey && !screenOpen.getAsBoolean() && !cameraOwned.getAsBoolean()) {
            LocalEmotes.Origin start = port.capture(); if (start == null) return;
            // Any earlier wheel or playback is cancelled before the new origin is stored, so the
            // old sampler is unregistered first.
            cancel(); origin = start; wheel = new EmoteWheelScreen(this::choose); screens.open(KIND);
            if (!screens.isCurrent(KIND)) closed();
        }
    }

    private synchronized void choose(EmoteSlot slot) {
        // cancel() always closes the wheel first, even when the choice is then rejected.
        LocalEmotes.Origin selected = origin; cancel();
        if (slot == null || selected == null || screenOpen.getAsBoolean() || cameraOwned.getAsBoolean()) return;
        LocalEmotes.Origin start = port.capture();
        if (!selected.matches(start)) return;
        origin = start;
        EmotePlayback play = new EmotePlayback(Emote.byId(slot.id), clock.getAsLong());
        playback = play;
        // The closure captures this exact start and play, so a stale sampler returns null once
        // they are replaced.
        port.sampler(() -> sample(start, play));
        presence.accept(play);
    }

    public synchronized void closed() {
        if (wheel == null) return;
        // Only the wheel state is cleared here; a running playback is left to cancel().
        wheel.release(); wheel = null; origin = null;
    }

    private boolean validOrigin(LocalEmotes.Origin start) {
        return start != null && !cameraOwned.getAsBoolean() && start.matches(port.capture());
    }

    private LocalEmotes.Pose sample(LocalEmotes.Origin start, EmotePlayback play) {
        // This check runs without the lock and returns early once this playback has been
        // superseded.
        if (playback != play || origin != start) return null;
        long now = clock.getAsLong();
        if (!validOrigin(start) || screenOpen.getAsBoolean() || !play.active(now)) {
            // The lock is taken and identity rechecked so a newer playback started in the meantime
            // is not cancelled.
            synchronized(this){ if(playback==play) cancel(); }
            return null;
        }
        // Elapsed time is measured from the playback's start; for example, start 1000 and now 1500
        // sample the emote at 500.
        return playback == play ? play.emote.sample(now - play.startNanos) : null;
    }

    public synchronized void tick() {
        if (origin == null) return;
        EmotePlayback play = playback;
        // An open wheel is only cancelled when it stops being the current screen. Without a wheel,
        // any open screen, a missing playback or an expired one cancels.
        if (!validOrigin(origin) || (wheel != null ? !screens.isCurrent(KIND) :
                screenOpen.getAsBoolean() || play == null || !play.active(clock.getAsLong()))) cancel();
    }

    @Override public void enable() { port.remoteEnabled(true); }
    @Override public void disable() { port.remoteEnabled(false); cancel(); }

    private synchronized void cancel() {
        // The sampler is removed first so the port no longer samples during teardown.
        port.sampler(null);
        if (wheel != null) { screens.closeIfCurrent(KIND); closed(); }
        origin = null;
        if (playback != null) { playback = null; presence.accept(null); }
    }
}
