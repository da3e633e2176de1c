/*
 * add takes an item id, a stack size, a block flag and a splash-healing flag. Totals sum per id,
 * so 16 + 5 arrows give 21; a zero-size stack adds nothing, and an id never added gives 0.
 */
package neutron.core.module.mods.itemcounter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ItemCountsTest {
    @Test
    void sumsStacksPerIdAndCountsBlocksAndSplashHealingButNotEmptyStacks() {
        ItemCounts counts = new ItemCounts();
        counts.add(262, 16, false, false);
        counts.add(262, 5, false, false);
        counts.add(1, 64, true, false);
        counts.add(4, 0, true, false);
        counts.add(373, 2, false, true);
        assertEquals(21, counts.total(262));
        assertEquals(0, counts.total(368));
        assertEquals(64, counts.blocks());
        assertEquals(2, counts.splashHealing());
        assertEquals(0, counts.total(4));
    }
}
