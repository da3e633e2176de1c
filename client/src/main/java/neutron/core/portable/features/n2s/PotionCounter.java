/*
 * Portable HUD panel counterpart of the desktop Potion Counter, with settings declared by name and
 * read back through string, on, number and color. tick hands the world state and the selected type
 * to a ConsumableSample, using this panel's own count. That method scans the first 36 inventory
 * slots of the port's ConsumableInventory and matches item ids and effect ids. draw repeats the
 * desktop layout, fitting the row between optional brackets and running the drawing inside
 * placement.drawBox.
 */
package neutron.core.portable.features.n2s;

import neutron.core.features.potioncounter.ConsumableSample;
import neutron.core.portable.ui.UiFont;
import neutron.core.ui.hud.HudLayout;
import neutron.spi.Canvas;
import neutron.spi.Frame;
import neutron.spi.GameAccess;
import neutron.spi.port.ConsumableInventory;

/** Counts a small set of inventory consumables through a port-provided inventory source. */
final class PotionCounter extends Panel {
    private final ConsumableInventory access;

    private final GameAccess game;

    private static final String SPLASH_HEALING = "Splash Healing";

    private static final String SPEED = "Speed";

    private static final String FIRE_RESISTANCE = "Fire Resistance";

    private static final String SOUP = "Soup";

    private final ConsumableSample sample = new ConsumableSample();

    PotionCounter(GameAccess game, ConsumableInventory access) {
        super("Potion Counter", ConsumableInventory.class, Plate.BYTE_COUNTER,
            HudLayout.Anchor.TOP_LEFT, 24, 150, 4, 18, 5, 2, -1, "{value} {label}");
        this.access = access;
        this.game = game;
        define("Count Type", SPLASH_HEALING);
        define("Brackets", true);
        define("Bracket Color", -1);
        define("Static Background Width", true);
        define("Static Background Height", true);
        define("Background Height", 24);
    }

    @Override
    public void tick() {
        try {
            // this::count throws no checked exception. The catch exists only because
            // ConsumableSample.tick declares one.
            sample.tick(game.isInWorld(), string("Count Type"), this::count);
        } catch (ReflectiveOperationException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    @Override
    public void disable() {
        sample.clear();
    }

    /** Returns the selected consumable row when current inventory state is valid. */
    String currentText() {
        HudFormat.Line line = currentLine();
        return line == null ? null : line.text();
    }

    private HudFormat.Line currentLine() {
        String type = string("Count Type");
        String quantity = sample.quantity(game.isInWorld(), type);
        if (quantity == null) return null;
        return format.row(ConsumableSample.suffix(type), quantity,
                "count", quantity, "type", type);
    }

    @Override
    void draw(Canvas r, Frame frame) {
        HudFormat.Line line = currentLine();
        if (line == null) return;
        HudFont font = font(r, UiFont.VALUE);
        boolean showBrackets = on("Brackets");
        float openingWidth = showBrackets ? font.width("[") : 0;
        // Only horizontal padding is removed from both sides here; no border inset is subtracted.
        float available = placement.boxWidth(Float.POSITIVE_INFINITY) - 2 * padX();
        HudFormat.Line fitted = line.ellipsis(font, available - openingWidth
            - (showBrackets ? font.width("]") : 0));
        float textWidth = fitted.width(font);
        float labelWidth = openingWidth + textWidth + (showBrackets ? font.width("]") : 0);
        float panelWidth = (float) Math.ceil(labelWidth + 2 * padX());
        float panelHeight = font.drawHeight + 2 * padY();
        if (framed() && on("Static Background Height")) {
            // The background-height setting is read with bounds 22 to 48 and step 1, and it raises
            // but never lowers the height.
            panelHeight = Math.max(panelHeight, number("Background Height", 22, 48, 1));
        }
        // Final copies of width and height let the drawBox lambda capture them.
        float w = placement.layoutWidth(panelWidth);
        float h = panelHeight;
        placement.drawBox(r, frame, w, h, () -> {
            plate(r, w, h);
            float x = textX(0, w, labelWidth, padX());
            float y = textY(0, h, font.drawHeight, padY());
            if (showBrackets) {
                label(r, font, "[", x, y, color("Bracket Color"));
                label(r, font, "]", x + openingWidth + textWidth, y, color("Bracket Color"));
            }
            format.draw(r, font, fitted, x + openingWidth, y, color());
        });
    }

    private long count(String type) {
        long total = 0;
        // Slots 0 through 35 are summed; null slots and empty stacks add nothing.
        for (int i = 0; i < 36; i++) {
            ConsumableInventory.Stack stack = access.slot(i);
            if (stack != null && stack.count() > 0 && matches(stack, type)) {
                // Stack counts add into a long; for example, matching stacks of 1 and 3 give 4.
                total += stack.count();
            }
        }
        return total;
    }

    private boolean matches(ConsumableInventory.Stack stack, String type) {
        String item = stack.itemId();
        // Soup matches on the item id alone and ignores effects.
        if (SOUP.equals(type)) return "minecraft:mushroom_stew".equals(item);
        boolean splash = "minecraft:splash_potion".equals(item);
        // Every other type needs a potion item, either drinkable or splash.
        if (!splash && !"minecraft:potion".equals(item)) return false;
        return switch (type) {
            case SPEED -> stack.effects().contains("minecraft:speed");
            case FIRE_RESISTANCE -> stack.effects().contains("minecraft:fire_resistance");
            // The default case covers Splash Healing and counts only splash potions with instant
            // health. Speed and fire resistance accept either potion form.
            default -> splash && stack.effects().contains("minecraft:instant_health");
        };
    }
}
