/*
 * Checks the animation helpers against a clock the test moves by hand: the easing curves at fixed
 * points, approach's independence from frame rate and its stall limit, and a Timed transition's
 * progress and finish. Every AnimState and Timed reads its time in nanoseconds from an AtomicLong,
 * so each update and value sees exactly the time the test adds.
 */
package neutron.core.ui.anim;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.atomic.AtomicLong;

import org.junit.jupiter.api.Test;

class AnimStateTest {
    @Test
    void easingCurvesRunFromZeroToOne() {
        assertEquals(0f, AnimState.OUT_CUBIC.apply(0f), 1e-6f);
        assertEquals(1f, AnimState.OUT_CUBIC.apply(1f), 1e-6f);
        // 0.875 is 1 - (1 - 0.5)^3; the in-out curve's quarter points, 0.0625 and 0.9375, mirror
        // each other around its midpoint value of 0.5.
        assertEquals(0.875f, AnimState.OUT_CUBIC.apply(0.5f), 1e-6f);
        assertEquals(0.5f, AnimState.IN_OUT_CUBIC.apply(0.5f), 1e-6f);
        assertEquals(0.0625f, AnimState.IN_OUT_CUBIC.apply(0.25f), 1e-6f);
        assertEquals(0.9375f, AnimState.IN_OUT_CUBIC.apply(0.75f), 1e-6f);
    }

    @Test
    void approachDoesNotDependOnTheFrameRate() {
        AtomicLong now = new AtomicLong();
        AnimState fast = new AnimState(now::get), slow = new AnimState(now::get);
        fast.update();
        slow.update();
        fast.set("k", 0f);
        slow.set("k", 0f);
        // The fast state updates after 20 ms and again after 40 ms, the slow one only after 40 ms,
        // yet both must land on the same value.
        now.addAndGet(20_000_000L);
        fast.update();
        fast.approach("k", 1f, 10f);
        now.addAndGet(20_000_000L);
        fast.update();
        slow.update();
        assertEquals(slow.approach("k", 1f, 10f), fast.approach("k", 1f, 10f), 1e-5f);
        // Rate 0 holds the value: 1 - e^(-10 * 0.04) after the single 40 ms step.
        assertEquals(1f - (float) Math.exp(-0.4), slow.approach("k", 1f, 0f), 1e-5f);
        // A stall counts as at most 0.1 s, and an unknown key starts at its target.
        now.addAndGet(5_000_000_000L);
        slow.update();
        assertEquals(0.1f, slow.dt(), 1e-6f);
        assertEquals(7f, slow.approach("new", 7f, 5f));
    }

    @Test
    void timedTransitionsFinishAfterTheirDuration() {
        AtomicLong now = new AtomicLong(1_000L);
        // The duration is 100 ms while the clock counts nanoseconds: adding 50,000,000 ns is half
        // the duration, so value() equals OUT_CUBIC(0.5), and a further 60 ms passes the end.
        AnimState.Timed timed = new AnimState.Timed(100L, AnimState.OUT_CUBIC, now::get);
        assertEquals(0f, timed.value());
        now.addAndGet(50_000_000L);
        assertEquals(0.875f, timed.value(), 1e-6f);
        assertFalse(timed.done());
        now.addAndGet(60_000_000L);
        assertTrue(timed.done());
        assertEquals(1f, timed.value());
    }
}
