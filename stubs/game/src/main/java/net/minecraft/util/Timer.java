/*
 * Stand-in for the game: the game clock. Counts how many whole ticks (20 a second) have passed
 * since the last frame and how far the frame is into the next tick.
 */
package net.minecraft.util;

public class Timer {
    private final float ticksPerSecond;
    private long lastNanos = System.nanoTime();
    private double pending;
    public int elapsedTicks;
    public float renderPartialTicks;

    public Timer(float ticksPerSecond) {
        this.ticksPerSecond = ticksPerSecond;
    }

    public void updateTimer() {
        long now = System.nanoTime();
        pending += (now - lastNanos) / 1e9 * ticksPerSecond;
        lastNanos = now;
        elapsedTicks = (int) pending;
        pending -= elapsedTicks;
        // After a long stall the game catches up by at most ten ticks, as the real one does.
        if (elapsedTicks > 10) elapsedTicks = 10;
        renderPartialTicks = (float) pending;
    }
}
