/*
 * Plays one internet radio stream on a daemon thread: opens the URL, lets javax.sound decode it
 * (WAV, AU or AIFF carrying PCM; anything the JDK can turn into 16-bit signed PCM), scales the
 * samples by the current volume and writes them to an Output, the speakers by default. Stopping
 * closes the connection so a blocked read ends at once. The stream ends by itself when the station
 * hangs up or cannot be decoded, and the reason goes to the log.
 */
package neutron.core.module.mods.radio;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Consumer;
import java.util.function.DoubleSupplier;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.UnsupportedAudioFileException;

final class RadioStream {
    private static final int TIMEOUT_MILLIS = 10_000;

    /** Where decoded audio goes. */
    interface Output {
        void open(AudioFormat format) throws LineUnavailableException;

        void write(byte[] data, int length);

        void close();
    }

    private final URI uri;
    private final Output output;
    private final DoubleSupplier volume;
    private final Consumer<String> log;
    private volatile boolean stopped;
    private volatile InputStream connection;
    private Thread thread;

    /** volume is read for every buffer, 0 silent to 1 as sent. */
    RadioStream(URI uri, Output output, DoubleSupplier volume, Consumer<String> log) {
        this.uri = uri;
        this.output = output;
        this.volume = volume;
        this.log = log;
    }

    void start() {
        thread = new Thread(this::play, "Neutron Radio");
        thread.setDaemon(true);
        thread.start();
    }

    /** Ends playback; returns without waiting for the thread. */
    void stop() {
        stopped = true;
        InputStream open = connection;
        if (open != null) {
            try {
                open.close();
            } catch (IOException ignored) {
                // closing only unblocks the reader
            }
        }
    }

    /** Whether the playback thread is still running. */
    boolean playing() {
        return thread != null && thread.isAlive();
    }

    private void play() {
        try {
            URLConnection link = uri.toURL().openConnection();
            link.setConnectTimeout(TIMEOUT_MILLIS);
            link.setReadTimeout(TIMEOUT_MILLIS);
            if (link instanceof HttpURLConnection http && http.getResponseCode() != 200) {
                throw new IOException("HTTP " + http.getResponseCode());
            }
            connection = link.getInputStream();
            if (stopped) return;
            try (AudioInputStream decoded = pcm(AudioSystem.getAudioInputStream(new BufferedInputStream(connection)))) {
                AudioFormat format = decoded.getFormat();
                output.open(format);
                try {
                    byte[] buffer = new byte[format.getFrameSize() * Math.max(1, (int) (format.getFrameRate() / 20))];
                    int read;
                    while (!stopped && (read = decoded.read(buffer)) > 0) {
                        scale(buffer, read, format, volume.getAsDouble());
                        output.write(buffer, read);
                    }
                } finally {
                    output.close();
                }
            }
            if (!stopped) log.accept("stream ended: " + uri);
        } catch (IOException | UnsupportedAudioFileException | LineUnavailableException | RuntimeException failed) {
            if (!stopped) log.accept("stream failed: " + uri + ": " + failed);
        } finally {
            InputStream open = connection;
            if (open != null) {
                try {
                    open.close();
                } catch (IOException ignored) {
                    // the stream is done with either way
                }
            }
        }
    }

    /** The stream as 16-bit signed PCM, converted when the source is in another encoding or size. */
    static AudioInputStream pcm(AudioInputStream source) {
        AudioFormat format = source.getFormat();
        if (format.getEncoding() == AudioFormat.Encoding.PCM_SIGNED && format.getSampleSizeInBits() == 16) {
            return source;
        }
        AudioFormat target = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, format.getSampleRate(), 16,
                format.getChannels(), format.getChannels() * 2, format.getSampleRate(), false);
        return AudioSystem.getAudioInputStream(target, source);
    }

    /**
     * Multiplies each 16-bit sample by volume (clamped to 0..1) in place, in the byte order of the
     * format; volume 1 leaves the data as it is.
     */
    static void scale(byte[] data, int length, AudioFormat format, double volume) {
        double factor = Math.max(0.0, Math.min(1.0, volume));
        if (factor == 1.0) return;
        boolean big = format.isBigEndian();
        for (int i = 0; i + 1 < length; i += 2) {
            int high = big ? i : i + 1, low = big ? i + 1 : i;
            int sample = (short) ((data[high] << 8) | (data[low] & 0xFF));
            int scaled = (int) Math.round(sample * factor);
            data[high] = (byte) (scaled >> 8);
            data[low] = (byte) scaled;
        }
    }

    /**
     * The stream URL in the radio URL file: its first line that is neither blank nor a "#" comment,
     * trimmed. Null when there is no file or no such line.
     */
    static String readUrl(Path file) throws IOException {
        if (file == null || !Files.isRegularFile(file)) return null;
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            String text = line.trim();
            if (!text.isEmpty() && !text.startsWith("#")) return text;
        }
        return null;
    }

    /** The default output: a sound card line in the stream's format. */
    static Output speakers() {
        return new Output() {
            private SourceDataLine line;

            @Override
            public void open(AudioFormat format) throws LineUnavailableException {
                try {
                    line = AudioSystem.getSourceDataLine(format);
                } catch (IllegalArgumentException noDevice) {
                    throw new LineUnavailableException("No audio output for " + format);
                }
                line.open(format);
                line.start();
            }

            @Override
            public void write(byte[] data, int length) {
                line.write(data, 0, length);
            }

            @Override
            public void close() {
                line.stop();
                line.close();
            }
        };
    }
}
