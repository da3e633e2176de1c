/*
 * Rewind keeps the packets of the current world in a rolling buffer while it is enabled, and the
 * save key writes the last moments (the Length setting) as a replay into the replays folder, where
 * the Replay Viewer lists it. Packets come from REWIND_INBOUND_PACKET on the network thread, just
 * before the game handles them, so a join arrives before the game has taken its connection on:
 * the connection of the last join is kept, never a replay playing in the Replay Viewer.
 */
package neutron.core.module.mods.rewind;

import java.io.IOException;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.lwjgl.input.Keyboard;

import neutron.core.game.GameAccess;
import neutron.core.game.RenderAccess;
import neutron.core.module.Category;
import neutron.core.module.Module;
import neutron.core.module.settings.KeybindSetting;
import neutron.core.module.settings.NumberSetting;
import neutron.core.replay.ReplayFile;
import neutron.core.replay.spi.GameBridge;

/** Saves the last moments of play as a replay. */
public class RewindModule extends Module {
    /** Clientbound PLAY id of the join packet that starts a world. */
    static final int JOIN_GAME = 0x01;
    /** Largest packet kept, the game's own limit for one packet. */
    static final int MAX_PACKET = 2 * 1024 * 1024;
    /** Memory the buffer may hold. */
    static final long BUFFER_BYTES = 64L * 1024 * 1024;

    private final RenderAccess.Rewind access;
    private final RewindBuffer buffer = new RewindBuffer(BUFFER_BYTES);
    public final NumberSetting length = register(new NumberSetting("Length", 10, 300, 10, 60));
    public final KeybindSetting saveKey = register(new KeybindSetting("Save Key", Keyboard.KEY_F7));
    /** The connection whose join the buffer holds. */
    private volatile Object joined;

    public RewindModule(GameAccess game, RenderAccess.Rewind access) {
        super(game, "Rewind", "Keeps the last moments of play to save as a replay", Category.MISC);
        this.access = access;
    }

    /** Keeps an inbound packet of the game's connection; called on the network thread. */
    public void recordPacket(Object manager, Object packet) {
        if (!isEnabled() || access == null || manager == null) return;
        // A replay being watched is not play to rewind.
        GameBridge replays = game == null ? null : game.replayBridge();
        if (replays != null && replays.isPlayback(manager)) return;
        Integer id = access.clientboundPacketId(packet);
        if (id == null || id != JOIN_GAME && manager != joined) return;
        byte[] data;
        try {
            data = access.packetBytes(packet, MAX_PACKET);
        } catch (ReflectiveOperationException | RuntimeException error) {
            // A packet that cannot be written back is left out; the game still handles it.
            return;
        }
        byte[] frame = ReplayFile.frame(id, data);
        long now = System.currentTimeMillis();
        if (id == JOIN_GAME) {
            joined = manager;
            buffer.join(now, frame);
        } else {
            buffer.add(now, frame);
        }
    }

    @Override
    public void onKeyPressed(int keyCode) {
        if (keyCode != 0 && keyCode == saveKey.get()) save();
    }

    @Override
    protected void onDisable() {
        buffer.clear();
    }

    /** Writes the clip on a worker thread, so the game does not stall on the file. */
    void save() {
        if (access == null) return;
        List<ReplayFile.Frame> clip = buffer.clip(System.currentTimeMillis(), (long) (length.getDouble() * 1000));
        if (clip.isEmpty()) {
            System.out.println("[Neutron] Rewind: nothing to save before joining a world");
            return;
        }
        RenderAccess.Vec position = access.position();
        double[] camera = position == null ? null : new double[]{position.x, position.y, position.z, 0, 0};
        Path file = access.dataDirectory().toPath().resolve("replays")
                .resolve("rewind-" + new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date()) + ReplayFile.EXTENSION);
        String server = game == null ? "" : game.serverAddress();
        boolean singleplayer = game != null && game.isSingleplayer();
        Thread writer = new Thread(() -> {
            try (ReplayFile.Writer out = new ReplayFile.Writer(file, server, singleplayer, System.currentTimeMillis())) {
                out.cameraStart(camera);
                for (ReplayFile.Frame frame : clip) out.write(frame.time, frame.data);
                System.out.println("[Neutron] Rewind saved " + file.getFileName());
            } catch (IOException error) {
                System.err.println("[Neutron] Rewind could not save " + file + ": " + error);
            }
        }, "Neutron Rewind writer");
        writer.setDaemon(true);
        writer.start();
    }
}
