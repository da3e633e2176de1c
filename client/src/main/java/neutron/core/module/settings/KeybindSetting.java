/*
 * A key, or for settings that allow it a mouse button, bound to an action. Key codes are LWJGL
 * keyboard codes (0 means unbound); mouse buttons are stored as button - 100, so button 0 is -100
 * and button 99 is -1. The config stores the code through StoredBinding.
 */
package neutron.core.module.settings;

/** A key or mouse-button binding setting. */
public class KeybindSetting extends Setting<Integer> {
    /** Lowest stored code: mouse button 0. */
    public static final int MOUSE_OFFSET = -100;
    private final boolean allowsMouse;

    public KeybindSetting(String name, int defaultKey) {
        this(name, defaultKey, false);
    }

    public KeybindSetting(String name, int defaultKey, boolean allowsMouse) {
        super(name, defaultKey);
        this.allowsMouse = allowsMouse;
    }

    /** The code the setting was built with. */
    public int defaultKey() {
        return defaultValue();
    }

    /** True when a mouse button may be bound as well as a key. */
    public boolean allowsMouse() {
        return allowsMouse;
    }

    public void set(int code) {
        super.set(code);
    }

    /** Refuses mouse codes unless mouse buttons are allowed, and codes below the mouse range. */
    @Override
    protected Integer normalize(Integer candidate) {
        int code = candidate;
        if (code < MOUSE_OFFSET || code < 0 && !allowsMouse) return null;
        return code;
    }

    @Override
    protected Integer parse(Object json) {
        return neutron.core.module.config.StoredBinding.exactCode(json);
    }
}
