/*
 * Reads what the Item Tracker compares from tick to tick: how many of each item the player holds,
 * by shown name, with the stack carried on the mouse cursor counted as still held so moving items
 * in an open inventory is no change. It reuses the Item Counter's inventory reader and adds the
 * cursor stack and the loaded world, whose identity tells the tracker when a new world began.
 */
package neutron.core.module.mods.itemtracker;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;

import neutron.core.mapping.Mappings;
import neutron.core.mapping.Mappings.GameClass;
import neutron.core.mapping.Mappings.Member;
import neutron.core.module.mods.itemcounter.ItemCounterInventory;

public final class ItemTrackerInventory {
    private final Object minecraft;
    private final ItemCounterInventory counter;
    private final Field player;
    private final Field world;
    private final Field inventory;
    private final Method cursorStack;

    public ItemTrackerInventory(Object minecraft, Class<?> minecraftClass, Mappings mappings,
            ItemCounterInventory counter) throws ReflectiveOperationException {
        this.minecraft = minecraft;
        this.counter = counter;
        ClassLoader loader = minecraftClass.getClassLoader();
        player = accessible(minecraftClass.getField(Member.PLAYER.in(mappings)));
        world = accessible(minecraftClass.getField(Member.WORLD.in(mappings)));
        inventory = accessible(GameClass.ENTITY_PLAYER.resolve(mappings, loader)
                .getField(Member.PLAYER_INVENTORY_FIELD.in(mappings)));
        cursorStack = GameClass.PLAYER_INVENTORY.resolve(mappings, loader)
                .getMethod(Member.INVENTORY_CURSOR_STACK.in(mappings));
    }

    /** The loaded world, or null; the tracker starts over whenever this object changes. */
    public Object world() throws ReflectiveOperationException {
        return world.get(minecraft);
    }

    /**
     * Item totals by shown name over the main inventory and the cursor stack, in slot order; null
     * with no player. Empty stacks are left out.
     */
    public Map<String, Long> snapshot() throws ReflectiveOperationException {
        Object current = player.get(minecraft);
        Object[] stacks = counter.stacks();
        if (current == null || stacks == null) return null;
        Map<String, Long> totals = new LinkedHashMap<>();
        for (Object stack : stacks) add(totals, stack);
        add(totals, cursorStack.invoke(inventory.get(current)));
        return totals;
    }

    private void add(Map<String, Long> totals, Object stack) throws ReflectiveOperationException {
        if (stack == null) return;
        int size = counter.size(stack);
        if (size > 0) totals.merge(counter.displayName(stack), (long) size, Long::sum);
    }

    private static Field accessible(Field field) {
        field.setAccessible(true);
        return field;
    }
}
