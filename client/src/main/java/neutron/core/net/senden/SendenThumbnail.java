/*
 * Decodes image bytes into one or more ARGB frames that fit or cover a box, optionally clipped to
 * a circle, and picks the frame to show for a time in milliseconds. decode checks the format and
 * reads either a single frame or, for a GIF, every frame composed onto a shared canvas by readGif
 * and newCanvas. It then scales all frames with the same geometry and records each frame's
 * cumulative end time. Both frame methods map a looping time onto those end times. The scaling
 * overload keeps one cached rescaled frame under the object's lock.
 */
package neutron.core.net.senden;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Ellipse2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.ImageInputStream;

import org.w3c.dom.Node;

/**
 * A decoded image scaled down for the chat window: one frame, or every frame of an animated GIF
 * with its delays. sourceWidth/sourceHeight/sourceFormat describe the original.
 */
public final class SendenThumbnail {
    /** Frames decoded at most from an animation. */
    static final int MAX_FRAMES = 200;
    /**
     * Size of the first decoded image before scaling; for a GIF that is the composed canvas, which
     * can be larger than the first frame alone.
     */
    public final int sourceWidth, sourceHeight;
    /** png, jpg, gif or webp. */
    public final String sourceFormat;
    /**
     * Parallel to ends: frame i is shown until ends[i], and ends never decreases.
     */
    private final List<BufferedImage> frames;
    /** End time of each frame in ms within one loop. */
    private final long[] ends;
    /**
     * Single-entry cache for the scaling frame overload; scaledIndex -1 means nothing is cached
     * yet.
     */
    private BufferedImage scaled;
    private int scaledIndex = -1, scaledWidth, scaledHeight;

    private SendenThumbnail(int width, int height, String format, List<BufferedImage> frames, long[] ends) {
        sourceWidth = width; sourceHeight = height; sourceFormat = format; this.frames = frames; this.ends = ends;
    }

