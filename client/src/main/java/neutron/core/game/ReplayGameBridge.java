/*
 * The reflective GameBridge for the replay modules, built by GameAccessImpl around
 * RenderAccess.ReplayViewer. It keeps the Replay Center button on the main menu, remembers which
 * host draws the open replay screen, and runs playback connections: a clientbound network manager
 * inside an embedded Netty channel, with a fresh play handler that gets the recorded packets.
 */
package neutron.core.game;

import java.lang.reflect.Method;
import java.util.List;

import neutron.core.mapping.Mappings;
import neutron.core.replay.export.FrameCapture;
import neutron.core.replay.spi.GameBridge;
import neutron.core.replay.spi.ReplayScreenHost;
import neutron.spi.port.ReplayFrameCapture;

/** Replay screen, menu button and playback connections of the running game. */
public final class ReplayGameBridge implements GameBridge {
    /** Button id of the Replay Center button, chosen clear of the main menu's own ids (0 to 14). */
    static final int MENU_BUTTON_ID = 0x4e52;

    private final GameAccessImpl game;
    private final RenderAccess.ReplayViewer viewer;
    /** The host of the replay screen shown last, and that screen; both null without a host. */
    private ReplayScreenHost host;
    private Object hostScreen;
    /** The button added to the main menu, or null; isMenuButton compares by identity. */
    private Object menuButton;
    private PlaybackConnection playback;

    public ReplayGameBridge(GameAccessImpl game, RenderAccess.ReplayViewer viewer) {
        this.game = game;
        this.viewer = viewer;
    }

    @Override
    public ReplayScreenHost screenHost() { return host; }

    @Override
    public void showScreen(ReplayScreenHost host) {
        // Opening closes the previous replay screen first, and its close still reaches the old
        // host; the new host is installed only afterwards.
        this.host = null;
        this.hostScreen = null;
        game.openReplayScreen();
        if (host != null) {
            this.host = host;
            this.hostScreen = currentScreen();
        }
    }

    /**
     * Puts the Replay Center button on the main menu with the given label, or relabels it. The
     * menu rebuilds its button list on every resize, so the button is added again when missing.
     */
    public void updateMenuButton(String label) {
        Object screen = currentScreen();
        if (screen == null || !viewer.resolve(Mappings.GameClass.MAIN_MENU).isInstance(screen)) return;
        @SuppressWarnings("unchecked")
        List<Object> buttons = (List<Object>) viewer.read(Mappings.GameClass.SCREEN, Mappings.Member.BUTTON_LIST, screen);
        if (menuButton == null || !buttons.contains(menuButton)) {
            int width = ((Integer) viewer.read(Mappings.GameClass.SCREEN, Mappings.Member.SCREEN_WIDTH, screen)).intValue();
            int height = ((Integer) viewer.read(Mappings.GameClass.SCREEN, Mappings.Member.SCREEN_HEIGHT, screen)).intValue();
            try {
                // Right of the Singleplayer button, which sits at width / 2 - 100, height / 4 + 48.
                menuButton = viewer.construct(viewer.resolve(Mappings.GameClass.BUTTON),
                        MENU_BUTTON_ID, width / 2 + 104, height / 4 + 48, 76, 20, label);
            } catch (ReflectiveOperationException error) {
                throw new IllegalStateException("Replay menu button", error);
            }
            buttons.add(menuButton);
        }
        viewer.write(Mappings.GameClass.BUTTON, Mappings.Member.BUTTON_LABEL, menuButton, label);
    }

    /** Takes the Replay Center button off the main menu, when it is there. */
    public void clearMenuButton() {
        if (menuButton == null) return;
        Object screen = currentScreen();
        if (screen != null && viewer.resolve(Mappings.GameClass.MAIN_MENU).isInstance(screen)) {
            ((List<?>) viewer.read(Mappings.GameClass.SCREEN, Mappings.Member.BUTTON_LIST, screen)).remove(menuButton);
        }
        menuButton = null;
    }

    public boolean isMenuButton(Object button) { return button != null && button == menuButton; }

    /** Runs at the end of every tick: a host whose screen is no longer shown is let go. */
    public void endTick() {
        if (host != null && !game.isCurrentReplayScreen(hostScreen)) {
            host = null;
            hostScreen = null;
        }
    }

    @Override
    public Playback startPlayback() throws ReflectiveOperationException {
        if (playback != null) throw new IllegalStateException("A replay is already playing");
        playback = new PlaybackConnection();
        return playback;
    }

    @Override
    public boolean isPlayback(Object manager) {
        return manager != null && playback != null && playback.manager == manager;
    }

    @Override
    public ReplayFrameCapture.Pixels readFrame() {
        Object framebuffer = viewer.read(Mappings.GameClass.MINECRAFT, Mappings.Member.VIEW_FRAMEBUFFER_MC, viewer.minecraft());
        // bindFramebuffer(false) binds it without changing the viewport.
        GameAccessImpl.invoke(viewer.bind(Mappings.GameClass.FRAMEBUFFER, Mappings.Member.VIEW_BIND_FRAMEBUFFER, boolean.class),
                framebuffer, Boolean.FALSE);
        int width = ((Integer) viewer.read(Mappings.GameClass.FRAMEBUFFER, Mappings.Member.VIEW_FRAMEBUFFER_WIDTH, framebuffer)).intValue();
        int height = ((Integer) viewer.read(Mappings.GameClass.FRAMEBUFFER, Mappings.Member.VIEW_FRAMEBUFFER_HEIGHT, framebuffer)).intValue();
        return FrameCapture.readFramebuffer(width, height);
    }

