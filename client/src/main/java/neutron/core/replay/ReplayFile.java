/*
 * The replay file that Replay Mod and Rewind write and the Replay Viewer reads: a zip holding
 * recording.tmcpr, the packet frames in arrival order, and metaData.json. Each frame is its time
 * in milliseconds since the recording began, its length, then the bytes (var-int packet id and
 * packet data, as the game decodes them), the two ints big-endian. The metadata is written last,
 * when the recording is closed, so its duration and camera start are known by then.
 */
package neutron.core.replay;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import neutron.core.module.config.Json;

/** Writes and reads replay files. */
public final class ReplayFile {
    public static final String EXTENSION = ".mcpr";
    static final String RECORDING = "recording.tmcpr";
    static final String META = "metaData.json";
    /** Protocol of the game version the frames belong to (1.8.9). */
    static final int PROTOCOL = 47;

    private ReplayFile() {}

    /** What a replay says about itself. */
    public static final class Meta {
        public final String serverName;
        public final boolean singleplayer;
        /** Wall-clock start, epoch milliseconds. */
        public final long date;
        /** Time of the last frame, in milliseconds. */
        public final int duration;
        /** Camera start as x, y, z, yaw, pitch, or null when the recording had no player. */
        public final double[] cameraStart;

        public Meta(String serverName, boolean singleplayer, long date, int duration, double[] cameraStart) {
            this.serverName = serverName == null ? "" : serverName;
            this.singleplayer = singleplayer;
            this.date = date;
            this.duration = duration;
            this.cameraStart = cameraStart;
        }
    }

    /** One recorded packet frame. */
    public static final class Frame {
        public final int time;
        public final byte[] data;

        public Frame(int time, byte[] data) {
            this.time = time;
            this.data = data;
        }
    }

    /** A whole replay, loaded for playback. */
    public static final class Recording {
        public final Meta meta;
        /** In time order. */
        public final List<Frame> frames;

        Recording(Meta meta, List<Frame> frames) {
            this.meta = meta;
            this.frames = Collections.unmodifiableList(frames);
        }
    }

    /** A replay in the folder, for the list. */
    public static final class Entry {
        public final Path file;
        public final Meta meta;

        Entry(Path file, Meta meta) {
            this.file = file;
            this.meta = meta;
        }

        /** The file name without the extension. */
        public String name() {
            String name = file.getFileName().toString();
            return name.substring(0, name.length() - EXTENSION.length());
        }
    }

    /**
     * Writes one replay. Frames go straight into the zip; close adds the metadata. Writes may come
     * from the network thread while close comes from the game thread, so every call is
     * synchronized.
     */
    public static final class Writer implements Closeable {
        private final Path file;
        private final ZipOutputStream zip;
        private final DataOutputStream out;
        private final String serverName;
        private final boolean singleplayer;
        private final long date;
        private double[] cameraStart;
        private int lastTime;
        private boolean closed;

        public Writer(Path file, String serverName, boolean singleplayer, long date) throws IOException {
            Files.createDirectories(file.toAbsolutePath().getParent());
            this.file = file;
            this.zip = new ZipOutputStream(new BufferedOutputStream(Files.newOutputStream(file)));
            this.serverName = serverName;
            this.singleplayer = singleplayer;
            this.date = date;
            zip.putNextEntry(new ZipEntry(RECORDING));
            this.out = new DataOutputStream(zip);
        }

        public Path file() { return file; }

        /**
         * Appends a frame. A time earlier than the previous frame's is raised to it, so the frames
         * stay in order when clocks disagree.
         */
        public synchronized void write(int time, byte[] frame) throws IOException {
            if (closed) throw new IOException("Replay already closed");
            time = Math.max(time, lastTime);
            out.writeInt(time);
            out.writeInt(frame.length);
            out.write(frame);
            lastTime = time;
        }

        /** Sets where the camera starts; the first pose given is kept. */
        public synchronized void cameraStart(double[] pose) {
            if (cameraStart == null && pose != null) cameraStart = pose.clone();
        }

        /** Finishes the frames and writes the metadata; the duration is the last frame's time. */
        @Override
        public synchronized void close() throws IOException {
            if (closed) return;
            closed = true;
            try {
                out.flush();
                zip.closeEntry();
                zip.putNextEntry(new ZipEntry(META));
                zip.write(Json.toJson(metaJson(new Meta(serverName, singleplayer, date, lastTime, cameraStart)))
                        .getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            } finally {
                zip.close();
            }
        }
    }

