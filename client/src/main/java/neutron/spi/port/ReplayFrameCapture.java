package neutron.spi.port;

/** Frame capture of the rendered game; holds the pixel frame type the captures hand out. */
public interface ReplayFrameCapture {
    /** One captured frame: width × height ARGB pixels, top row first. */
    final class Pixels {
        public final int width, height;
        public final int[] argb;
        public Pixels(int width, int height, int[] argb) {
            if (width <= 0 || height <= 0 || argb.length < width * height) throw new IllegalArgumentException("Frame size");
            this.width = width; this.height = height; this.argb = argb;
        }
    }
}
