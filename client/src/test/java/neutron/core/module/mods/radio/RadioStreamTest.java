package neutron.core.module.mods.radio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioFormat;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import neutron.stubs.radio.RadioStation;

class RadioStreamTest {
    /** Collects what would go to the speakers. */
    static final class Captured implements RadioStream.Output {
        /**
         * format and closed are volatile and write and data are synchronized, because the test
         * thread reads them while the stream delivers.
         */
        volatile AudioFormat format;
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        volatile boolean closed;

        @Override public void open(AudioFormat format) { this.format = format; }
        @Override public synchronized void write(byte[] data, int length) { bytes.write(data, 0, length); }
        @Override public void close() { closed = true; }
        synchronized byte[] data() { return bytes.toByteArray(); }
    }

    @Test
    void playsTheStationsToneAtTheSetVolumeUntilStopped(@TempDir Path dir) throws Exception {
        try (RadioStation station = new RadioStation(0)) {
            Path file = dir.resolve("radio-url.txt");
            // The comment line, the blank line and the leading spaces must all be passed over for
            // readUrl to find the URL.
            Files.writeString(file, "# my station\n\n  http://127.0.0.1:" + station.port() + "/live.wav?tone=500&rate=8000\n");
            Captured speakers = new Captured();
            List<String> log = new ArrayList<>();
            // The volume supplier returns 0.5, and any message sent to log::add ends up in the
            // list that must stay empty.
            RadioStream stream = new RadioStream(URI.create(RadioStream.readUrl(file)), speakers, () -> 0.5, log::add);
            stream.start();
            long deadline = System.currentTimeMillis() + 5000;
            while (speakers.data().length < 16000 && System.currentTimeMillis() < deadline) Thread.sleep(20);
            byte[] pcm = speakers.data();
            assertEquals(8000f, speakers.format.getSampleRate());
            assertEquals(16, speakers.format.getSampleSizeInBits());
            // One second of a 500 Hz tone crosses zero upwards 500 times; the stand-in sends
            // amplitude 12000, halved by the volume.
            int crossings = 0, peak = 0;
            for (int i = 2; i + 1 < 16000; i += 2) {
                // Samples are little-endian: the low byte is masked to unsigned and the high byte
                // keeps the sign, and the cast to short restores negative values.
                int before = (short) ((pcm[i - 1] << 8) | (pcm[i - 2] & 0xFF));
                int now = (short) ((pcm[i + 1] << 8) | (pcm[i] & 0xFF));
                // An upward crossing is a step from a negative sample to zero or above, counted
                // once per cycle of the tone.
                if (before < 0 && now >= 0) crossings++;
                peak = Math.max(peak, Math.abs(now));
            }
            assertEquals(500, crossings, 2);
            // 12000 scaled by the 0.5 volume gives a peak of 6000.
            assertEquals(6000, peak, 30);

            stream.stop();
            // Stopping is waited for up to 5 more seconds, until the stream no longer plays and
            // the station has dropped its connection.
            while ((stream.playing() || station.listeners() > 0) && System.currentTimeMillis() < deadline + 5000) {
                Thread.sleep(20);
            }
            assertTrue(speakers.closed);
            assertEquals(0, station.listeners());
            assertTrue(log.isEmpty(), log.toString());
        }
    }

    @Test
    void noFileOrOnlyCommentsMeansNoStation(@TempDir Path dir) throws IOException {
        // A null path, a missing file and a file holding only a comment and blank space all give
        // null.
        assertNull(RadioStream.readUrl(null));
        assertNull(RadioStream.readUrl(dir.resolve("missing.txt")));
        Path file = Files.writeString(dir.resolve("radio-url.txt"), "# none yet\n   \n");
        assertNull(RadioStream.readUrl(file));
    }
}
