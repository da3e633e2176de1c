/*
 * Reads the local player's hunger saturation and the food values of the held item for the
 * Saturation module. The game members are resolved once in the constructor through the game's
 * class loader and the detected Mappings; the player comes from a supplier on every read, so the
 * reader follows world and player changes.
 */
package neutron.core.module.mods.saturation;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.function.Supplier;

import neutron.core.mapping.Mappings;
import neutron.core.mapping.Mappings.GameClass;
import neutron.core.mapping.Mappings.Member;

public final class SaturationAccess {
    private final Supplier<Object> player;
    private final Method foodStats;
    private final Method saturationLevel;
    private final Method heldItem;
    private final Method item;
    private final Class<?> foodType;
    private final Method healAmount;
    private final Method saturationModifier;

    /** Throws when any member is missing, so a half-working reader is never built. */
    public SaturationAccess(ClassLoader loader, Mappings mappings, Supplier<Object> player)
            throws ReflectiveOperationException {
        this.player = player;
        Class<?> stack = GameClass.ITEM_STACK.resolve(mappings, loader);
        foodType = GameClass.ITEM_FOOD.resolve(mappings, loader);
        foodStats = method(GameClass.ENTITY_PLAYER.resolve(mappings, loader),
                Member.GET_FOOD_STATS.in(mappings));
        saturationLevel = method(GameClass.FOOD_STATS.resolve(mappings, loader),
                Member.GET_SATURATION_LEVEL.in(mappings));
        heldItem = method(GameClass.ENTITY_LIVING_BASE.resolve(mappings, loader),
                Member.GET_HELD_ITEM.in(mappings));
        item = method(stack, Member.GET_ITEM.in(mappings));
        healAmount = method(foodType, Member.FOOD_HEAL_AMOUNT.in(mappings), stack);
        saturationModifier = method(foodType, Member.FOOD_SATURATION_MODIFIER.in(mappings), stack);
    }

    /** The player's saturation level, or NaN when there is no player to read from. */
    public float saturation() {
        Object current = player.get();
        return current == null ? Float.NaN
                : (float) call(saturationLevel, call(foodStats, current));
    }

    /** The food values of the held item, or null when there is no player or the item is not food. */
    public HeldFood heldFood() {
        Object current = player.get();
        if (current == null) return null;
        Object stack = call(heldItem, current);
        Object food = stack == null ? null : call(item, stack);
        if (!foodType.isInstance(food)) return null;
        return new HeldFood((int) call(healAmount, food, stack), (float) call(saturationModifier, food, stack));
    }

    /** Hunger points a food restores and its saturation modifier, as the game's food item gives them. */
    public record HeldFood(int healAmount, float saturationModifier) {}

    /** Public or declared method, searched up the class chain and made accessible. */
    private static Method method(Class<?> owner, String name, Class<?>... parameters)
            throws NoSuchMethodException {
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

    /** Calls a resolved member; a failure inside the game is rethrown unchecked with its cause. */
    private static Object call(Method method, Object owner, Object... arguments) {
        try {
            return method.invoke(owner, arguments);
        } catch (InvocationTargetException error) {
            Throwable cause = error.getCause();
            if (cause instanceof RuntimeException runtime) throw runtime;
            throw new IllegalStateException(cause);
        } catch (IllegalAccessException error) {
            throw new IllegalStateException(error);
        }
    }
}
