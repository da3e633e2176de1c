/*
 * Base of every module setting: a named value with a default, a JSON form for the config file,
 * change listeners and optional presentation metadata for the menu. Subclasses decide which values
 * they accept through normalize; a value that normalizes to null is refused and the setting keeps
 * its current value.
 */
package neutron.core.module.settings;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A named, typed module value. Every accepted change runs the onChange listeners in the order
 * they were added and then the preference listener the owning module installed, so the manager
 * learns that preferences need saving. Setting an equal value runs nothing.
 */
public abstract class Setting<T> {
    private final String name;
    private final T defaultValue;
    private T value;
    private Runnable preferenceListener;
    private final List<Runnable> changeListeners = new ArrayList<>(1);
    private SettingDescriptor.Presentation presentation;

    /** The default must already be a value the subclass accepts. */
    protected Setting(String name, T defaultValue) {
        this.name = name;
        this.defaultValue = defaultValue;
        this.value = defaultValue;
    }

    public String getName() {
        return name;
    }

    public T get() {
        return value;
    }

    /** The value the setting was built with. */
    public T defaultValue() {
        return defaultValue;
    }

    /** Stores the normalized value; a refused value (null after normalizing) is ignored. */
    public void set(T value) {
        apply(value);
    }

    /**
     * Normalizes and stores the value, and reports whether it was accepted. An accepted value
     * equal to the current one is kept silently.
     */
    protected final boolean apply(T candidate) {
        T next = candidate == null ? null : normalize(candidate);
        if (next == null) return false;
        if (Objects.equals(next, value)) return true;
        value = next;
        for (Runnable listener : changeListeners) listener.run();
        if (preferenceListener != null) preferenceListener.run();
        return true;
    }

    /** Returns the value to store for a candidate, or null to refuse it. Default: as given. */
    protected T normalize(T candidate) {
        return candidate;
    }

    /** The value as written into the config: a JSON boolean, number or string. */
    public Object toJson() {
        return value;
    }

    /**
     * Restores a value read from the config. Values of the wrong type, or ones the setting refuses,
     * leave the current value in place.
     */
    public void fromJson(Object json) {
        T parsed = parse(json);
        if (parsed != null) apply(parsed);
    }

    /** Converts a JSON value to this setting's type, or returns null when it cannot. */
    protected abstract T parse(Object json);

    /** Adds a listener that runs after every accepted change. */
    public void onChange(Runnable listener) {
        if (listener != null) changeListeners.add(listener);
    }

    /** Installed by the owning module; null removes it. */
    public void setPreferenceListener(Runnable listener) {
        preferenceListener = listener;
    }

    /** Attaches menu metadata: label, help text, section, search keywords and a visibility rule. */
    public void describe(SettingDescriptor.Presentation presentation) {
        this.presentation = presentation;
    }

    /** The metadata given to describe, or null when the setting has none. */
    public SettingDescriptor.Presentation presentation() {
        return presentation;
    }
}
