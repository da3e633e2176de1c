/*
 * Filters an Item Counter's configured item IDs, keeping input order. It drops zero and negative
 * IDs, IDs already shown as enabled fixed rows, and repeats.
 */
package neutron.core.features.itemcounter;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

public final class CustomItemIds {
    private CustomItemIds() {
    }

    /**
     * Applies "positive, not already counted, first occurrence only" rules shared by every Item Counter.
     * Fixed items are considered first; the result is never longer than the configured slots.
     */
    public static int[] select(boolean arrows, boolean goldenApples, boolean enderPearls,
                               int[] configuredIds) {
        // Seeded with the enabled fixed IDs, so configured {262, 0, 5, 5} with arrows on yields
        // {5}.
        Set<Integer> handled = new LinkedHashSet<>();
        if (arrows) handled.add(262);
        if (goldenApples) handled.add(322);
        if (enderPearls) handled.add(368);
        int[] selected = new int[configuredIds.length];
        int count = 0;
        for (int id : configuredIds) {
            if (id > 0 && handled.add(id)) selected[count++] = id;
        }
        return Arrays.copyOf(selected, count);
    }
}
