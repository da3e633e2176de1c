/*
 * Stand-in devices of the voice helper stand-in (not real audio or video devices): microphones
 * that produce a generated 440 Hz tone or silence, a speaker that only measures what it would play,
 * and cameras that draw a test pattern (colour bars with a moving marker) or a grey ramp.
 */
package standin.voicehelper;

import java.util.List;

final class Devices {
    /** Device types as the client's device commands name them. */
    static final int MICROPHONE = 6, SPEAKER = 7, CAMERA = 15;
    static final List<String> MICROPHONES = List.of("Tone generator (440 Hz)", "Silence");
    static final List<String> SPEAKERS = List.of("Level meter");
    static final List<String> CAMERAS = List.of("Test pattern", "Grey ramp");

    /** Audio: 16 kHz mono, 16-bit, in frames of 20 ms. */
    static final int RATE = 16_000, FRAME_SAMPLES = RATE / 50;
    /** Camera frames are 160 x 90 at 10 frames a second. */
    static final int CAMERA_WIDTH = 160, CAMERA_HEIGHT = 90;
    /** The bars of the test pattern, left to right. */
    static final int[] BARS = {0xFFFFFF, 0xFFFF00, 0x00FFFF, 0x00FF00, 0xFF00FF, 0xFF0000, 0x0000FF, 0x000000};

    private Devices() {}

    /** The next 20 ms of microphone index mic, continuing from sample number start. */
    static short[] microphone(int mic, long start) {
        short[] samples = new short[FRAME_SAMPLES];
        if (mic == 0) for (int i = 0; i < samples.length; i++)
            samples[i] = (short) Math.round(8000 * Math.sin(2 * Math.PI * 440 * (start + i) / RATE));
        return samples;
    }

    /** Root mean square of the samples, 0 to 32767. */
    static int level(short[] samples) {
        double sum = 0;
        for (short s : samples) sum += (double) s * s;
        return samples.length == 0 ? 0 : (int) Math.sqrt(sum / samples.length);
    }

    /** Frame number n of camera index camera, as RGB rows. */
    static byte[] camera(int camera, long n) {
        byte[] rgb = new byte[CAMERA_WIDTH * CAMERA_HEIGHT * 3];
        int marker = (int) (n % CAMERA_WIDTH);
        for (int y = 0; y < CAMERA_HEIGHT; y++) for (int x = 0; x < CAMERA_WIDTH; x++) {
            int color;
            if (camera == 0) color = y >= CAMERA_HEIGHT - 10 ? (x == marker ? 0xFFFFFF : 0x202020) : BARS[x * BARS.length / CAMERA_WIDTH];
            else { int v = x * 255 / (CAMERA_WIDTH - 1); color = v << 16 | v << 8 | v; }
            int i = (y * CAMERA_WIDTH + x) * 3;
            rgb[i] = (byte) (color >> 16); rgb[i + 1] = (byte) (color >> 8); rgb[i + 2] = (byte) color;
        }
        return rgb;
    }
}