    private Object currentScreen() {
        return viewer.read(Mappings.GameClass.MINECRAFT, Mappings.Member.CURRENT_SCREEN, viewer.minecraft());
    }

    /** One playback: manager, embedded channel and play handler, built in that order. */
    private final class PlaybackConnection implements Playback {
        final Object manager;
        final Object channel;
        private final Method writeInbound;
        private boolean closed;

        PlaybackConnection() throws ReflectiveOperationException {
            Object minecraft = viewer.minecraft();
            Object clientbound = viewer.read(Mappings.GameClass.PACKET_DIRECTION, Mappings.Member.CLIENTBOUND_DIRECTION, null);
            manager = viewer.construct(viewer.resolve(Mappings.GameClass.NETWORK_MANAGER), clientbound);
            channel = viewer.embeddedChannel(manager);
            try {
                writeInbound = channel.getClass().getMethod("writeInbound", Object[].class);
                Object profile = viewer.invokeMapped(viewer.invokeMapped(minecraft, "getSession"), "getProfile");
                // NetHandlerPlayClient(minecraft, previous screen, manager, profile); no screen to
                // return to.
                Object handler = viewer.construct(viewer.resolve(Mappings.GameClass.NET_HANDLER), minecraft, null, manager, profile);
                GameAccessImpl.invoke(viewer.bind(Mappings.GameClass.NETWORK_MANAGER, Mappings.Member.VIEW_SET_CONNECTION_STATE,
                        viewer.resolve(Mappings.GameClass.CONNECTION_STATE)), manager,
                        viewer.read(Mappings.GameClass.CONNECTION_STATE, Mappings.Member.PLAY_STATE, null));
                GameAccessImpl.invoke(viewer.bind(Mappings.GameClass.NETWORK_MANAGER, Mappings.Member.VIEW_SET_NET_HANDLER,
                        viewer.resolve(Mappings.GameClass.INET_HANDLER)), manager, handler);
                // Forge expects a dispatcher on every client connection; vanilla gets none.
                viewer.attachForgeDispatcher(manager);
            } catch (ReflectiveOperationException | RuntimeException error) {
                viewer.finish(channel);
                throw error;
            }
        }

        @Override
        public void deliver(byte[] frame) throws ReflectiveOperationException {
            if (closed) throw new IllegalStateException("Playback closed");
            Object buffer = viewer.buffer(frame);
            Object packet;
            try {
                packet = viewer.decode(buffer);
            } finally {
                viewer.release(buffer);
            }
            // The manager is the first inbound handler, so it hands the packet to the play handler
            // on this thread, the game thread.
            writeInbound.invoke(channel, (Object) new Object[]{packet});
        }

        @Override
        public void discardOutbound() throws ReflectiveOperationException {
            viewer.outbound(channel).clear();
        }

        @Override
        public boolean placeCamera(double x, double y, double z, float yaw, float pitch) {
            Object player = viewer.read(Mappings.GameClass.MINECRAFT, Mappings.Member.PLAYER, viewer.minecraft());
            if (player == null) return false;
            viewer.write(Mappings.GameClass.ENTITY, Mappings.Member.VIEW_NO_CLIP, player, Boolean.TRUE);
            GameAccessImpl.invoke(viewer.bind(Mappings.GameClass.ENTITY, Mappings.Member.VIEW_SET_INVISIBLE, boolean.class), player, Boolean.TRUE);
            GameAccessImpl.invoke(viewer.bind(Mappings.GameClass.ENTITY, Mappings.Member.VIEW_SET_POSITION_AND_ROTATION,
                    double.class, double.class, double.class, float.class, float.class), player, x, y, z, yaw, pitch);
            return true;
        }

        @Override
        public double[] cameraPose() {
            Object player = viewer.read(Mappings.GameClass.MINECRAFT, Mappings.Member.PLAYER, viewer.minecraft());
            if (player == null) return null;
            return new double[]{
                    ((Double) viewer.read(Mappings.GameClass.ENTITY, Mappings.Member.POS_X, player)).doubleValue(),
                    ((Double) viewer.read(Mappings.GameClass.ENTITY, Mappings.Member.POS_Y, player)).doubleValue(),
                    ((Double) viewer.read(Mappings.GameClass.ENTITY, Mappings.Member.POS_Z, player)).doubleValue(),
                    ((Float) viewer.read(Mappings.GameClass.ENTITY, Mappings.Member.ROTATION_YAW, player)).doubleValue(),
                    ((Float) viewer.read(Mappings.GameClass.ENTITY, Mappings.Member.ROTATION_PITCH, player)).doubleValue()};
        }

        @Override
        public void close() {
            if (closed) return;
            closed = true;
            playback = null;
            try {
                viewer.finish(channel);
            } catch (ReflectiveOperationException error) {
                // The channel is dropped either way; unloading the world below still matters more.
            }
            GameAccessImpl.invoke(viewer.bind(Mappings.GameClass.MINECRAFT, Mappings.Member.VIEW_LOAD_WORLD,
                    viewer.resolve(Mappings.GameClass.WORLD_CLIENT)), viewer.minecraft(), (Object) null);
        }
    }
}
