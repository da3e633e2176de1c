/*
 * A colour, edited with hue, saturation and brightness sliders. The int is kept exactly as given:
 * callers pass either 0xRRGGBB or 0xAARRGGBB and read it back the same way. Stored in the config
 * as a JSON number.
 */
package neutron.core.module.settings;

/** A colour module setting. */
public class ColorSetting extends Setting<Integer> {
    public ColorSetting(String name, int color) {
        super(name, color);
    }

    public void set(int color) {
        super.set(color);
    }

    /** Accepts JSON numbers that are whole and fit 32 bits, signed or unsigned (up to 0xFFFFFFFF). */
    @Override
    protected Integer parse(Object json) {
        if (!(json instanceof Number)) return null;
        double value = ((Number) json).doubleValue();
        if (value != Math.rint(value) || value < Integer.MIN_VALUE || value > 0xFFFFFFFFL) return null;
        return (int) (long) value;
    }
}
