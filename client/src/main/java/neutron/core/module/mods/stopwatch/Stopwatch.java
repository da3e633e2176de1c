/*
 * The Stopwatch module's timer: start and stop add up running spans, reset clears them. Times are
 * milliseconds from whatever monotonic clock the caller passes in, so the rules are plain arithmetic.
 */
package neutron.core.module.mods.stopwatch;

final class Stopwatch {
    private long startedAt;
    private long banked;
    private boolean running;

    /** Starts when stopped, stops when running; a stopped watch keeps its time until reset. */
    void toggle(long now) {
        if (running) banked += now - startedAt;
        else startedAt = now;
        running = !running;
    }

    /** Stops the watch and sets it back to zero. */
    void reset() {
        running = false;
        banked = 0;
    }

    boolean running() {
        return running;
    }

    /** All running spans so far, the current one up to now included. */
    long elapsed(long now) {
        return running ? banked + now - startedAt : banked;
    }

    /**
     * Minutes, seconds and hundredths ("1:05.30"); hours are added once reached ("1:00:00.00"),
     * and a negative time shows as zero.
     */
    static String format(long millis) {
        long time = Math.max(0, millis);
        long hundredths = time / 10 % 100;
        long seconds = time / 1000 % 60;
        long minutes = time / 60_000 % 60;
        long hours = time / 3_600_000;
        return hours > 0
                ? String.format("%d:%02d:%02d.%02d", hours, minutes, seconds, hundredths)
                : String.format("%d:%02d.%02d", minutes, seconds, hundredths);
    }
}