    /**
     * Decodes and scales to at most width × height; cover fills the box and crops the middle, and
     * circle cuts the result to a circle.
     */
    public static SendenThumbnail decode(byte[] data, int width, int height, boolean cover, boolean circle) throws IOException {
        if (width <= 0 || height <= 0) throw new IOException("Bad size");
        String format = SendenAttachment.format(data);
        if (format.isEmpty() || format.equals("webp")) throw new IOException("Unsupported image");
        List<BufferedImage> raw = new ArrayList<>();
        List<Long> delays = new ArrayList<>();
        // Reader RuntimeExceptions are rethrown as IOException so callers handle one failure type.
        try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(data))) {
            Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
            if (!readers.hasNext()) throw new IOException("Unsupported image");
            ImageReader reader = readers.next();
            try {
                reader.setInput(in, false);
                // A still image gets delay 0, so ends is [0] and index always returns 0.
                if (format.equals("gif")) readGif(reader, raw, delays);
                else { raw.add(reader.read(0)); delays.add(0L); }
            } finally { reader.dispose(); }
        } catch (RuntimeException broken) { throw new IOException("Unreadable image", broken); }
        if (raw.isEmpty()) throw new IOException("Empty image");
        int sw = raw.get(0).getWidth(), sh = raw.get(0).getHeight();
        // Example: a 400×200 source in a 100×100 box; cover takes max(0.25, 0.5) = 0.5 for 200×100
        // and crops, while fit takes min = 0.25 for 100×50.
        double scale = cover ? Math.max((double) width / sw, (double) height / sh) : Math.min((double) width / sw, (double) height / sh);
        // Never enlarges, so an image already smaller than the box keeps its size.
        scale = Math.min(1.0, scale);
        int tw = Math.max(1, (int) Math.round(sw * scale)), th = Math.max(1, (int) Math.round(sh * scale));
        int bw = cover ? Math.min(tw, width) : tw, bh = cover ? Math.min(th, height) : th;
        List<BufferedImage> frames = new ArrayList<>();
        long[] ends = new long[raw.size()];
        long time = 0;
        for (int i = 0; i < raw.size(); i++) {
            BufferedImage out = new BufferedImage(bw, bh, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = out.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            // The ellipse is painted opaque first; SrcIn then keeps image pixels only where it has
            // alpha, and antialiasing softens the edge.
            if (circle) { g.fill(new Ellipse2D.Float(0, 0, bw, bh)); g.setComposite(AlphaComposite.SrcIn); }
            g.drawImage(raw.get(i), (bw - tw) / 2, (bh - th) / 2, tw, th, null);
            g.dispose();
            frames.add(out);
            // End times accumulate: delays 100 and 50 give ends 100 and 150.
            time += delays.get(i);
            ends[i] = time;
        }
        return new SendenThumbnail(sw, sh, format, frames, ends);
    }

    /** Composes GIF frames onto a full canvas, honouring offsets and disposal. */
    private static void readGif(ImageReader reader, List<BufferedImage> frames, List<Long> delays) throws IOException {
        // Passing true makes the reader scan the whole stream to count frames; frames past
        // MAX_FRAMES are never read.
        int count = reader.getNumImages(true);
        BufferedImage canvas = null;
        for (int i = 0; i < Math.min(count, MAX_FRAMES); i++) {
            BufferedImage frame = reader.read(i);
            IIOMetadata meta = reader.getImageMetadata(i);
            Node root = meta.getAsTree("javax_imageio_gif_image_1.0");
            // These defaults apply when a frame has no GraphicControlExtension.
            int x = 0, y = 0; long delay = 100; String disposal = "none";
            for (Node node = root.getFirstChild(); node != null; node = node.getNextSibling()) {
                if (node.getNodeName().equals("ImageDescriptor")) {
                    x = Integer.parseInt(attribute(node, "imageLeftPosition", "0"));
                    y = Integer.parseInt(attribute(node, "imageTopPosition", "0"));
                } else if (node.getNodeName().equals("GraphicControlExtension")) {
                    int hundredths = Integer.parseInt(attribute(node, "delayTime", "10"));
                    // Delays are stored in hundredths of a second; 0 or 1 becomes 100 ms, and 5
                    // becomes 50 ms.
                    delay = hundredths < 2 ? 100 : hundredths * 10L;
                    disposal = attribute(node, "disposalMethod", "none");
                }
            }
            // The canvas is sized once, from the first frame and its offset, and shared by all
            // later frames.
            if (canvas == null) canvas = newCanvas(reader, x, y);
            // The snapshot is taken before drawing, so restoreToPrevious brings back the canvas as
            // it was before this frame.
            BufferedImage before = disposal.equals("restoreToPrevious") ? copy(canvas) : null;
            Graphics2D g = canvas.createGraphics();
            g.drawImage(frame, x, y, null);
            g.dispose();
            // The stored frame is a copy, so later drawing on the canvas cannot change it.
            frames.add(copy(canvas));
            delays.add(delay);
            // Clearing happens after the frame is stored, leaving a transparent hole only for the
            // frames that follow.
            if (disposal.equals("restoreToBackgroundColor")) {
                Graphics2D clear = canvas.createGraphics();
                clear.setComposite(AlphaComposite.Clear);
                clear.fillRect(x, y, frame.getWidth(), frame.getHeight());
                clear.dispose();
            } else if (before != null) canvas = before;
        }
    }

    /** A canvas covering the first frame and the GIF's logical screen. */
    private static BufferedImage newCanvas(ImageReader reader, int x, int y) throws IOException {
        // Example: a first frame of 50×40 at offset (10, 5) gives 60×45, which a 64×64 logical
        // screen widens to 64×64.
        int w = reader.getWidth(0) + x, h = reader.getHeight(0) + y;
        IIOMetadata stream = reader.getStreamMetadata();
        if (stream != null) {
            Node root = stream.getAsTree("javax_imageio_gif_stream_1.0");
            for (Node node = root.getFirstChild(); node != null; node = node.getNextSibling()) {
                if (node.getNodeName().equals("LogicalScreenDescriptor")) {
                    w = Math.max(w, Integer.parseInt(attribute(node, "logicalScreenWidth", "0")));
                    h = Math.max(h, Integer.parseInt(attribute(node, "logicalScreenHeight", "0")));
                }
            }
        }
        // Clamped to at least 1×1 because BufferedImage refuses zero sizes.
        return new BufferedImage(Math.max(1, w), Math.max(1, h), BufferedImage.TYPE_INT_ARGB);
    }

    private static String attribute(Node node, String name, String fallback) {
        // A node without attributes, or without this one, yields the fallback.
        Node value = node.getAttributes() == null ? null : node.getAttributes().getNamedItem(name);
        return value == null ? fallback : value.getNodeValue();
    }

    private static BufferedImage copy(BufferedImage image) {
        BufferedImage out = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = out.createGraphics(); g.drawImage(image, 0, 0, null); g.dispose();
        return out;
    }

    /** The frame shown at time ms (animations loop). */
    public BufferedImage frame(long ms) { return frames.get(index(ms)); }

    /** The frame at time ms scaled to width × height pixels (rounded); the last scaled frame is reused. */
    public synchronized BufferedImage frame(long ms, float pixelWidth, float pixelHeight) {
        // Requested sizes are rounded and never go below 1 pixel.
        int index = index(ms), width = Math.max(1, Math.round(pixelWidth)), height = Math.max(1, Math.round(pixelHeight));
        BufferedImage source = frames.get(index);
        // At the stored size, the stored frame itself is returned and the cache is left unchanged.
        if (width == source.getWidth() && height == source.getHeight()) return source;
        // Only one scaled frame is cached, so a running animation or alternating sizes redraw on
        // each change of frame or size.
        if (index != scaledIndex || width != scaledWidth || height != scaledHeight) {
            BufferedImage out = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = out.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.drawImage(source, 0, 0, width, height, null); g.dispose();
            scaled = out; scaledIndex = index; scaledWidth = width; scaledHeight = height;
        }
        return scaled;
    }

    private int index(long ms) {
        long total = ends[ends.length - 1];
        // A single frame, or a total of 0 when every delay is 0, always shows frame 0.
        if (frames.size() == 1 || total <= 0) return 0;
        // floorMod keeps negative times in range; with ends 100 and 150, ms 620 gives 20, which
        // selects frame 0, and ms 130 selects frame 1.
        long at = Math.floorMod(ms, total);
        for (int i = 0; i < ends.length; i++) if (at < ends[i]) return i;
        return ends.length - 1;
    }

    /** Pixels held, for the cache's memory budget. */
    public long pixels() {
        long sum = 0;
        // The multiplication is done in long so large frames cannot overflow int.
        for (BufferedImage frame : frames) sum += (long) frame.getWidth() * frame.getHeight();
        return sum;
    }
}
