/*
 * The game's GlStateManager keeps a copy of GL state in static fields and skips GL calls it
 * thinks are redundant. Code that draws through the game between glPushAttrib and glPopAttrib
 * makes that copy wrong once the attributes are popped: the real state goes back, the copy does
 * not. transfer(false) snapshots every cached value before such a bracket; transfer(true) writes
 * the snapshot back afterwards, so the copy again matches the restored GL state.
 */
package neutron.core.ui.render;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/** Snapshot and restore of a state manager's cached GL values. */
public final class GlCacheMirror {
    /** A primitive field of one holder object (null holder: a static field). */
    private static final class Slot {
        final Field field;
        final Object holder;
        Object saved;

        Slot(Field field, Object holder) {
            this.field = field;
            this.holder = holder;
        }
    }

    private final List<Slot> slots = new ArrayList<>();

    /**
     * Finds the cached values: the state manager's static primitive fields and the primitive
     * fields of the state objects (and arrays of them) its static fields hold, two levels deep.
     */
    public GlCacheMirror(Class<?> stateManager) {
        for (Field field : stateManager.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers())) continue;
            if (!open(field)) continue;
            if (field.getType().isPrimitive()) {
                if (!Modifier.isFinal(field.getModifiers())) slots.add(new Slot(field, null));
                continue;
            }
            try {
                collect(field.get(null), 0);
            } catch (IllegalAccessException ignored) {
                // Unreadable: nothing to mirror.
            }
        }
    }

    private void collect(Object value, int depth) throws IllegalAccessException {
        if (value == null || depth > 2) return;
        Class<?> type = value.getClass();
        if (type.isArray()) {
            if (type.getComponentType().isPrimitive()) return;
            for (int i = 0; i < Array.getLength(value); i++) collect(Array.get(value, i), depth + 1);
            return;
        }
        // Only the manager's own state holders, never strings, buffers or JDK objects.
        if (type.getName().startsWith("java.") || type.isEnum()) return;
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) || !open(field)) continue;
                if (field.getType().isPrimitive()) {
                    if (!Modifier.isFinal(field.getModifiers())) slots.add(new Slot(field, value));
                } else {
                    collect(field.get(value), depth + 1);
                }
            }
        }
    }

    private static boolean open(Field field) {
        try {
            field.setAccessible(true);
            return true;
        } catch (RuntimeException inaccessible) {
            return false;
        }
    }

    /** false: remember the current cached values; true: put the remembered values back. */
    public void transfer(boolean restore) {
        for (Slot slot : slots) {
            try {
                if (restore) {
                    if (slot.saved != null) slot.field.set(slot.holder, slot.saved);
                } else {
                    slot.saved = slot.field.get(slot.holder);
                }
            } catch (IllegalAccessException ignored) {
                // Left as it is.
            }
        }
    }
}
