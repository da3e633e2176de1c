/*
 * One key binding as stored in a config section. Bindings are JSON numbers: LWJGL key codes, 0 for
 * unbound, and mouse buttons as button - 100. A stored value that is not a whole number in int
 * range (a fraction, a string, an overflowing number) is not a binding, so the fallback is used
 * instead; and when the binding is saved back unchanged, the stored form is kept, so a value
 * written by another version or by hand survives a save that did not touch it.
 */
package neutron.core.module.config;

import java.util.Map;

/** Reads and writes one binding entry of a config section. */
public final class StoredBinding {
    private final Object stored;
    private final int value;

    /** Reads section[key]; a missing or inexact entry gives the fallback. */
    public StoredBinding(Map<String, Object> section, String key, int fallback) {
        this.stored = section == null ? null : section.get(key);
        Integer code = exactCode(stored);
        this.value = code == null ? fallback : code;
    }

    /** The binding read, or the fallback. */
    public int value() {
        return value;
    }

    /**
     * The form to store for the given binding: the entry as it was read when the binding equals
     * value() and an entry existed, otherwise the number itself.
     */
    public Object persist(int current) {
        if (stored != null && current == value) return stored;
        return current;
    }

    /** The stored value as an int when it is a whole number in int range, else null. */
    public static Integer exactCode(Object stored) {
        if (!(stored instanceof Number)) return null;
        Number number = (Number) stored;
        if (number instanceof Integer || number instanceof Short || number instanceof Byte) return number.intValue();
        if (number instanceof Long) {
            long v = number.longValue();
            return v == (int) v ? (int) v : null;
        }
        double v = number.doubleValue();
        if (v != Math.rint(v) || v < Integer.MIN_VALUE || v > Integer.MAX_VALUE) return null;
        return (int) v;
    }
}
