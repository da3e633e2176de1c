/*
 * Static math that turns ticks of item use into a bow pull in [0, 1] and a small sine bob.
 */
package neutron.core.features.oldanimations;

public final class BowMotion {
    private BowMotion() {}

    public static float draw(float used) {
        float power = Math.max(0.0f, used / 20.0f);
        // At 10 ticks, power is 0.5, so 0.5 * 2.5 / 3 gives about 0.42.
        return Math.min(1.0f, power * (power + 2.0f) / 3.0f);
    }

    public static float bob(float used, float draw) {
        return draw > 0.1f ? (float) Math.sin((used - 0.1f) * 1.3f) * (draw - 0.1f) * 0.01f : 0.0f;
    }
}
