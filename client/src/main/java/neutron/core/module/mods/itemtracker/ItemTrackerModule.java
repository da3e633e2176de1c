/*
 * Shows items as they enter or leave the inventory ("+3 Arrow" in green, "-1 Ender Pearl" in
 * red), each for a few seconds. Every tick the inventory totals are read through the
 * ItemTrackerInventory and handed to ItemChanges, which keeps the rows; a new world starts over
 * so the new inventory is not shown as a change. Drawing only reads the rows.
 */
package neutron.core.module.mods.itemtracker;

import java.util.List;

import neutron.core.game.GameAccess;
import neutron.core.module.Category;
import neutron.core.module.ModuleManager;
import neutron.core.module.hud.HudElement;
import neutron.core.module.hud.HudFormat;
import neutron.core.module.settings.ColorSetting;
import neutron.core.module.settings.NumberSetting;
import neutron.core.ui.hud.HudLayout;
import neutron.core.ui.render.Renderer;

public final class ItemTrackerModule extends HudElement {
    private final HudFormat display = new HudFormat(this, null, "", "{value} {item}",
            "Each change: {value} amount with sign, {item} item name, {label} label");
    private final NumberSetting duration = register(new NumberSetting("Duration (s)", 1, 30, 1, 5));
    private final NumberSetting maxRows = register(new NumberSetting("Max Rows", 1, 20, 1, 8));
    private final ColorSetting gainColor = register(new ColorSetting("Gain Color", 0xFF55FF55));
    private final ColorSetting lossColor = register(new ColorSetting("Loss Color", 0xFFFF5555));
    /** Null only when registered without a game. */
    private final ItemTrackerInventory inventory;
    private final ItemChanges changes = new ItemChanges();
    private Object world;

    private ItemTrackerModule(GameAccess game, ItemTrackerInventory inventory) {
        super(game, "Item Tracker", "Shows items you gain and lose.", Category.HUD,
                96, 50, HudLayout.Anchor.RIGHT, -18, 0, -1);
        this.inventory = inventory;
    }

    /** Registered without a game, or with a game that can read the inventory. */
    public static void register(ModuleManager modules, GameAccess game) {
        ItemTrackerInventory inventory = game == null ? null : game.itemTrackerInventory();
        if (game == null || inventory != null) modules.register(new ItemTrackerModule(game, inventory));
    }

    @Override
    public void onTick() {
        try {
            Object current = game.isInWorld() ? inventory.world() : null;
            if (current != world) {
                changes.reset();
                world = current;
            }
            changes.update(current == null ? null : inventory.snapshot(), now(), durationMillis());
        } catch (ReflectiveOperationException error) {
            throw new IllegalStateException("Could not read the inventory", error);
        }
    }

    @Override
    protected void onDisable() {
        changes.reset();
        world = null;
    }

    @Override
    protected void drawHud(Renderer r, int w, int h, float partialTicks) {
        if (!game.isInWorld()) return;
        List<ItemChanges.Change> rows = changes.visible(now(), durationMillis());
        // The newest rows are kept when there are more than Max Rows.
        int shown = Math.min(rows.size(), (int) maxRows.getDouble());
        HudFormat.Line[] lines = new HudFormat.Line[shown];
        int[] colors = new int[shown];
        for (int i = 0; i < shown; i++) {
            ItemChanges.Change change = rows.get(rows.size() - shown + i);
            lines[i] = display.row("", (change.amount() > 0 ? "+" : "") + change.amount(), "item", change.name());
            colors[i] = 0xFF000000 | (change.amount() > 0 ? gainColor.get() : lossColor.get());
        }
        drawValues(r, w, h, r.value, display, colors, lines);
    }

    private long durationMillis() {
        return (long) (duration.getDouble() * 1000);
    }

    private static long now() {
        return System.nanoTime() / 1_000_000;
    }
}
