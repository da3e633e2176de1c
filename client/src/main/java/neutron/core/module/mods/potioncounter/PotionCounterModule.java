/*
 * Desktop HUD element that shows the inventory count of one selected consumable. onTick passes the
 * world state, the selected mode and the injected Counter to a shared ConsumableSample, which
 * decides when to actually count. currentText and drawHud read that cached figure back and build a
 * row through HudFormat with the suffix noun and the quantity. drawHud draws the row with optional
 * coloured brackets inside a panel sized to the text. register wires the Counter to
 * ItemCounterInventory, mapping each mode to a potion effect or an item number. onDisable drops
 * the cache.
 */
package neutron.core.module.mods.potioncounter;

import neutron.core.features.potioncounter.ConsumableSample;
import neutron.core.game.GameAccess;
import neutron.core.module.Category;
import neutron.core.module.ModuleManager;
import neutron.core.module.hud.HudElement;
import neutron.core.module.hud.HudFont;
import neutron.core.module.hud.HudFormat;
import neutron.core.module.hud.HudStyle;
import neutron.core.module.mods.itemcounter.ItemCounterInventory;
import neutron.core.module.settings.BoolSetting;
import neutron.core.module.settings.ColorSetting;
import neutron.core.module.settings.ModeSetting;
import neutron.core.module.settings.NumberSetting;
import neutron.core.ui.hud.HudLayout;
import neutron.core.ui.render.Renderer;

/** Counts selected inventory consumables through the storage-only item-counter access tier. */
public final class PotionCounterModule extends HudElement {
    /**
     * This effect number and the next are passed to countPotions; the item number below is passed
     * to countItem.
     */
    private static final int SPEED_EFFECT = 1;

    private static final int FIRE_RESISTANCE_EFFECT = 12;

    private static final int MUSHROOM_STEW = 282;

    private static final String SPLASH_HEALING = "Splash Healing";

    private static final String SPEED = "Speed";

    private static final String FIRE_RESISTANCE = "Fire Resistance";

    private static final String SOUP = "Soup";

    private final Counter counter;

    /**
     * The option strings double as the keys switched on in count and in ConsumableSample.suffix,
     * so changing one here breaks both lookups.
     */
    private final ModeSetting countType = register(new ModeSetting("Count Type",
            new String[]{SPLASH_HEALING, SPEED, FIRE_RESISTANCE, SOUP}, SPLASH_HEALING));

    private final BoolSetting brackets = register(new BoolSetting("Brackets", true));

    private final ColorSetting bracketColor = register(new ColorSetting("Bracket Color", 0xFFFFFF));

    private final BoolSetting staticHeight = register(new BoolSetting("Static Background Height", true));

    private final NumberSetting backgroundHeight = register(
            new NumberSetting("Background Height", 22, 48, 1, 24));

    /**
     * The default template fills {value} with the quantity and {label} with the suffix noun;
     * currentLine also supplies {count} and {type}.
     */
    private final HudFormat display = new HudFormat(this, style, "", "{value} {label}",
            "Count row: {label} item suffix, {value} or {count} quantity, {type} selected item");

    private final ConsumableSample sample = new ConsumableSample();

    /**
     * The Counter is injected so register can bind it to the real inventory.
     */
    PotionCounterModule(GameAccess game, Counter counter) {
        super(game, "Potion Counter", "Counts potions or mushroom stew in your inventory.",
            Category.HUD, 4, 18, HudLayout.Anchor.TOP_LEFT, 24, 150, 0xFFFFFF,
            HudStyle.Panel.LEGACY_BYTE_COUNTER, 5, 2);
        registerStaticWidth(true);
        this.counter = counter;
    }

    /** Registers the module, supplying the storage-only inventory capability only when present. */
    public static void register(ModuleManager modules, GameAccess game) {
        ItemCounterInventory inventory = game == null ? null : game.itemCounterInventory();
        // A null game still registers the module. A game that offers no item-counter inventory
        // gets no module at all.
        if (game == null || inventory != null) {
            modules.register(new PotionCounterModule(game, type -> count(inventory, type)));
        }
    }

