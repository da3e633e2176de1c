/*
 * Tests QuickplayModes.load on a temporary file. The first call writes a sample list and returns
 * its eight entries. A later call reads an edited file and keeps only well-formed label = command
 * rows, with the label and command trimmed.
 */
package neutron.core.features.quickplay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class QuickplayModesTest {
    @Test
    void firstLoadWritesTheSampleAndLaterLoadsKeepOnlyValidRows(@TempDir Path dir) throws Exception {
        // The neutron subdirectory does not exist yet, so the first load must create it along with
        // the file.
        Path file = dir.resolve("neutron/quickplay.txt");
        List<QuickplayModes.Entry> sample = QuickplayModes.load(file);
        assertTrue(Files.exists(file));
        assertEquals(8, sample.size());
        assertEquals("Bed Wars Solo", sample.get(0).label);
        assertEquals("/play bedwars_eight_one", sample.get(0).command);

        // The split is at the first '='; a command without text right after the slash, a row
        // without '=', an empty label and a comment are skipped.
        Files.write(file, List.of("# my modes", "Duel = /play duels_classic_duel a=b", "Bad = / play",
                "No separator", " = /play murder_classic", "Murder = /play murder_classic"));
        // Trace: the comment, "Bad" (a space after the slash), the row with no '=', and the row
        // with an empty label are dropped, leaving Duel and Murder.
        List<QuickplayModes.Entry> edited = QuickplayModes.load(file);
        assertEquals(2, edited.size());
        assertEquals("Duel", edited.get(0).label);
        // Only the first '=' splits the row, so the later "a=b" stays in the command.
        assertEquals("/play duels_classic_duel a=b", edited.get(0).command);
        assertEquals("/play murder_classic", edited.get(1).command);
    }
}
