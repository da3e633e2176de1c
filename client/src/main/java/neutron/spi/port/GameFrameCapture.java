package neutron.spi.port;

import java.util.concurrent.CompletableFuture;

/** A version adapter's own read-back of the game frame, used for screen sharing when it has one. */
public interface GameFrameCapture {
    /** Reads the next rendered frame; the future completes off the render thread. */
    CompletableFuture<ReplayFrameCapture.Pixels> captureGameFrame();

    /** Frees the buffers held for capturing once sharing stops. */
    void releaseGameFrames();
}
