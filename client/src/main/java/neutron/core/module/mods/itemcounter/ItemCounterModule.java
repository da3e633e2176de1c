/*
 * Shows inventory item counts in a HUD element, one row per enabled item. Each tick, onTick asks
 * the ItemCounterInventory for counts and caches the formatted rows in rows. drawHud only reads
 * that cache, so drawing does no inventory work. The cache is emptied every tick, on disable and
 * outside a world, so old counts are never drawn. Rows sit on one shared plate or on a plate each.
 * Their text is either a left label with a right-aligned value or one templated line.
 */
package neutron.core.module.mods.itemcounter;

import java.util.ArrayList;
import java.util.List;

import neutron.core.features.itemcounter.CustomItemIds;
import neutron.core.game.GameAccess;
import neutron.core.module.Category;
import neutron.core.module.ModuleManager;
import neutron.core.module.hud.HudElement;
import neutron.core.module.hud.HudFont;
import neutron.core.module.hud.HudFormat;
import neutron.core.module.hud.HudStyle;
import neutron.core.module.settings.BoolSetting;
import neutron.core.module.settings.ColorSetting;
import neutron.core.module.settings.NumberSetting;
import neutron.core.ui.hud.HudLayout;
import neutron.core.ui.render.Renderer;

public final class ItemCounterModule extends HudElement {
    private static final int ARROW = 262;
    private static final int GOLDEN_APPLE = 322;
    private static final int ENDER_PEARL = 368;
    private static final int DEFAULT_OPACITY = 111;
    private static final float COLUMN_GAP = 12f;
    /**
     * One shared empty array stands for "nothing to show", so clearing allocates nothing.
     */
    private static final Row[] NO_ROWS = new Row[0];

    private final HudFormat display = new HudFormat(this, style, "", "{label} {value}",
            "Each item: {label} item name, {value} count, {item} {count}");
    private final ItemCounterInventory inventory;
    private final BoolSetting arrows = register(new BoolSetting("Arrows", true));
    private final BoolSetting goldenApples = register(new BoolSetting("Golden Apples", true));
    private final BoolSetting enderPearls = register(new BoolSetting("Ender Pearls", true));
    private final BoolSetting splashHealing = register(new BoolSetting("Splash Healing Potions", true));
    private final BoolSetting blocks = register(new BoolSetting("Blocks", true));
    private final NumberSetting[] customItems = new NumberSetting[5];
    private final BoolSetting grouped = register(new BoolSetting("Grouped", false));
    /**
     * Background is looked up by name among the superclass's settings instead of being registered
     * here.
     */
    private final BoolSetting background = (BoolSetting) getSetting("Background");
    private final ColorSetting backgroundColor = register(new ColorSetting("Background Color", 0xFF000000));
    private final NumberSetting backgroundOpacity = register(new NumberSetting("Background Opacity", 0, 255, 1,
            DEFAULT_OPACITY));
    private final NumberSetting radius = register(new NumberSetting("Corner Radius", 0, 32, 1, 0));
    private final BoolSetting border = register(new BoolSetting("Border", false));
    private final ColorSetting borderColor = register(new ColorSetting("Border Color", 0xFF000000));
    private final NumberSetting borderOpacity = register(new NumberSetting("Border Opacity", 0, 255, 1,
            DEFAULT_OPACITY));
    private final NumberSetting borderThickness = register(new NumberSetting("Border Thickness", 1, 3, 1, 1));
    private Row[] rows = NO_ROWS;

    private ItemCounterModule(GameAccess game, ItemCounterInventory inventory) {
        super(game, "Item Counter", "Counts inventory items. Set custom numeric item IDs to 0 to turn them off.",
                Category.HUD, 80f, 24f, HudLayout.Anchor.TOP_RIGHT, -18f, 65f, -1, HudStyle.Panel.CUSTOM, 8, 5);
        this.inventory = inventory;
        // The range starts at 0 because CustomItemIds drops non-positive IDs, which is how a slot
        // is turned off.
        for (int i = 0; i < customItems.length; i++) {
            customItems[i] = register(new NumberSetting("Custom Item ID " + (i + 1), 0, Short.MAX_VALUE, 1, 0));
        }
    }

    /**
     * With no game the module is still registered, with a null inventory. With a game, it is
     * registered only if the game supplies an item counter inventory.
     */
    public static void register(ModuleManager modules, GameAccess game) {
        ItemCounterInventory inventory = game == null ? null : game.itemCounterInventory();
        if (game == null || inventory != null) modules.register(new ItemCounterModule(game, inventory));
    }

    @Override
    public void onTick() {
        // Cleared before any early return, so being out of a world or getting null counts leaves
        // no rows.
        rows = NO_ROWS;
        if (!game.isInWorld()) return;
        try {
            ItemCounts counts = inventory.count(splashHealing.isOn());
            if (counts != null) rows = collectRows(counts);
        } catch (ReflectiveOperationException error) {
            // Reflection failures while reading the inventory are rethrown unchecked, since onTick
            // cannot declare them.
            throw new IllegalStateException("Could not read the main inventory", error);
        }
    }

