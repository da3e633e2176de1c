/*
 * Computes the divisor applied to the camera field of view. target yields the clamped base plus
 * offset while held, else 1, and smooth eases the current divisor toward it by an exponential step
 * scaled by elapsed time.
 */
package neutron.core.features.zoom;

public final class ZoomMath {
    private ZoomMath() {}

    public static float target(boolean held, float base, float offset, float min, float max) {
        return held ? Math.max(min, Math.min(max, base + offset)) : 1F;
    }

    public static double target(boolean held, double base, double offset, double min, double max) {
        return held ? Math.max(min, Math.min(max, base + offset)) : 1D;
    }

    public static float smooth(float divisor, float target, double dt, boolean smooth) {
        // A gap under 0.005 (or NaN) snaps straight to target; at dt 1/60, 1 - e^(-19/60) ≈ 0.27,
        // so one call closes about 27% of the gap.
        if (!smooth || !(Math.abs(target - divisor) > 0.005F)) return target;
        return divisor + (target - divisor) * (float) -Math.expm1(-19D * dt);
    }

    public static double smooth(double divisor, double target, double dt, boolean smooth) {
        return smooth && Math.abs(target - divisor) > 0.005D
                ? divisor + (target - divisor) * -Math.expm1(-19D * dt)
                : target;
    }
}
