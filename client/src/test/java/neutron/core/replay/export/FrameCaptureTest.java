/*
 * Checks FrameCapture: fromBottomUp turns bottom-up BGRA rows into top-row-first ARGB ints, and
 * start and stop allow one capture at a time for the whole process. The capture writes each frame
 * as a numbered PNG in its folder and refuses writes after stop.
 */
package neutron.core.replay.export;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import neutron.spi.port.ReplayFrameCapture;

class FrameCaptureTest {
    @TempDir Path dir;

    @Test
    void oneCaptureAtATimeWritesNumberedFramesTopRowFirst() throws Exception {
        // Two rows of one pixel, bottom row first as GL gives them: blue below, red on top.
        ByteBuffer bgra = ByteBuffer.wrap(new byte[]{(byte) 255, 0, 0, (byte) 255, 0, 0, (byte) 255, (byte) 255});
        // Width 1 and height 2, so each row is one four-byte pixel.
        ReplayFrameCapture.Pixels frame = FrameCapture.fromBottomUp(1, 2, bgra);
        assertArrayEquals(new int[]{0xffff0000, 0xff0000ff}, frame.argb);

        FrameCapture capture = FrameCapture.start(dir.resolve("frames"));
        try {
            assertTrue(FrameCapture.isCapturing());
            // A second start while one capture is running throws.
            assertThrows(IllegalStateException.class, () -> FrameCapture.start(dir.resolve("other")));
            capture.write(frame);
            capture.write(frame);
        } finally {
            // Stopping in finally keeps a failed assertion from leaving the shared capture running
            // for other tests.
            FrameCapture.stop(capture);
        }
        assertFalse(FrameCapture.isCapturing());
        assertThrows(IllegalStateException.class, () -> capture.write(frame));
        // The second write is frame-00001.png, so numbering starts at zero with five digits.
        BufferedImage second = ImageIO.read(dir.resolve("frames/frame-00001.png").toFile());
        assertEquals(0xffff0000, second.getRGB(0, 0));
        assertEquals(2, Files.list(dir.resolve("frames")).count());
    }
}
