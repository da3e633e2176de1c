/*
 * Puts Neutron's control keys into the game's own key bindings, so they are listed in Options >
 * Controls under "Neutron" and can be rebound there. Each ControlKey gets a real KeyBinding that
 * the game's input loop presses; sync keeps the binding's code and Neutron's setting equal in
 * both directions, and remove takes the bindings out again.
 */
package neutron.core.game;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.List;

import neutron.core.mapping.Mappings;

/** The game-side key bindings of a set of control keys. */
final class VanillaControls implements GameAccess.Controls {
    /** The Controls screen's category heading. */
    static final String CATEGORY = "Neutron";

    private final Object settings;
    private final Field settingsBindings;
    private final Field keyCode;
    private final Field keyCategory;
    private final Field allBindings;
    private final Field categories;
    private final Method resetHash;
    private final Method isPressed;
    private final ControlKey[] keys;
    private final Object[] bindings;
    /** The code each binding and its setting last agreed on. */
    private final int[] agreed;
    private boolean removed;

    /**
     * Creates one binding per key in the Neutron category, set to the key's configured code, and
     * appends them to the settings' binding array that the Controls screen lists.
     */
    VanillaControls(Object settings, Mappings mappings, ControlKey... keys) throws ReflectiveOperationException {
        this.settings = settings;
        this.keys = keys.clone();
        ClassLoader loader = settings.getClass().getClassLoader();
        Class<?> binding = Mappings.GameClass.KEYBINDING.resolve(mappings, loader);
        settingsBindings = field(settings.getClass(), Mappings.Member.SETTINGS_KEY_BINDINGS.in(mappings));
        keyCode = field(binding, Mappings.Member.KEY_CODE.in(mappings));
        keyCategory = field(binding, Mappings.Member.KEY_CATEGORY.in(mappings));
        allBindings = field(binding, Mappings.Member.ALL_KEY_BINDINGS.in(mappings));
        categories = field(binding, Mappings.Member.KEY_CATEGORIES.in(mappings));
        resetHash = binding.getDeclaredMethod(Mappings.Member.RESET_KEY_HASH.in(mappings));
        resetHash.setAccessible(true);
        isPressed = binding.getDeclaredMethod(Mappings.Member.CONSUME_KEY_PRESS.in(mappings));
        isPressed.setAccessible(true);
        Constructor<?> create = binding.getConstructor(String.class, int.class, String.class);
        bindings = new Object[this.keys.length];
        agreed = new int[this.keys.length];
        for (int i = 0; i < this.keys.length; i++) {
            bindings[i] = create.newInstance(this.keys[i].name, this.keys[i].defaultCode, CATEGORY);
            agreed[i] = this.keys[i].configuredCode();
            keyCode.setInt(bindings[i], agreed[i]);
        }
        Object current = settingsBindings.get(settings);
        int length = Array.getLength(current);
        Object grown = Array.newInstance(binding, length + bindings.length);
        System.arraycopy(current, 0, grown, 0, length);
        for (int i = 0; i < bindings.length; i++) Array.set(grown, length + i, bindings[i]);
        settingsBindings.set(settings, grown);
        resetHash.invoke(null);
    }

    /**
     * A code changed in the Controls screen is written into the setting and reported with true; a
     * setting changed in the menu (or a code the setting refused) is written to the binding.
     */
    @Override
    public boolean sync() {
        if (removed) return false;
        boolean changed = false;
        boolean rebound = false;
        try {
            for (int i = 0; i < keys.length; i++) {
                int bound = keyCode.getInt(bindings[i]);
                if (bound != agreed[i]) {
                    int before = keys[i].configuredCode();
                    keys[i].configure(bound);
                    changed |= keys[i].configuredCode() != before;
                }
                int configured = keys[i].configuredCode();
                if (configured != bound) {
                    keyCode.setInt(bindings[i], configured);
                    rebound = true;
                }
                agreed[i] = configured;
            }
            if (rebound) resetHash.invoke(null);
        } catch (ReflectiveOperationException error) {
            throw new IllegalStateException("Could not read Neutron key bindings", error);
        }
        return changed;
    }

    /** Takes one counted press of the key's binding; false for keys this set does not hold. */
    @Override
    public boolean consumePress(ControlKey key) {
        if (removed) return false;
        for (int i = 0; i < keys.length; i++) {
            if (keys[i] != key) continue;
            try {
                return (Boolean) isPressed.invoke(bindings[i]);
            } catch (ReflectiveOperationException error) {
                throw new IllegalStateException("Could not read a Neutron key binding", error);
            }
        }
        return false;
    }

    /**
     * Removes the bindings from the settings' array and the game's binding list, rebuilds the
     * code table and drops the Neutron category when no binding uses it any more. Repeated calls
     * do nothing.
     */
    @Override
    public void remove() {
        if (removed) return;
        removed = true;
        try {
            Object current = settingsBindings.get(settings);
            int length = Array.getLength(current);
            int kept = 0;
            Object[] keep = new Object[length];
            for (int i = 0; i < length; i++) {
                Object candidate = Array.get(current, i);
                if (!ours(candidate)) keep[kept++] = candidate;
            }
            Object shrunk = Array.newInstance(current.getClass().getComponentType(), kept);
            for (int i = 0; i < kept; i++) Array.set(shrunk, i, keep[i]);
            settingsBindings.set(settings, shrunk);
            List<?> all = (List<?>) allBindings.get(null);
            all.removeIf(this::ours);
            boolean categoryUsed = false;
            for (Object other : all) categoryUsed |= CATEGORY.equals(keyCategory.get(other));
            if (!categoryUsed) ((Collection<?>) categories.get(null)).remove(CATEGORY);
            resetHash.invoke(null);
        } catch (ReflectiveOperationException error) {
            throw new IllegalStateException("Could not remove Neutron key bindings", error);
        }
    }

    private boolean ours(Object candidate) {
        for (Object binding : bindings) {
            if (binding == candidate) return true;
        }
        return false;
    }

    /** The field declared on the class or a superclass, made accessible. */
    private static Field field(Class<?> owner, String name) throws NoSuchFieldException {
        for (Class<?> type = owner; type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException next) {
                // Keeps looking in the superclass.
            }
        }
        throw new NoSuchFieldException(owner.getName() + "." + name);
    }
}
