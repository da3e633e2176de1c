package neutron.core.net.senden;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;

/**
 * Files sent to Senden: message attachments (read into a snapshot first, so a retry sends the same
 * bytes even if the file changed), group and server icons and profile images.
 */
public final class SendenAttachment {
    /** Largest attachment. */
    static final long MAX_ATTACHMENT = 25L << 20;
    /** Largest icon or profile image. */
    static final long MAX_IMAGE = 8L << 20;

    private SendenAttachment() {}

    /** The two profile pictures; field names the user field (avatarHash, bannerHash) and route() the image's route. */
    public enum ProfileImage {
        AVATAR("avatar"), BANNER("banner");
        public final String field;
        ProfileImage(String field) { this.field = field; }
        public String route() { return "/v1/user/me/" + field; }
    }

    /** The chosen file is not an image Senden takes; its message is shown to the user. */
    public static final class ImageSelectionException extends IOException {
        public ImageSelectionException(String message) { super(message); }
    }

    /** A file read into memory, ready to upload. */
    public static final class Prepared {
        private final String name;
        private final byte[] data;
        Prepared(String name, byte[] data) { this.name = name; this.data = data; }
        public long size() { return data.length; }
        /** Uploads the snapshot and returns the new attachment's id. */
        public String upload(SendenSession session) throws IOException {
            Object reply = session.upload("POST", "/v1/attachments", data, contentType(data), name);
            String id = SendenSession.string(SendenSession.object(reply), "id");
            if (id.isEmpty()) throw new IOException("Upload reply without an id");
            return id;
        }
    }

    /** Reads a local file of at most 25 MB. */
    public static byte[] read(Path file) throws IOException {
        long size = Files.size(file);
        if (size > MAX_ATTACHMENT) throw new IOException("File is larger than 25 MB");
        return Files.readAllBytes(file);
    }

    public static Prepared prepare(Path file) throws IOException { return new Prepared(String.valueOf(file.getFileName()), read(file)); }

    /** Sets a group's icon from an image file. */
    public static Object groupIcon(SendenSession session, String group, Path file) throws IOException {
        byte[] image = image(file);
        return session.upload("POST", SendenChat.Scope.GROUP.path(group) + "/icon", image, contentType(image), null);
    }

    /** Sets a server's icon from an image file. */
    public static Object serverIcon(SendenSession session, String server, Path file) throws IOException {
        byte[] image = image(file);
        return session.upload("POST", "/v1/servers/" + SendenChat.segment(server) + "/icon", image, contentType(image), null);
    }

    /** Sets the avatar or banner from a file, or from a GIF id when file is null; the reply holds the new hash. */
    public static Object profileImage(SendenSession session, ProfileImage kind, Path file, String gifId) throws IOException {
        if (file == null) {
            if (gifId == null || gifId.isEmpty()) throw new ImageSelectionException("Choose an image");
            return session.request("PUT", kind.route(), Collections.singletonMap("gifId", gifId));
        }
        byte[] image = image(file);
        return session.upload("PUT", kind.route(), image, contentType(image), null);
    }

    /** Reads a PNG, JPEG, GIF or WebP of at most 8 MB. */
    static byte[] image(Path file) throws IOException {
        if (!Files.isRegularFile(file)) throw new ImageSelectionException("Choose an image file");
        if (Files.size(file) > MAX_IMAGE) throw new ImageSelectionException("Images can be up to 8 MB");
        byte[] data = Files.readAllBytes(file);
        if (contentType(data).equals("application/octet-stream")) throw new ImageSelectionException("Choose a PNG, JPEG, GIF or WebP image");
        return data;
    }

    /** The media type from the file's first bytes. */
    static String contentType(byte[] data) {
        String format = format(data);
        return format.isEmpty() ? "application/octet-stream" : "image/" + (format.equals("jpg") ? "jpeg" : format);
    }

    /** png, jpg, gif or webp from the magic bytes, or empty. */
    static String format(byte[] d) {
        if (d.length >= 8 && (d[0] & 255) == 0x89 && d[1] == 'P' && d[2] == 'N' && d[3] == 'G') return "png";
        if (d.length >= 3 && (d[0] & 255) == 0xFF && (d[1] & 255) == 0xD8 && (d[2] & 255) == 0xFF) return "jpg";
        if (d.length >= 6 && d[0] == 'G' && d[1] == 'I' && d[2] == 'F' && d[3] == '8') return "gif";
        if (d.length >= 12 && d[0] == 'R' && d[1] == 'I' && d[2] == 'F' && d[3] == 'F' && d[8] == 'W' && d[9] == 'E' && d[10] == 'B' && d[11] == 'P') return "webp";
        return "";
    }
}
