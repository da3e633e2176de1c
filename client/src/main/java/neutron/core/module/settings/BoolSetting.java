/*
 * An on/off setting, shown as a switch. Stored in the config as a JSON boolean.
 */
package neutron.core.module.settings;

/** A boolean module setting. */
public class BoolSetting extends Setting<Boolean> {
    public BoolSetting(String name, boolean defaultValue) {
        super(name, defaultValue);
    }

    public boolean isOn() {
        return get();
    }

    public void set(boolean on) {
        super.set(on);
    }

    /** Accepts only JSON booleans; anything else leaves the value unchanged. */
    @Override
    protected Boolean parse(Object json) {
        return json instanceof Boolean ? (Boolean) json : null;
    }
}
