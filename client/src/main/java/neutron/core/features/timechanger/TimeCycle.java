/*
 * Turns a chosen time mode, or the wall clock, into a day-cycle tick value between 0 and 24000.
 * Each module keeps one TimeCycle and calls visualTicks with a monotonic nanosecond clock. reset
 * makes the next call restart the cycle from the base time.
 */
package neutron.core.features.timechanger;

import java.time.LocalTime;

/**
 * Wall-clock-to-Minecraft-time math shared by the time changer modules. It has no game
 * dependencies.
 */
public final class TimeCycle {
    /**
     * 20 ticks per second, so each elapsed second advances the cycle by 20 ticks times the speed.
     */
    private static final long NANOS_PER_TICK = 50_000_000L;

    /**
     * False until the first sample with passage on, and false again after reset. While it is
     * false, lastSample is not read.
     */
    private boolean started;
    private long lastSample;
    private double cycleTime;

    public void reset() {
        started = false;
    }

    /**
     * Updates and returns the visual time. With passage off the base time is returned as is;
     * otherwise the cycle advances by the elapsed time since the last sample, capped at one second.
     */
    public double visualTicks(
            long nanos,
            String mode,
            double fixedTime,
            boolean passage,
            double speedSetting
    ) {
        double target = baseTicks(mode, fixedTime);
        if (!passage) return target;
        if (!started) {
            cycleTime = target;
            started = true;
        } else {
            // For example, a half-second gap at speed 2 adds 10 * 2 = 20 ticks. A stall longer
            // than one second still adds at most 20 ticks times the speed.
            long delta = Math.min(nanos - lastSample, 1_000_000_000L);
            cycleTime = (cycleTime + delta / (double) NANOS_PER_TICK * speedSetting) % 24_000.0;
        }
        lastSample = nanos;
        return cycleTime;
    }

    private static double baseTicks(String mode, double fixedTime) {
        return switch (mode) {
            case "Day" -> 6000.0;
            case "Sunset" -> 12750.0;
            case "Night" -> 14000.0;
            case "Midnight" -> 18000.0;
            default -> fixedTime % 24_000.0;
        };
    }

    /** Maps wall-clock time to the vanilla day, where 6:00 daytime is tick 0. */
    public static double realTimeTicks(LocalTime time) {
        // For example, 12:00 gives (12 + 18) % 24 * 1000 = 6000, and 00:00 gives 18000.
        double hours = time.toNanoOfDay() / 3_600_000_000_000.0;
        return (hours + 18.0) % 24.0 * 1000.0;
    }
}
