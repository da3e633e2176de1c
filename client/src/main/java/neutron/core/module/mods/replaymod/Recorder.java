/*
 * Replay Mod's recording rules, apart from the game. A recording has to begin with the join
 * packet, since the viewer builds the replay world from it, so frames are dropped until a join
 * arrives. Raw frames from a server also pass through the login, where id 1 is the encryption
 * request, so a channel may start a recording only after it has shown a frame with id 2 (the
 * login success, or in play a chat line); frames known to be play packets need no such proof.
 * Once recording, only the channel that started it is written. Frames come from network threads
 * and stop from the game thread, so the methods are synchronized.
 */
package neutron.core.module.mods.replaymod;

import java.io.IOException;

import neutron.core.replay.ReplayFile;

final class Recorder {
    static final int JOIN_GAME = 0x01;
    static final int LOGIN_SUCCESS = 0x02;

    /** Opens the file a new recording goes into. */
    interface Opener {
        ReplayFile.Writer open(long now) throws IOException;
    }

    private final Opener opener;
    private Object armed;
    private Object channel;
    private ReplayFile.Writer writer;
    private long start;
    private IOException failure;

    Recorder(Opener opener) {
        this.opener = opener;
    }

    /**
     * Takes one frame from a channel.
     *
     * @param play true when the frame is known to be a play packet (encoded from a packet object)
     */
    synchronized void frame(Object from, byte[] frame, boolean play, long now) {
        if (writer != null) {
            if (from != channel) return;
            try {
                writer.write((int) (now - start), frame);
            } catch (IOException error) {
                failure = error;
                stop();
            }
            return;
        }
        int id = ReplayFile.packetId(frame);
        if (id == JOIN_GAME && (play || from == armed)) {
            try {
                writer = opener.open(now);
                writer.write(0, frame);
            } catch (IOException error) {
                failure = error;
                stop();
                return;
            }
            channel = from;
            start = now;
            armed = null;
        } else if (id == LOGIN_SUCCESS && !play) {
            armed = from;
        }
    }

    synchronized boolean recording() { return writer != null; }

    /** The channel being recorded, or null. */
    synchronized Object channel() { return channel; }

    synchronized void cameraStart(double[] pose) {
        if (writer != null) writer.cameraStart(pose);
    }

    /** The last write or open failure, cleared by reading it. */
    synchronized IOException takeFailure() {
        IOException error = failure;
        failure = null;
        return error;
    }

    /** Closes the recording, if one runs, and forgets any armed channel; gives the file or null. */
    synchronized ReplayFile.Writer stop() {
        ReplayFile.Writer closed = writer;
        writer = null;
        channel = null;
        armed = null;
        if (closed != null) {
            try {
                closed.close();
            } catch (IOException error) {
                if (failure == null) failure = error;
            }
        }
        return closed;
    }
}
