package neutron.core.net.senden;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

import javax.imageio.ImageIO;

/**
 * A custom emoji picked from a file: a still image is cropped to a 128 px square (zoom and
 * position chosen by the user), an animated GIF is sent as it is.
 */
public final class SendenEmojiUpload {
    static final long MAX_BYTES = 16L << 20;
    static final int SIDE = 128;
    public final boolean animated;
    /** The image as shown in the picker. */
    public final SendenThumbnail preview;
    /** A name from the file name: 2–10 lowercase letters, digits or underscores. */
    public final String suggestedName;
    private final byte[] data;
    private final BufferedImage still;

    private SendenEmojiUpload(byte[] data, SendenThumbnail preview, BufferedImage still, boolean animated, String name) {
        this.data = data; this.preview = preview; this.still = still; this.animated = animated; this.suggestedName = name;
    }

    /** Reads a PNG, JPEG, GIF or WebP of at most 16 MB. */
    public static SendenEmojiUpload read(Path file) throws IOException {
        if (Files.size(file) > MAX_BYTES) throw new IOException("Emoji images can be up to 16 MB");
        byte[] data = Files.readAllBytes(file);
        String format = SendenAttachment.format(data);
        if (format.isEmpty()) throw new IOException("Choose a PNG, JPEG, GIF or WebP image");
        SendenThumbnail preview = SendenThumbnail.decode(data, SIDE * 2, SIDE * 2, false, false);
        boolean animated = format.equals("gif") && preview.frame(0) != preview.frame(Long.MAX_VALUE / 2);
        BufferedImage still = animated ? null : ImageIO.read(new ByteArrayInputStream(data));
        if (!animated && still == null) throw new IOException("Unreadable image");
        String name = String.valueOf(file.getFileName()).replaceFirst("\\.[^.]*$", "").toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_]", "_");
        if (name.length() > 10) name = name.substring(0, 10);
        while (name.length() < 2) name += "_";
        return new SendenEmojiUpload(data, preview, still, animated, name);
    }

    /** A square of 1/zoom of the shorter side, at x and y percent of the free space, scaled to 128 px. */
    public BufferedImage crop(int zoom, int xPercent, int yPercent) {
        BufferedImage source = still != null ? still : preview.frame(0);
        int side = Math.max(1, Math.min(source.getWidth(), source.getHeight()) / Math.max(1, zoom));
        int x = (source.getWidth() - side) * Math.max(0, Math.min(100, xPercent)) / 100;
        int y = (source.getHeight() - side) * Math.max(0, Math.min(100, yPercent)) / 100;
        BufferedImage out = new BufferedImage(SIDE, SIDE, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(source, 0, 0, SIDE, SIDE, x, y, x + side, y + side, null);
        g.dispose();
        return out;
    }

    /** Uploads the emoji to a server under name. */
    public Object upload(SendenSession session, String server, String name, int zoom, int x, int y) throws IOException {
        byte[] body = data;
        if (!animated) {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(crop(zoom, x, y), "png", png);
            body = png.toByteArray();
        }
        return session.upload("POST", "/v1/servers/" + SendenChat.segment(server) + "/emojis?name=" + SendenChat.segment(name),
                body, SendenAttachment.contentType(body), null);
    }
}
