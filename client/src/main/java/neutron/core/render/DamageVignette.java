/*
 * The numbers behind the low-health vignette of Damage Tint: how strong the tint is for a health
 * fraction, and how much of that strength each point of the screen gets. Kept free of GL so the
 * rules can be checked on their own.
 */
package neutron.core.render;

/** Vignette opacity and edge falloff. */
public final class DamageVignette {
    /** Below this share of the threshold health counts as critical and may pulse. */
    static final float CRITICAL = 0.5F;
    /** The pulse dips to this share of the opacity, once per second. */
    static final float PULSE_LOW = 0.6F;

    private DamageVignette() {}

    /**
     * Opacity for health (current / maximum) under a threshold in percent: 0 at or above the
     * threshold, growing linearly to intensity at zero health. With pulse on and health below
     * half the threshold it swings between 60% and 100% of that once per second of now
     * (nanoseconds). A NaN health (no player, hidden GUI, spectator) gives 0.
     */
    public static float opacity(float health, float thresholdPercent, float intensity, boolean pulse, long now) {
        float threshold = thresholdPercent / 100F;
        if (!(health < threshold) || threshold <= 0F || intensity <= 0F) return 0F;
        float severity = Math.min(1F, (threshold - Math.max(0F, health)) / threshold);
        float opacity = Math.min(1F, intensity) * severity;
        if (pulse && health < threshold * CRITICAL) {
            double phase = (now % 1_000_000_000L) / 1.0E9 * 2.0 * Math.PI;
            float wave = (float) (0.5 + 0.5 * Math.cos(phase));
            opacity *= PULSE_LOW + (1F - PULSE_LOW) * wave;
        }
        return opacity;
    }

    /**
     * Share of the opacity at a point in clip coordinates (-1..1 on both axes): 0 inside an inner
     * ellipse reaching 40% of the way to the edges, rising smoothly to 1 at the screen's edge
     * and staying 1 in the corners beyond it.
     */
    public static float edgeWeight(float x, float y) {
        double distance = Math.sqrt(x * x + y * y);
        double t = (distance - 0.4) / 0.6;
        if (t <= 0) return 0F;
        if (t >= 1) return 1F;
        return (float) (t * t * (3 - 2 * t));
    }
}