    private static long count(ItemCounterInventory inventory, String type)
            throws ReflectiveOperationException {
        return switch (type) {
            case SPLASH_HEALING -> inventory.countSplashHealing();
            case SPEED -> inventory.countPotions(SPEED_EFFECT);
            case FIRE_RESISTANCE -> inventory.countPotions(FIRE_RESISTANCE_EFFECT);
            case SOUP -> inventory.countItem(MUSHROOM_STEW);
            // This unchecked exception is not caught by onTick's handler, so an unexpected mode
            // string escapes unwrapped.
            default -> throw new IllegalArgumentException("Unknown count type " + type);
        };
    }

    @Override
    public void onTick() {
        try {
            // The module's Counter has the same shape as ConsumableSample.Counter, so a method
            // reference adapts it.
            sample.tick(game.isInWorld(), countType.get(), counter::count);
        } catch (ReflectiveOperationException error) {
            // onTick cannot declare the checked reflective failure, so it is rethrown unchecked
            // with the cause kept.
            throw new IllegalStateException("Could not count inventory consumables", error);
        }
    }

    @Override
    protected void onDisable() {
        // Clearing on disable means that re-enabling counts on the first active tick instead of
        // showing an old figure.
        sample.clear();
    }

    /** Returns the sampled row when both world and count are valid. */
    String currentText() {
        HudFormat.Line line = currentLine();
        return line == null ? null : line.text();
    }

    private HudFormat.Line currentLine() {
        String type = countType.get();
        // This is null out of a world, before the first count, or when the mode changed since the
        // last count; in each case nothing is drawn.
        String quantity = sample.quantity(game.isInWorld(), type);
        if (quantity == null) return null;
        return display.row(ConsumableSample.suffix(type), quantity,
                "count", quantity, "type", type);
    }

    @Override
    protected void drawHud(Renderer r, int width, int height, float partialTicks) {
        HudFormat.Line line = currentLine();
        if (line == null) return;
        HudFont font = style.font(r, r.value);
        boolean showBrackets = brackets.isOn();
        float openingWidth = showBrackets ? font.width("[") : 0;
        // The unbounded argument yields the box width. Padding and border inset are removed from
        // both sides to give the room left for text.
        float available = placement.boxWidth(Float.POSITIVE_INFINITY) - 2 * (style.padX() + style.borderInset());
        // The bracket widths are reserved before ellipsizing, so a long row shortens its text
        // while both brackets stay visible.
        line = line.ellipsis(font, available - openingWidth - (showBrackets ? font.width("]") : 0));
        float textWidth = line.width(font);
        float labelWidth = openingWidth + textWidth + (showBrackets ? font.width("]") : 0);
        // The label width plus padding is rounded up, and placement.layoutWidth decides the final
        // panel width.
        float panelWidth = placement.layoutWidth((float) Math.ceil(labelWidth + 2 * style.padX()));
        float panelHeight = font.drawHeight + 2 * style.padY();
        // A static height applies only to framed styles. It can raise the panel to the setting but
        // never shrinks it below the font height plus padding.
        if (style.framed() && staticHeight.isOn()) {
            panelHeight = Math.max(panelHeight, backgroundHeight.getFloat());
        }
        // begin and end are paired through finally, so placement state is restored even if a draw
        // call throws.
        placement.begin(width, height, panelWidth, panelHeight);
        try {
            plate(r, panelWidth, panelHeight);
            float x = style.textX(0, panelWidth, labelWidth, style.padX());
            float y = style.textY(0, panelHeight, font.drawHeight, style.padY());
            if (showBrackets) {
                label(r, font, "[", x, y, bracketColor.get());
                // The closing bracket sits right after the opening bracket and the fitted text.
                label(r, font, "]", x + openingWidth + textWidth, y, bracketColor.get());
            }
            display.draw(r, font, line, x + openingWidth, y, color());
        } finally {
            placement.end();
        }
    }

    /** Counts one selected inventory consumable quantity. */
    @FunctionalInterface
    interface Counter {
        long count(String type) throws ReflectiveOperationException;
    }
}
