/*
 * Feeds ItemChanges snapshots of item counts by name, each with a time and a display duration,
 * then asks which changes are still visible. The first snapshot only sets the baseline, and each
 * later one is compared with the one before, so a missing name counts as losing its whole amount.
 * A null snapshot clears the baseline, and the next snapshot starts fresh.
 */
package neutron.core.module.mods.itemtracker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ItemChangesTest {
    private static final long SHOWN = 5000;

    @Test
    void firstSnapshotIsTheBaselineAndGainsAndLossesAreShown() {
        ItemChanges changes = new ItemChanges();
        changes.update(Map.of("Arrow", 10L, "Ender Pearl", 2L), 0, SHOWN);
        assertTrue(changes.visible(0, SHOWN).isEmpty());
        changes.update(Map.of("Arrow", 13L), 100, SHOWN);
        List<ItemChanges.Change> rows = changes.visible(100, SHOWN);
        assertEquals(2, rows.size());
        assertEquals(Map.of("Arrow", 3L, "Ender Pearl", -2L),
                Map.of(rows.get(0).name(), rows.get(0).amount(), rows.get(1).name(), rows.get(1).amount()));
    }

    @Test
    void changesToAShownItemAddUpCancelOutAndExpire() {
        ItemChanges changes = new ItemChanges();
        changes.update(Map.of("Arrow", 10L, "Stone", 1L), 0, SHOWN);
        changes.update(Map.of("Arrow", 11L, "Stone", 1L), 1000, SHOWN);
        changes.update(Map.of("Arrow", 12L, "Stone", 1L), 4000, SHOWN);
        // The second gain joins the first and restarts its time.
        assertEquals(List.of(new ItemChanges.Change("Arrow", 2, 4000)), changes.visible(5500, SHOWN));
        assertTrue(changes.visible(9000, SHOWN).isEmpty());
        // Moving a stone to the cursor and back is no change at all.
        changes.update(Map.of("Arrow", 12L), 9100, SHOWN);
        changes.update(Map.of("Arrow", 12L, "Stone", 1L), 9200, SHOWN);
        // The stone's −1 and +1 cancel to 0, and a zero change is not shown.
        assertTrue(changes.visible(9200, SHOWN).isEmpty());
        // No player: the next snapshot is a new baseline.
        changes.update(null, 9300, SHOWN);
        changes.update(Map.of("Arrow", 1L), 9400, SHOWN);
        assertTrue(changes.visible(9400, SHOWN).isEmpty());
    }
}