    /** Loads a replay's metadata and every frame. */
    public static Recording read(Path file) throws IOException {
        try (ZipFile zip = new ZipFile(file.toFile())) {
            Meta meta = meta(zip);
            ZipEntry recording = zip.getEntry(RECORDING);
            if (recording == null) throw new IOException(file.getFileName() + " has no recording");
            List<Frame> frames = new ArrayList<>();
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(zip.getInputStream(recording)))) {
                while (true) {
                    int time;
                    try {
                        time = in.readInt();
                    } catch (EOFException end) {
                        break;
                    }
                    int length = in.readInt();
                    if (length < 0) throw new IOException("Bad frame length " + length);
                    byte[] data = new byte[length];
                    // A frame cut short (a recording the game could not close) ends the replay.
                    try {
                        in.readFully(data);
                    } catch (EOFException cut) {
                        break;
                    }
                    frames.add(new Frame(time, data));
                }
            }
            return new Recording(meta, frames);
        }
    }

    /** Reads only the metadata. */
    public static Meta meta(Path file) throws IOException {
        try (ZipFile zip = new ZipFile(file.toFile())) {
            return meta(zip);
        }
    }

    /**
     * The replays in a folder, newest first. Files that are not readable replays (one still being
     * written, a broken zip) are left out; a missing folder gives an empty list.
     */
    public static List<Entry> list(Path folder) {
        List<Entry> entries = new ArrayList<>();
        if (folder == null || !Files.isDirectory(folder)) return entries;
        try (DirectoryStream<Path> files = Files.newDirectoryStream(folder, "*" + EXTENSION)) {
            for (Path file : files) {
                try {
                    entries.add(new Entry(file, meta(file)));
                } catch (IOException | RuntimeException unreadable) {
                    // Not a finished replay.
                }
            }
        } catch (IOException unreadable) {
            return entries;
        }
        entries.sort((a, b) -> Long.compare(b.meta.date, a.meta.date));
        return entries;
    }

    private static Meta meta(ZipFile zip) throws IOException {
        ZipEntry entry = zip.getEntry(META);
        if (entry == null) throw new IOException("No replay metadata");
        Object parsed;
        try (InputStream in = zip.getInputStream(entry)) {
            parsed = Json.parse(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (Json.ParseException error) {
            throw new IOException("Bad replay metadata: " + error.getMessage());
        }
        if (!(parsed instanceof Map)) throw new IOException("Bad replay metadata");
        Map<?, ?> json = (Map<?, ?>) parsed;
        double[] camera = null;
        if (json.get("cameraStart") instanceof List) {
            List<?> values = (List<?>) json.get("cameraStart");
            if (values.size() == 5) {
                camera = new double[5];
                for (int i = 0; i < 5; i++) camera[i] = number(values.get(i));
            }
        }
        return new Meta(json.get("serverName") instanceof String ? (String) json.get("serverName") : "",
                Boolean.TRUE.equals(json.get("singleplayer")),
                (long) number(json.get("date")), (int) number(json.get("duration")), camera);
    }

    private static double number(Object value) {
        return value instanceof Number ? ((Number) value).doubleValue() : 0;
    }

    private static Map<String, Object> metaJson(Meta meta) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("singleplayer", meta.singleplayer);
        json.put("serverName", meta.serverName);
        json.put("duration", meta.duration);
        json.put("date", meta.date);
        json.put("mcversion", "1.8.9");
        json.put("protocol", PROTOCOL);
        json.put("generator", "Neutron");
        if (meta.cameraStart != null) {
            List<Object> camera = new ArrayList<>();
            for (double value : meta.cameraStart) camera.add(value);
            json.put("cameraStart", camera);
        }
        return json;
    }

    /** A frame of the packet id, as a var-int, followed by the packet data. */
    public static byte[] frame(int packetId, byte[] data) {
        byte[] id = new byte[5];
        int length = 0;
        int value = packetId;
        do {
            int bits = value & 0x7f;
            value >>>= 7;
            id[length++] = (byte) (value != 0 ? bits | 0x80 : bits);
        } while (value != 0);
        byte[] frame = new byte[length + data.length];
        System.arraycopy(id, 0, frame, 0, length);
        System.arraycopy(data, 0, frame, length, data.length);
        return frame;
    }

    /** The packet id at the front of a frame (a var-int), or -1 when the frame is cut short. */
    public static int packetId(byte[] frame) {
        int value = 0;
        for (int i = 0; i < Math.min(5, frame.length); i++) {
            value |= (frame[i] & 0x7f) << (7 * i);
            if ((frame[i] & 0x80) == 0) return value;
        }
        return -1;
    }
}
