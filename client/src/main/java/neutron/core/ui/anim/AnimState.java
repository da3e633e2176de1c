/*
 * Frame-rate independent UI animation. An AnimState holds named values that ease towards targets
 * exponentially: each frame calls update() once, then approach(key, target, rate) moves the value
 * by the fraction 1 - e^(-rate * dt) of the remaining distance, so rate 20 covers about 86% of the
 * way in 0.1 s at any frame rate. A key seen for the first time starts at its target unless set()
 * gave it a start value. Timed is a one-shot progress from 0 to 1 over a duration, shaped by an
 * easing curve (open and close of the menu).
 */
package neutron.core.ui.anim;

import java.util.HashMap;
import java.util.Map;
import java.util.function.LongSupplier;

/** Named eased values and timed transitions. */
public final class AnimState {
    /** Maps linear progress 0..1 to eased progress 0..1. */
    @FunctionalInterface
    public interface Easing {
        float apply(float t);
    }

    /** Fast start, gentle stop. */
    public static final Easing OUT_CUBIC = t -> {
        float u = 1f - t;
        return 1f - u * u * u;
    };

    /** Gentle start and stop, symmetric around the middle. */
    public static final Easing IN_OUT_CUBIC = t -> t < 0.5f
            ? 4f * t * t * t
            : 1f - (float) Math.pow(-2f * t + 2f, 3) / 2f;

    /** Longest frame step; a stall (loading, breakpoint) does not make values jump further. */
    private static final float MAX_DT = 0.1f;
    /** Values closer than this to their target land on it. */
    private static final float SNAP = 1e-3f;

    private final LongSupplier clock;
    private final Map<String, Float> values = new HashMap<>();
    private long last = -1L;
    private float dt;

    public AnimState() {
        this(System::nanoTime);
    }

    AnimState(LongSupplier clock) {
        this.clock = clock;
    }

    /** Starts a frame: dt becomes the time since the previous update (0 on the first). */
    public void update() {
        long now = clock.getAsLong();
        dt = last < 0 ? 0f : Math.max(0f, Math.min(MAX_DT, (now - last) / 1e9f));
        last = now;
    }

    /** Seconds between the last two updates, at most 0.1. */
    public float dt() { return dt; }

    public boolean has(String key) { return values.containsKey(key); }

    public void set(String key, float value) { values.put(key, value); }

    /** Moves the key's value towards target at rate per second and returns it. */
    public float approach(String key, float target, float rate) {
        Float current = values.get(key);
        float value;
        if (current == null) {
            value = target;
        } else {
            float step = 1f - (float) Math.exp(-Math.max(0f, rate) * dt);
            value = current + (target - current) * step;
            if (Math.abs(target - value) < SNAP) value = target;
        }
        values.put(key, value);
        return value;
    }

    /** Progress of a transition that started when it was made. */
    public static final class Timed {
        private final long start;
        private final long durationNanos;
        private final Easing easing;
        private final LongSupplier clock;

        public Timed(long millis, Easing easing) {
            this(millis, easing, System::nanoTime);
        }

        Timed(long millis, Easing easing, LongSupplier clock) {
            this.clock = clock;
            this.start = clock.getAsLong();
            this.durationNanos = Math.max(0L, millis) * 1_000_000L;
            this.easing = easing;
        }

        /** Eased progress, 0 at the start and 1 from the end on. */
        public float value() {
            if (durationNanos == 0L) return 1f;
            float t = (clock.getAsLong() - start) / (float) durationNanos;
            return easing.apply(Math.max(0f, Math.min(1f, t)));
        }

        public boolean done() {
            return clock.getAsLong() - start >= durationNanos;
        }
    }
}
