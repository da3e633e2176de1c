/*
 * Follows the same link lifecycle as the game-loop module, but takes its poses from a
 * G2mMumblePose port instead of computing them. tick probes the link file once a second and then
 * publishes. publish clears the block whenever there is no player name or no avatar, and uses the
 * avatar when the port has no camera.
 */
package neutron.core.portable.features.g2m;

import java.io.IOException;
import java.nio.file.NoSuchFileException;
import java.util.Locale;

import neutron.core.features.mumblelink.LinkedMem;
import neutron.core.features.mumblelink.MumbleSharedMemory;
import neutron.spi.GameAccess;
import neutron.spi.VersionAdapter;
import neutron.spi.port.G2mMumblePose;

/** Maintains Mumble's shared-memory transport and publishes the poses from the port. */
final class MumbleLink extends Feature<G2mMumblePose> {
    private MumbleSharedMemory memory;
    private long nextProbe;
    private String status;

    MumbleLink(VersionAdapter adapter) {
        super("Mumble Link", adapter, G2mMumblePose.class);
    }

    @Override public void enable() {
        if (!System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("linux")) {
            report("Positional audio requires Linux shared memory.");
            return;
        }
        try {
            memory = new MumbleSharedMemory(MumbleSharedMemory.linkPath());
            // Set to now so that the first tick probes immediately.
            nextProbe = System.nanoTime();
        } catch (IOException | ReflectiveOperationException | RuntimeException failure) {
            report(failure.toString());
        }
    }

    @Override public void tick() {
        if (memory == null) return;
        long now = System.nanoTime();
        // Comparing the difference keeps the once-a-second schedule right across nanoTime
        // wrap-around.
        if (now - nextProbe >= 0L) {
            nextProbe = now + 1_000_000_000L;
            try {
                memory.refresh();
                report("Attached.");
            } catch (NoSuchFileException missing) {
                report("Waiting for the Mumble Link plugin.");
            } catch (IOException | RuntimeException failure) {
                report(failure.toString());
            }
        }
        // Publishes on every tick while a mapping exists, not only on the ticks that probe.
        if (memory.link() != null) publish(memory.link());
    }

    void publish(LinkedMem link) {
        GameAccess game = adapter.game();
        // Outside a world the identity is null, which clears the block below.
        String identity = game.isInWorld() ? game.playerName() : null;
        if (identity == null) {
            link.stop();
            return;
        }
        G2mMumblePose.Pose avatar = port.avatar();
        if (avatar == null) { link.stop(); return; }
        G2mMumblePose.Pose camera = port.camera();
        String address = game.serverAddress();
        // Only a multiplayer session with an empty address asks the port for a remote address.
        if ((address == null || address.isEmpty()) && !game.isSingleplayer()) {
            address = port.remoteAddress();
        }
        link.publish(avatar, camera == null ? avatar : camera, identity,
                address == null ? "" : address);
    }

    /**
     * Prints only when the message changes from the last one.
     */
    private void report(String message) {
        if (!message.equals(status)) System.err.println("[Neutron] Mumble Link: " + message);
        status = message;
    }

    @Override public void disable() {
        if (memory != null) memory.close();
        memory = null;
        // Reset so that the next enable prints its first status again.
        status = null;
    }
}
