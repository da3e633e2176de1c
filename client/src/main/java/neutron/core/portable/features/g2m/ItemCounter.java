/*
 * Builds the portable Item Counter on HudFeature. tick walks the inventory port once, adding each
 * stack to a per-ID total and, when flagged, to the block and healing-potion totals. collect later
 * turns those totals into rows, with the fixed items first and then the filtered custom IDs. The
 * sampled flag keeps collect from emitting rows before a tick has completed, or after disable or a
 * fresh tick has cleared the counts.
 */
package neutron.core.portable.features.g2m;

import java.util.LinkedHashMap;
import java.util.Map;

import neutron.core.features.itemcounter.CustomItemIds;
import neutron.core.ui.hud.HudLayout;
import neutron.spi.VersionAdapter;
import neutron.spi.port.G2mInventory;

final class ItemCounter extends HudFeature<G2mInventory> {
    private final Map<Integer, Long> totals = new LinkedHashMap<>();
    private long blocks;
    private long healing;
    private boolean sampled;

    ItemCounter(VersionAdapter adapter) {
        super("Item Counter", adapter, G2mInventory.class, HudLayout.Anchor.TOP_RIGHT, -18, 65,
                80, 24, Plate.ITEM, "{label} {value}", new Class<?>[0]);
        define("Arrows", true);
        define("Golden Apples", true);
        define("Ender Pearls", true);
        define("Splash Healing Potions", true);
        define("Blocks", true);
        define("Grouped", false);
        for (int i = 1; i <= 5; i++) define("Custom Item ID " + i, 0);
    }

    @Override public void tick() {
        clearCounts();
        if (!adapter.game().isInWorld()) return;
        // One stack can add to blocks, healing and its own ID total at once. Stacks with zero or
        // negative counts add nothing.
        port.visit((id, count, block, healingPotion) -> {
            if (count <= 0) return;
            if (block) blocks += count;
            if (healingPotion) healing += count;
            // Items with ID 0 or below still count toward blocks and healing but get no per-ID
            // total.
            if (id > 0) totals.put(id, totals.getOrDefault(id, 0L) + count);
        });
        sampled = true;
    }

    @Override public void disable() { clearCounts(); }

    private void clearCounts() {
        sampled = false;
        totals.clear();
        healing = 0L;
        blocks = 0L;
    }

    @Override boolean columns() { return true; }

    @Override void collect() {
        // Without a completed sample there are no rows at all, not even zero counts.
        if (!sampled) return;
        Map<Integer, String> visible = new LinkedHashMap<>();
        if (flag("Arrows")) visible.put(262, "Arrows");
        if (flag("Golden Apples")) visible.put(322, "Golden Apples");
        if (flag("Ender Pearls")) visible.put(368, "Ender Pearls");
        for (Map.Entry<Integer, String> e : visible.entrySet())
            item(e.getValue(), totals.getOrDefault(e.getKey(), 0L));
        if (flag("Splash Healing Potions")) item("Splash Healing Potions", healing);
        if (flag("Blocks")) item("Blocks", blocks);
        int[] configured = new int[5];
        for (int i = 0; i < configured.length; i++)
            configured[i] = integer("Custom Item ID " + (i + 1), 0, 32767);
        for (int id : CustomItemIds.select(flag("Arrows"), flag("Golden Apples"),
                flag("Ender Pearls"), configured)) {
            String name = port.name(id);
            // A null or empty port name falls back to a numbered label, for example "Item #5".
            item(name == null || name.isEmpty() ? "Item #" + id : name, totals.getOrDefault(id, 0L));
        }
    }

    private void item(String name, long count) {
        String total = Long.toString(count);
        row(name, total, color("Color"), new String[]{"item", name, "count", total});
    }

    /**
     * Each row gets its own plate unless Grouped is on.
     */
    @Override boolean separatePlates() { return !flag("Grouped"); }
}
