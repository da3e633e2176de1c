/*
 * The game primitives the replay modules use, so that recording, playback and the replay screen
 * do not reach into the game themselves. GameAccess.replayBridge() hands it out (null when the
 * game offers none); game.ReplayGameBridge is the reflective implementation.
 */
package neutron.core.replay.spi;

import neutron.spi.port.ReplayFrameCapture;

/** Game side of the replay modules: the replay screen and a playback connection. */
public interface GameBridge {

    /** The host that draws the open replay screen, or null when the viewer draws it itself. */
    ReplayScreenHost screenHost();

    /**
     * Opens a new replay screen. The host, when not null, takes the screen's draw and input calls
     * until the screen is closed or replaced; a null host leaves them to the Replay Viewer.
     */
    void showScreen(ReplayScreenHost host);

    /**
     * Replaces the current world with a fresh client connection that is fed from a replay instead
     * of a server. Close the previous playback first.
     */
    Playback startPlayback() throws ReflectiveOperationException;

    /** True when the network manager belongs to a running playback, whose packets are not recorded. */
    boolean isPlayback(Object manager);

    /**
     * Reads the last frame the game rendered, from its main framebuffer, for exporting. Call it
     * on the game thread between frames; the framebuffer is left bound.
     */
    ReplayFrameCapture.Pixels readFrame();

    /** A client connection fed with recorded packet frames. */
    interface Playback {
        /**
         * Decodes one recorded frame (var-int packet id followed by the packet data) and hands the
         * packet to the client's handler as if the server had sent it.
         */
        void deliver(byte[] frame) throws ReflectiveOperationException;

        /** Drops what the client sent back (movement, keep-alives): there is no server. */
        void discardOutbound() throws ReflectiveOperationException;

        /**
         * Moves the camera, the replay world's local player, which flies through blocks unseen;
         * false while the world has no player yet.
         */
        boolean placeCamera(double x, double y, double z, float yaw, float pitch);

        /** The camera's current position and angles as x, y, z, yaw, pitch, or null without a player. */
        double[] cameraPose();

        /** Closes the connection and unloads the replay world. */
        void close();
    }
}
