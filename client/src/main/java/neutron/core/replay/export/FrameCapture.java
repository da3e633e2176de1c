/*
 * Exports a replay as numbered PNG frames. Only one capture runs at a time; while it runs,
 * isCapturing() tells the HUD, the menu, Senden and the Replay Viewer's own overlays to stay out
 * of the picture, so each frame holds only the replay world. The viewer reads the framebuffer once
 * per rendered frame and hands it to write.
 */
package neutron.core.replay.export;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;

import neutron.spi.port.ReplayFrameCapture;

/** A running export of replay frames into a folder. */
public final class FrameCapture implements ReplayFrameCapture {
    private static volatile FrameCapture current;

    private final Path folder;
    private int frames;

    private FrameCapture(Path folder) {
        this.folder = folder;
    }

    /** True while a capture runs. */
    public static boolean isCapturing() { return current != null; }

    /** The running capture, or null. */
    public static FrameCapture current() { return current; }

    /**
     * Starts capturing into the folder, which is created when missing.
     *
     * @throws IllegalStateException when a capture already runs
     */
    public static synchronized FrameCapture start(Path folder) throws IOException {
        if (current != null) throw new IllegalStateException("A frame capture is already running");
        Files.createDirectories(folder);
        current = new FrameCapture(folder);
        return current;
    }

    public Path folder() { return folder; }

    /** Frames written so far. */
    public int frames() { return frames; }

    /** Writes the next frame as frame-00000.png, frame-00001.png, ... */
    public void write(Pixels frame) throws IOException {
        if (current != this) throw new IllegalStateException("Frame capture stopped");
        BufferedImage image = new BufferedImage(frame.width, frame.height, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, frame.width, frame.height, frame.argb, 0, frame.width);
        ImageIO.write(image, "png", folder.resolve(String.format("frame-%05d.png", frames)).toFile());
        frames++;
    }

    /** Ends this capture; later writes fail. */
    public static synchronized void stop(FrameCapture capture) {
        if (current == capture) current = null;
    }

    /**
     * Reads the bound framebuffer's colour as a frame. GL's rows start at the bottom, so they are
     * turned over to give the top row first.
     */
    public static Pixels readFramebuffer(int width, int height) {
        ByteBuffer bytes = BufferUtils.createByteBuffer(width * height * 4);
        GL11.glPixelStorei(GL11.GL_PACK_ALIGNMENT, 1);
        GL11.glReadPixels(0, 0, width, height, GL12.GL_BGRA, GL11.GL_UNSIGNED_BYTE, bytes);
        return fromBottomUp(width, height, bytes);
    }

    /** Turns bottom-up BGRA bytes into top-down opaque ARGB pixels. */
    static Pixels fromBottomUp(int width, int height, ByteBuffer bgra) {
        int[] argb = new int[width * height];
        for (int row = 0; row < height; row++) {
            int source = (height - 1 - row) * width * 4;
            for (int column = 0; column < width; column++) {
                int at = source + column * 4;
                int b = bgra.get(at) & 0xff, g = bgra.get(at + 1) & 0xff, r = bgra.get(at + 2) & 0xff;
                argb[row * width + column] = 0xff000000 | r << 16 | g << 8 | b;
            }
        }
        return new Pixels(width, height, argb);
    }
}
