/*
 * Replay Mod records the session's packets into a replay file while it is enabled. Server packets
 * arrive as raw frames at the game's decoder (REPLAY_FRAME); singleplayer packets never pass a
 * decoder, so REPLAY_LOCAL_PACKET hands the packet objects over and ReplayLocal writes them back
 * into frames. A recording starts with the next world join and ends when the connection goes away
 * or the module is turned off. The replay world the viewer plays is never recorded.
 */
package neutron.core.module.mods.replaymod;

import java.io.IOException;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.function.Consumer;

import neutron.core.game.GameAccess;
import neutron.core.game.RenderAccess;
import neutron.core.module.Category;
import neutron.core.module.Module;
import neutron.core.replay.ReplayFile;
import neutron.core.replay.spi.GameBridge;

/** Records the session's packets to a replay file. */
public class ReplayMod extends Module {
    /** The game's own limit for one packet. */
    static final int MAX_PACKET = 2 * 1024 * 1024;

    private final RenderAccess.Replay access;
    private final RenderAccess.ReplayLocal local;
    private final Consumer<String> log;
    private final GameBridge bridge;
    private final Recorder recorder;
    /** Whether the tick has seen the recorded connection live; only then does its loss end the recording. */
    private boolean connected;
    private boolean waitingLogged;

    public ReplayMod(GameAccess game, RenderAccess.Replay access, RenderAccess.ReplayLocal local,
                     Consumer<String> log) {
        this(game, access, local, log, null);
    }

    public ReplayMod(GameAccess game, RenderAccess.Replay access, RenderAccess.ReplayLocal local,
                     Consumer<String> log, GameBridge bridge) {
        super(game, "Replay Mod", "Records your sessions as replays", Category.MISC);
        this.access = access;
        this.local = local;
        this.log = log == null ? message -> {} : log;
        this.bridge = bridge;
        this.recorder = new Recorder(this::open);
    }

    /** A decoded server frame (REPLAY_FRAME): the handler context and its buffer, unread. */
    public void frame(Object context, Object buffer) {
        if (access == null || !isEnabled()) return;
        int size = access.frameSize(buffer);
        if (size <= 0) return;
        recorder.frame(access.contextChannel(context), access.copyFrame(buffer, size), false, System.currentTimeMillis());
    }

    /** A packet handed over a singleplayer connection (REPLAY_LOCAL_PACKET). */
    public void localPacket(Object manager, Object packet) {
        if (access == null || local == null || !isEnabled()) return;
        if (bridge != null && bridge.isPlayback(manager)) return;
        byte[] frame;
        try {
            frame = local.encode(packet, MAX_PACKET);
        } catch (ReflectiveOperationException | RuntimeException error) {
            return;
        }
        // Null: not a clientbound play packet (the login, for instance).
        if (frame != null) recorder.frame(manager, frame, true, System.currentTimeMillis());
    }

    @Override
    protected void onEnable() {
        connected = false;
        waitingLogged = false;
    }

    @Override
    protected void onDisable() {
        finish();
    }

    @Override
    protected void onPackageRemoved() {
        finish();
    }

    @Override
    public void onTick() {
        if (access == null) return;
        IOException failure = recorder.takeFailure();
        if (failure != null) log.accept("Replay Mod recording failed: " + failure);
        Object connection = access.connection();
        if (!recorder.recording()) {
            connected = false;
            if (connection != null && !waitingLogged && (bridge == null || !bridge.isPlayback(connection))) {
                waitingLogged = true;
                log.accept("Replay Mod records from the next world join");
            }
            return;
        }
        Object recorded = recorder.channel();
        boolean same = connection != null
                && (connection == recorded || access.channel(connection) == recorded);
        if (same) {
            connected = true;
            Object player = access.player();
            if (player != null) {
                RenderAccess.Vec position = access.position(player);
                recorder.cameraStart(new double[]{position.x, position.y, position.z,
                        access.yaw(player), access.pitch(player)});
            }
        } else if (connected || connection != null) {
            // The recorded connection closed, or the game now talks over another one.
            finish();
        }
    }

    private void finish() {
        connected = false;
        ReplayFile.Writer closed = recorder.stop();
        if (closed != null) log.accept("Replay saved: " + closed.file().getFileName());
    }

    private ReplayFile.Writer open(long now) throws IOException {
        Path folder = access.dataDirectory().toPath().resolve("replays");
        String name = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date(now));
        String server = game == null ? null : game.serverAddress();
        boolean singleplayer = game != null && game.isSingleplayer();
        return new ReplayFile.Writer(folder.resolve(name + ReplayFile.EXTENSION), server, singleplayer, now);
    }
}
