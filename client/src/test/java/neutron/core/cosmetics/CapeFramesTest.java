/*
 * Pins CustomCape.frames, which counts the frames of a cape image as stacked 2:1 frames and gives
 * 0 for any image it refuses, and CapePlayback.frameAt, which picks the frame from frame count,
 * speed and time.
 */
package neutron.core.cosmetics;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

/** How many frames a cape image holds and which one shows when. */
class CapeFramesTest {

    private static BufferedImage image(int w, int h) {
        return new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
    }

    @Test
    void customCapesStackTwoToOneFrames() {
        assertEquals(1, CustomCape.frames(image(64, 32)));
        assertEquals(4, CustomCape.frames(image(64, 128)));
        // A 22x22 image holds two 22x11 frames.
        assertEquals(2, CustomCape.frames(image(22, 22)));
        assertEquals(0, CustomCape.frames(image(64, 48)));   // not whole frames
        assertEquals(0, CustomCape.frames(image(63, 63)));   // odd width
        assertEquals(0, CustomCape.frames(image(8, 4 * 65))); // more than 64 frames
        assertEquals(0, CustomCape.frames(null));
    }

    @Test
    void playbackLoopsAtItsOwnSpeed() {
        // At 8 frames a second, 1.3 s is frame 10 and 10 mod 4 is 2; -0.1 s rounds down to frame
        // -1, which wraps to 3; one frame or zero speed always gives 0.
        assertEquals(2, CapePlayback.frameAt(4, 8, 1.3));
        assertEquals(0, CapePlayback.frameAt(4, 8, 0.5));
        assertEquals(3, CapePlayback.frameAt(4, 8, -0.1));
        assertEquals(0, CapePlayback.frameAt(1, 8, 7.7));
        assertEquals(0, CapePlayback.frameAt(4, 0, 7.7));
    }
}