    @Override
    protected void onDisable() {
        rows = NO_ROWS;
    }

    /**
     * Fixed rows always come first, in a fixed order, followed by the custom IDs that survive
     * CustomItemIds filtering.
     */
    private Row[] collectRows(ItemCounts counts) throws ReflectiveOperationException {
        List<Row> visible = new ArrayList<>();
        if (arrows.isOn()) visible.add(new Row("Arrows", counts.total(ARROW)));
        if (goldenApples.isOn()) visible.add(new Row("Golden Apples", counts.total(GOLDEN_APPLE)));
        if (enderPearls.isOn()) visible.add(new Row("Ender Pearls", counts.total(ENDER_PEARL)));
        if (splashHealing.isOn()) visible.add(new Row("Splash Healing Potions",
                counts.splashHealing()));
        if (blocks.isOn()) visible.add(new Row("Blocks", counts.blocks()));

        int[] configured = new int[customItems.length];
        // The setting's double is truncated, so a stored 12.7 becomes ID 12.
        for (int i = 0; i < customItems.length; i++) configured[i] = (int) customItems[i].getDouble();
        for (int id : CustomItemIds.select(arrows.isOn(), goldenApples.isOn(), enderPearls.isOn(), configured))
            visible.add(new Row(inventory.name(id), counts.total(id)));
        return visible.toArray(new Row[0]);
    }

    @Override
    protected void drawHud(Renderer r, int width, int height, float partialTicks) {
        if (rows.length == 0 || !game.isInWorld()) return;
        HudFont font = style.font(r, r.caption);
        // Column mode is used only with the default template and a non-empty "Item" label. The
        // name is drawn left and the count right-aligned.
        boolean columns = display.usesDefaultTemplate() && !display.label("Item").isEmpty();
        float panelWidth = boxWidth.getFloat();
        float available = panelWidth - 2f * style.padX();
        HudFormat.Line[] lines = new HudFormat.Line[rows.length];
        for (int i = 0; i < rows.length; i++) {
            Row row = rows[i];
            lines[i] = columns ? display.valueOnly(row.count)
                    : display.row(row.name, row.count,
                    new String[]{"item", row.name, "count", row.count});
            // Each line is shortened to fit the panel width minus horizontal padding on both
            // sides.
            lines[i] = lines[i].ellipsis(font, available);
        }
        boolean singlePlate = grouped.isOn();
        // Grouped rows get no padding of their own, and one padY pair wraps the whole panel. With
        // drawHeight 9, padY 2 and 3 rows, separate plates give rowHeight 13 and a panel of
        // 3*13+2*2=43. Grouped gives 3*9+2*2+4=35.
        float rowHeight = font.drawHeight + (singlePlate ? 0f : 2f * style.padY());
        float panelHeight = rows.length * rowHeight + (rows.length - 1) * 2f
                + (singlePlate ? 2f * style.padY() : 0f);
        // The finally block guarantees placement.end runs after begin, even if drawing throws.
        placement.begin(width, height, panelWidth, panelHeight);
        try {
            if (singlePlate) drawPlate(r, 0f, panelWidth, panelHeight);
            float y = 0f;
            for (int i = 0; i < rows.length; i++) {
                if (!singlePlate) drawPlate(r, y, panelWidth, rowHeight);
                float textX = style.padX();
                if (columns) {
                    // The name gets whatever width is left after the value and COLUMN_GAP.
                    String name = font.ellipsis(display.label(rows[i].name),
                            available - lines[i].width(font) - COLUMN_GAP);
                    label(r, font, name, textX, y + style.padY(), color());
                    // Moves the value so it ends exactly at the right padding.
                    textX = panelWidth - style.padX() - lines[i].width(font);
                }
                display.draw(r, font, lines[i], textX, y + style.padY(), color());
                // The extra 2 is the row gap counted as (rows.length - 1) * 2 in panelHeight.
                y += rowHeight + 2f;
            }
        } finally {
            placement.end();
        }
    }

    private void drawPlate(Renderer r, float y, float width, float height) {
        // When the border is on, the plate is inset by its thickness.
        float inset = border.isOn() ? borderThickness.getFloat() : 0f;
        HudStyle.insetPlate(r, y, width, height, radius.getFloat(), inset,
                background.isOn() ? argb(backgroundColor, backgroundOpacity) : 0,
                argb(borderColor, borderOpacity));
    }

    private static int argb(ColorSetting color, NumberSetting opacity) {
        // The opacity setting replaces the color's own alpha byte. Opacity 111 (0x6F) with
        // 0xFF000000 gives 0x6F000000.
        return ((int) opacity.getDouble() << 24) | ((int) color.get() & 0xFFFFFF);
    }

    private static final class Row {
        final String name;
        final String count;

        /**
         * The count is turned into text once per tick, so drawing never reformats it.
         */
        Row(String name, long count) {
            this.name = name;
            this.count = Long.toString(count);
        }
    }
}
