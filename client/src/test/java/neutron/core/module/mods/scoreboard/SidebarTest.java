package neutron.core.module.mods.scoreboard;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Which sidebar rows show, and in which order. */
class SidebarTest {

    @Test
    void hiddenHoldersAreDroppedAndTheHighestFifteenShowHighestFirst() {
        List<String> scores = new ArrayList<>();
        // Sorted lowest first, as the game hands them out: "#hidden" and a null holder stay out.
        scores.add("#hidden");
        scores.add(null);
        for (int i = 1; i <= 17; i++) scores.add("line" + i);
        List<Sidebar.Row> rows = Sidebar.visibleRows(scores, score -> score,
                (score, name) -> new Sidebar.Row("§a" + name, scores.indexOf(score)));
        assertEquals(Sidebar.MAX_ROWS, rows.size());
        assertEquals("§aline17", rows.get(0).name);
        assertEquals("18", rows.get(0).points);
        assertEquals("§aline3", rows.get(14).name);
    }
}
