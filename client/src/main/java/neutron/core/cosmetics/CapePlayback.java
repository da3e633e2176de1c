/*
 * Which frame of an animated cape shows at a moment. An animated cape's frames are stacked
 * vertically in one image; it plays at its own frames per second and loops.
 */
package neutron.core.cosmetics;

/** Frame selection for animated capes. */
public final class CapePlayback {
    private CapePlayback() {}

    /** A cape texture with its stacked frame count and the frame to show. */
    public static final class Sample {
        public final String texture;
        public final int frames;
        public final int frame;

        public Sample(String texture, int frames, int frame) {
            this.texture = texture;
            this.frames = frames;
            this.frame = frame;
        }
    }

    /**
     * The frame at the given clock: floor(seconds * fps) wrapped into 0..frames-1. A cape with one
     * frame, or a speed of 0 or less, always shows frame 0. For example 4 frames at 8 fps show
     * frame 2 at 1.3 s (floor(10.4) = 10, 10 mod 4 = 2).
     */
    public static int frameAt(int frames, double fps, double seconds) {
        if (frames <= 1 || !(fps > 0) || Double.isNaN(seconds)) return 0;
        return (int) Math.floorMod((long) Math.floor(seconds * fps), (long) frames);
    }

    public static Sample sample(String texture, int frames, double fps, double seconds) {
        int count = Math.max(1, frames);
        return new Sample(texture, count, frameAt(count, fps, seconds));
    }
}
