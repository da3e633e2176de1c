/*
 * The text of one Armor Status cell. Slots run helmet, chestplate, leggings, boots, the order
 * GameAccess.armor() reports them. The default template "{label}{gap}{value}" puts the item name on
 * the left and the durability on the right of the cell: {gap} is as many spaces as fill the cell
 * between them (at least one), so the durability lines up at the right edge.
 */
package neutron.core.ui.hud;

import java.util.function.Function;

import neutron.core.module.hud.HudFormat;

/** Armour slot labels, durability text and the cell row. */
public final class ArmorText {
    /** Helmet, chestplate, leggings and boots. */
    public static final int SLOT_COUNT = 4;
    private static final String[] SLOTS = {"Helmet", "Chestplate", "Leggings", "Boots"};

    private ArmorText() {}

    /** The slot's name, e.g. "Boots" for index 3. */
    public static String slot(int index) {
        return index >= 0 && index < SLOT_COUNT ? SLOTS[index] : "";
    }

    /** Uses left as text; "" for an item without durability (max 0 or less). */
    public static String durability(int remaining, int max) {
        return max <= 0 ? "" : Integer.toString(Math.max(0, remaining));
    }

    /**
     * One cell: {label} is the item name (the slot's name for an empty slot) when names are on,
     * {value} the durability when values are on, plus {slot}, {item}, {durability} and {gap}.
     * {gap} is one space, widened to fill width when both label and value are shown.
     */
    public static HudFormat.Line row(HudFormat format, int index, String name, String durability, boolean names,
            boolean values, float width, Function<HudFormat.Line, Float> measure) {
        String item = name == null ? "" : name;
        String label = names ? (item.isEmpty() ? slot(index) : item) : "";
        String value = values ? durability : "";
        HudFormat.Line line = cell(format, index, item, label, value, durability, " ");
        if (label.isEmpty() || value.isEmpty()) return line;
        float one = measure.apply(line);
        float space = measure.apply(cell(format, index, item, label, value, durability, "  ")) - one;
        if (!(space > 0f) || one >= width) return line;
        int extra = (int) Math.floor((width - one) / space);
        if (extra <= 0) return line;
        StringBuilder gap = new StringBuilder(" ");
        for (int i = 0; i < extra; i++) gap.append(' ');
        return cell(format, index, item, label, value, durability, gap.toString());
    }

    private static HudFormat.Line cell(HudFormat format, int index, String item, String label, String value,
            String durability, String gap) {
        return format.row(label, value, "slot", slot(index), "item", item, "durability", durability, "gap", gap);
    }
}
