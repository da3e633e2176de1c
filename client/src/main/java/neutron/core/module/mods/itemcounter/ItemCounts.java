/*
 * One scan of the player's main inventory as the Item Counter shows it: stack sizes summed per
 * numeric item ID, plus the number of block items and of splash healing potions. Built by
 * ItemCounterInventory one stack at a time and read afterwards; a fresh instance is made per scan.
 */
package neutron.core.module.mods.itemcounter;

import java.util.HashMap;
import java.util.Map;

public final class ItemCounts {
    private final Map<Integer, Long> totals = new HashMap<>();
    private long splashHealing;
    private long blocks;

    ItemCounts() {
    }

    /**
     * Adds one stack. A stack with no items (size zero or below, which the game leaves behind for
     * a moment after using the last item) counts nothing, not even towards blocks or potions.
     */
    void add(int id, int size, boolean block, boolean splashHealingPotion) {
        if (size <= 0) return;
        totals.merge(id, (long) size, Long::sum);
        if (block) blocks += size;
        if (splashHealingPotion) splashHealing += size;
    }

    /** Items with this ID across the whole main inventory; 0 when there are none. */
    public long total(int id) {
        return totals.getOrDefault(id, 0L);
    }

    /** Splash potions with instant health; 0 when the scan was made without checking potions. */
    public long splashHealing() {
        return splashHealing;
    }

    /** All block items, whatever their ID. */
    public long blocks() {
        return blocks;
    }
}
