/*
 * Reads the local player's main inventory for the Item Counter, the Potion Counter and the Item
 * Tracker. Every member is resolved once in the constructor under the given Mappings, so a game
 * without one of them gets no inventory reader at all. Each count walks the 36 main slots afresh;
 * with no player every count is 0 and count returns null.
 */
package neutron.core.module.mods.itemcounter;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

import neutron.core.mapping.Mappings;
import neutron.core.mapping.Mappings.GameClass;
import neutron.core.mapping.Mappings.Member;

public final class ItemCounterInventory {
    /** Potion effect ID of instant health, which makes a splash potion a healing one. */
    static final int INSTANT_HEALTH = 6;

    private final Object minecraft;
    private final Field player;
    private final Field inventory;
    private final Field mainInventory;
    private final Field stackSize;
    private final Method item;
    private final Method metadata;
    private final Method displayName;
    private final Method itemId;
    private final Method itemById;
    private final Constructor<?> newStack;
    private final Class<?> blockType;
    private final Class<?> potionType;
    private final Method isSplash;
    private final Method effects;
    private final Method effectId;

    public ItemCounterInventory(Object minecraft, Class<?> minecraftClass, Mappings mappings)
            throws ReflectiveOperationException {
        this.minecraft = minecraft;
        ClassLoader loader = minecraftClass.getClassLoader();
        Class<?> stack = GameClass.ITEM_STACK.resolve(mappings, loader);
        Class<?> itemType = GameClass.ITEM.resolve(mappings, loader);
        player = field(minecraftClass, Member.PLAYER.in(mappings));
        inventory = field(GameClass.ENTITY_PLAYER.resolve(mappings, loader),
                Member.PLAYER_INVENTORY_FIELD.in(mappings));
        mainInventory = field(GameClass.PLAYER_INVENTORY.resolve(mappings, loader),
                Member.MAIN_INVENTORY.in(mappings));
        stackSize = field(stack, Member.STACK_SIZE.in(mappings));
        item = method(stack, Member.GET_ITEM.in(mappings));
        metadata = method(stack, Member.STACK_METADATA.in(mappings));
        displayName = method(stack, Member.ITEM_DISPLAY_NAME.in(mappings));
        itemId = method(itemType, Member.ITEM_ID.in(mappings), itemType);
        itemById = method(itemType, Member.ITEM_BY_ID.in(mappings), int.class);
        newStack = stack.getConstructor(itemType, int.class, int.class);
        blockType = GameClass.ITEM_BLOCK.resolve(mappings, loader);
        potionType = GameClass.ITEM_POTION.resolve(mappings, loader);
        isSplash = method(potionType, Member.IS_SPLASH_POTION.in(mappings), int.class);
        effects = method(potionType, Member.STACK_POTION_EFFECTS.in(mappings), stack);
        effectId = method(GameClass.POTION_EFFECT.resolve(mappings, loader), Member.POTION_ID.in(mappings));
    }

    /**
     * Counts the whole main inventory, or returns null with no player. Potions are opened only
     * when checkSplashHealing is set, since reading their effects is the costly part.
     */
    public ItemCounts count(boolean checkSplashHealing) throws ReflectiveOperationException {
        Object[] stacks = stacks();
        if (stacks == null) return null;
        ItemCounts counts = new ItemCounts();
        for (Object stack : stacks) {
            if (stack == null) continue;
            Object kind = item.invoke(stack);
            counts.add(id(stack), size(stack), blockType.isInstance(kind),
                    checkSplashHealing && splashHealing(stack, kind));
        }
        return counts;
    }

    /** The display name of an item ID, or "Item <id>" when the game knows no such item. */
    public String name(int id) throws ReflectiveOperationException {
        Object kind = itemById.invoke(null, id);
        if (kind == null) return "Item " + id;
        return (String) displayName.invoke(newStack.newInstance(kind, 1, 0));
    }

    /** Splash potions with instant health in the main inventory. */
    public long countSplashHealing() throws ReflectiveOperationException {
        ItemCounts counts = count(true);
        return counts == null ? 0 : counts.splashHealing();
    }

    /** Potions, drinkable or splash, that carry the given effect ID (1 speed, 12 fire resistance). */
    public long countPotions(int effect) throws ReflectiveOperationException {
        Object[] stacks = stacks();
        long total = 0;
        if (stacks == null) return total;
        for (Object stack : stacks) {
            if (stack == null) continue;
            Object kind = item.invoke(stack);
            if (potionType.isInstance(kind) && hasEffect(stack, kind, effect)) total += Math.max(0, size(stack));
        }
        return total;
    }

    /** Items with one numeric ID in the main inventory. */
    public long countItem(int id) throws ReflectiveOperationException {
        ItemCounts counts = count(false);
        return counts == null ? 0 : counts.total(id);
    }

    /**
     * A copy of the main inventory slots (empty slots are null), or null with no player. The Item
     * Tracker reads stacks through this and the per-stack readers below.
     */
    public Object[] stacks() throws ReflectiveOperationException {
        Object current = player.get(minecraft);
        if (current == null) return null;
        Object[] slots = (Object[]) mainInventory.get(inventory.get(current));
        return slots == null ? new Object[0] : slots.clone();
    }

    /** Number of items in a stack. */
    public int size(Object stack) throws ReflectiveOperationException {
        return stackSize.getInt(stack);
    }

    /** Numeric item ID of a stack's item. */
    public int id(Object stack) throws ReflectiveOperationException {
        return (int) itemId.invoke(null, item.invoke(stack));
    }

    /** Metadata (damage or variant) of a stack. */
    public int metadata(Object stack) throws ReflectiveOperationException {
        return (int) metadata.invoke(stack);
    }

    /** The stack's shown name, renamed stacks included. */
    public String displayName(Object stack) throws ReflectiveOperationException {
        return (String) displayName.invoke(stack);
    }

    private boolean splashHealing(Object stack, Object kind) throws ReflectiveOperationException {
        return potionType.isInstance(kind) && (boolean) isSplash.invoke(null, metadata(stack))
                && hasEffect(stack, kind, INSTANT_HEALTH);
    }

    private boolean hasEffect(Object stack, Object potion, int effect) throws ReflectiveOperationException {
        List<?> list = (List<?>) effects.invoke(potion, stack);
        if (list == null) return false;
        for (Object entry : list) {
            if ((int) effectId.invoke(entry) == effect) return true;
        }
        return false;
    }

    /** Public or declared field, searched up the class chain and made accessible. */
    static Field field(Class<?> owner, String name) throws NoSuchFieldException {
        for (Class<?> type = owner; type != null; type = type.getSuperclass()) {
            try {
                Field found = type.getDeclaredField(name);
                found.setAccessible(true);
                return found;
            } catch (NoSuchFieldException next) {
                // keep looking in the superclass
            }
        }
        throw new NoSuchFieldException(owner.getName() + "." + name);
    }

    /** Public or declared method, searched up the class chain and made accessible. */
    static Method method(Class<?> owner, String name, Class<?>... parameters) throws NoSuchMethodException {
        for (Class<?> type = owner; type != null; type = type.getSuperclass()) {
            try {
                Method found = type.getDeclaredMethod(name, parameters);
                found.setAccessible(true);
                return found;
            } catch (NoSuchMethodException next) {
                // keep looking in the superclass
            }
        }
        throw new NoSuchMethodException(owner.getName() + "." + name);
    }
}
