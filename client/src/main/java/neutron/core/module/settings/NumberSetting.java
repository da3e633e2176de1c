/*
 * A number in [min, max] moved in steps, shown as a slider. Every value, the default included,
 * is snapped to the nearest step counted from min and then clamped into the range, so a slider
 * fraction or a config value never stores something the slider could not reach.
 */
package neutron.core.module.settings;

import java.math.BigDecimal;

/** A numeric module setting with a range and a step. */
public class NumberSetting extends Setting<Double> {
    private final double min;
    private final double max;
    private final double step;

    /**
     * A step of zero or less means continuous values. The default is snapped and clamped like any
     * other value.
     */
    public NumberSetting(String name, double min, double max, double step, double defaultValue) {
        super(name, snap(defaultValue, min, max, step));
        this.min = min;
        this.max = max;
        this.step = step;
    }

    public double getMin() {
        return min;
    }

    public double getMax() {
        return max;
    }

    public double getStep() {
        return step;
    }

    public double getDouble() {
        return get();
    }

    public float getFloat() {
        return get().floatValue();
    }

    /** Same as set(Double); goes through the overridable boxed setter. */
    public void set(double value) {
        set(Double.valueOf(value));
    }

    /** Position of the value in the range, from 0 at min to 1 at max; 0 for an empty range. */
    public float fraction() {
        if (!(max > min)) return 0f;
        return (float) ((get() - min) / (max - min));
    }

    /** Moves to the step nearest the given position in the range; the fraction is clamped to [0, 1]. */
    public void setFraction(float fraction) {
        if (Float.isNaN(fraction)) return;
        float f = Math.max(0f, Math.min(1f, fraction));
        set(min + (max - min) * f);
    }

    @Override
    protected Double normalize(Double candidate) {
        return Double.isNaN(candidate) ? null : snap(candidate, min, max, step);
    }

    /** Accepts any JSON number; other values leave the setting unchanged. */
    @Override
    protected Double parse(Object json) {
        return json instanceof Number ? ((Number) json).doubleValue() : null;
    }

    /**
     * Snaps to min + n * step with decimal arithmetic, so 0.1 steps give 0.3 rather than
     * 0.30000000000000004, then clamps into [min, max]. Infinite values land on the ends.
     */
    static double snap(double value, double min, double max, double step) {
        double v = value;
        if (v < min) v = min;
        if (v > max) v = max;
        if (step > 0 && Double.isFinite(v) && Double.isFinite(min)) {
            // Halves round up, so the far end of a ragged range reaches max.
            double steps = Math.floor((v - min) / step + 0.5);
            v = BigDecimal.valueOf(min).add(BigDecimal.valueOf(step).multiply(BigDecimal.valueOf(steps)))
                    .doubleValue();
            // A range that is not a whole number of steps ends on max rather than past it.
            if (v > max) v = max;
            if (v < min) v = min;
        }
        return v;
    }
}
