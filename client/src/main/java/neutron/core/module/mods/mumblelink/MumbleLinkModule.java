/*
 * Drives the shared-memory link from the game loop on Linux. onEnable resolves the link path and
 * creates the holder. onTick probes the file at most once a second and then publishes the player's
 * eye pose plus a camera pose. captureCamera, called during rendering, samples that camera from
 * the GL modelview matrix once per tick. Camera samples are tied to the world and viewer they were
 * taken with and are dropped when either changes, and status lines reach stderr only when they
 * differ from the last one.
 */
package neutron.core.module.mods.mumblelink;

import java.io.IOException;
import java.nio.FloatBuffer;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Locale;
import java.util.Objects;

import neutron.core.features.mumblelink.LinkedMem;
import neutron.core.features.mumblelink.MumbleSharedMemory;
import neutron.core.game.GameAccess;
import neutron.core.game.RenderAccess;
import neutron.core.module.Category;
import neutron.core.module.Module;
import neutron.spi.port.G2mMumblePose;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;

/** Publishes the player's position to Mumble's Linux shared-memory link. */
public final class MumbleLinkModule extends Module {
    private static final long PROBE_INTERVAL_NANOS = 1_000_000_000L;

    private final RenderAccess.MumbleLink access;
    private MumbleSharedMemory sharedMemory;
    private long nextProbe;
    private boolean flatpak;
    private Path linkPath;
    private String lastStatus;
    /**
     * Sixteen floats, allocated on the first capture and released on disable.
     */
    private FloatBuffer modelview;
    private Object sampledWorld;
    private Object sampledViewer;
    private G2mMumblePose.Pose sampledCamera;
    /**
     * Reset at the start of every tick, so captureCamera takes at most one sample per tick.
     */
    private boolean sampledSinceTick;

    public MumbleLinkModule(GameAccess game, RenderAccess.MumbleLink access) {
        super(game, "Mumble Link", "Shares your position with Mumble for positional audio.", Category.MISC);
        this.access = access;
    }

    @Override protected void onEnable() {
        if (!System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("linux")) {
            report("Unsupported platform. Mumble Link is available on Linux only.");
            return;
        }
        try {
            flatpak = Files.exists(Paths.get("/.flatpak-info"))
                    || System.getenv("FLATPAK_ID") != null;
            linkPath = MumbleSharedMemory.linkPath();
            sharedMemory = new MumbleSharedMemory(linkPath);
            // Set to now so that the first tick probes at once.
            nextProbe = System.nanoTime();
        } catch (IOException | ReflectiveOperationException | RuntimeException error) {
            report("Could not initialize Linux shared memory. " + error);
        }
    }

    @Override public void onTick() {
        sampledSinceTick = false;
        if (sharedMemory == null) return;
        long now = System.nanoTime();
        // Comparing the difference instead of the raw values keeps the schedule right across
        // nanoTime wrap-around.
        if (now - nextProbe >= 0L) {
            nextProbe = now + PROBE_INTERVAL_NANOS;
            probe();
        }

        LinkedMem link = sharedMemory.link();
        if (link == null) {
            clearCamera();
            return;
        }
        Object world = access.world();
        Object localPlayer = access.player();
        String identity = game.playerName();
        if (world == null || localPlayer == null || identity == null) {
            // Out of a world or without a name, the block is cleared so that Mumble stops placing
            // this player.
            link.stop();
            clearCamera();
            return;
        }
        Object viewer = access.viewer();
        G2mMumblePose.Pose avatar = entityPose(localPlayer);
        // A sample taken for another world or viewer is stale and is dropped, so the camera falls
        // back to the viewer's own pose or to the avatar.
        if (sampledWorld != world || sampledViewer != viewer) clearCamera();
        G2mMumblePose.Pose camera = sampledCamera != null
                ? sampledCamera
                : viewer != null && viewer != localPlayer ? entityPose(viewer) : avatar;
        String address = game.serverAddress();
        // Singleplayer keeps an empty address; in any other session an empty address is replaced
        // by the remote server address.
        if ((address == null || address.isEmpty()) && !game.isSingleplayer()) {
            address = access.remoteServerAddress();
        }
        link.publish(avatar, camera, identity, address == null ? "" : address);
    }

    /** Samples the camera pose from the current GL modelview matrix, at most once per tick. */
    public void captureCamera(float partialTicks) {
        if (sharedMemory == null || sharedMemory.link() == null || sampledSinceTick) return;
        Object world = access.world();
        Object viewer = access.viewer();
        if (world == null || viewer == null) return;
        if (modelview == null) modelview = BufferUtils.createFloatBuffer(16);
        // The sample reflects whatever modelview matrix is loaded at the moment this is called.
        GL11.glGetFloat(GL11.GL_MODELVIEW_MATRIX, modelview);
        RenderAccess.Vec origin = access.renderOrigin(viewer, partialTicks);
        sampledCamera = LinkPose.fromCamera(modelview, origin.x, origin.y, origin.z);
        sampledWorld = world;
        sampledViewer = viewer;
        sampledSinceTick = true;
    }

    @Override protected void onDisable() {
        // The field is cleared before close, so a throw from close still leaves the module
        // detached.
        MumbleSharedMemory attached = sharedMemory;
        sharedMemory = null;
        linkPath = null;
        // Cleared so that after the next enable the first status prints even if it matches the old
        // one.
        lastStatus = null;
        modelview = null;
        clearCamera();
        if (attached != null) attached.close();
    }

    private void probe() {
        try {
            sharedMemory.refresh();
            // Repeated successes print only once, because report drops unchanged messages.
            report("Attached to " + linkPath + ".");
        } catch (NoSuchFileException missing) {
            report("Waiting for " + linkPath + ". Enable the Link plugin in Mumble."
                    + (flatpak ? " Flatpak detected. If Mumble is already running, the sandbox may have a private /dev/shm." : ""));
        } catch (IOException | RuntimeException error) {
            report("Could not attach to " + linkPath + ". " + error
                    + (flatpak ? " Flatpak detected. Minecraft and Mumble need to share /dev/shm." : ""));
        }
    }

    private G2mMumblePose.Pose entityPose(Object entity) {
        return LinkPose.fromEntity(access.eyePosition(entity), access.yaw(entity), access.pitch(entity));
    }

    private void clearCamera() {
        sampledWorld = null;
        sampledViewer = null;
        sampledCamera = null;
        sampledSinceTick = false;
    }

    private void report(String status) {
        // Compares with Objects.equals, so the first message after a reset to null always prints.
        if (!Objects.equals(lastStatus, status)) {
            System.err.println("[Neutron] Mumble Link: " + status);
            lastStatus = status;
        }
    }
}
