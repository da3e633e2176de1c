/*
 * Round-trips replay files: a Writer stores timed frames and metadata, read returns a Recording of
 * frames and meta, and list scans a folder for finished files. Each test works in its own
 * temporary folder, so files from one test never reach another.
 */
package neutron.core.replay;

import static org.junit.jupiter.api.Assertions.*;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ReplayFileTest {
    @TempDir Path dir;

    @Test
    void writtenFramesAndMetadataReadBackInOrder() throws Exception {
        // The replays folder does not exist yet, so the Writer has to create it before writing.
        Path file = dir.resolve("replays").resolve("a" + ReplayFile.EXTENSION);
        try (ReplayFile.Writer out = new ReplayFile.Writer(file, "play.test", false, 1000L)) {
            // frame joins a packet id and a payload; for id 300 the payload starts at offset 2, as
            // the check on frames.get(1) shows.
            out.write(0, ReplayFile.frame(1, new byte[]{9}));
            out.write(250, ReplayFile.frame(300, new byte[]{1, 2}));
            // An earlier time than the last frame's is raised to it.
            out.write(200, new byte[]{5});
            out.cameraStart(new double[]{1, 64, 2, 90, 10});
            // Only the first camera start is kept.
            out.cameraStart(new double[]{7, 7, 7, 7, 7});
        }
        ReplayFile.Recording read = ReplayFile.read(file);
        assertEquals(3, read.frames.size());
        assertEquals(1, ReplayFile.packetId(read.frames.get(0).data));
        assertEquals(300, ReplayFile.packetId(read.frames.get(1).data));
        assertArrayEquals(new byte[]{1, 2}, java.util.Arrays.copyOfRange(read.frames.get(1).data, 2, 4));
        assertEquals(250, read.frames.get(2).time);
        // The duration is the last frame's time, 250, after the late frame was raised.
        assertEquals(250, read.meta.duration);
        assertEquals("play.test", read.meta.serverName);
        assertFalse(read.meta.singleplayer);
        assertArrayEquals(new double[]{1, 64, 2, 90, 10}, read.meta.cameraStart);
    }

    @Test
    void cutShortRecordingEndsAtLastWholeFrame() throws Exception {
        Path file = dir.resolve("cut" + ReplayFile.EXTENSION);
        // A hand-built file: metadata without a camera start, and a recording whose second write
        // is shorter than a whole record needs.
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(file))) {
            zip.putNextEntry(new ZipEntry("metaData.json"));
            zip.write("{\"date\": 5, \"duration\": 40}".getBytes());
            zip.putNextEntry(new ZipEntry("recording.tmcpr"));
            OutputStream out = zip;
            out.write(new byte[]{0, 0, 0, 10, 0, 0, 0, 1, 42});
            out.write(new byte[]{0, 0, 0, 20, 0, 0, 0, 9, 1, 2});
        }
        ReplayFile.Recording read = ReplayFile.read(file);
        // The partial record is dropped rather than failing the read.
        assertEquals(1, read.frames.size());
        assertEquals(10, read.frames.get(0).time);
        assertNull(read.meta.cameraStart);
    }

    @Test
    void listSkipsUnfinishedFilesAndPutsNewestFirst() throws Exception {
        // Closing with no frames still writes metadata, so this file is listed.
        new ReplayFile.Writer(dir.resolve("old" + ReplayFile.EXTENSION), "", true, 10L).close();
        new ReplayFile.Writer(dir.resolve("new" + ReplayFile.EXTENSION), "", true, 20L).close();
        // Still being written: no metadata yet.
        ReplayFile.Writer open = new ReplayFile.Writer(dir.resolve("open" + ReplayFile.EXTENSION), "", true, 30L);
        open.write(0, new byte[]{1});
        // A file with the extension that is not a zip is skipped without throwing.
        Files.writeString(dir.resolve("broken" + ReplayFile.EXTENSION), "not a zip");
        List<ReplayFile.Entry> entries = ReplayFile.list(dir);
        // Newest first by the constructor's last argument: 20 before 10; "open" and "broken" are
        // left out.
        assertEquals(List.of("new", "old"), entries.stream().map(ReplayFile.Entry::name).toList());
        open.close();
        // A folder that does not exist gives an empty list.
        assertTrue(ReplayFile.list(dir.resolve("missing")).isEmpty());
    }
}
