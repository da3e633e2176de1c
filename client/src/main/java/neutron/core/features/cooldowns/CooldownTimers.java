/*
 * Keeps per-item countdown timers for one world and player pair and turns them into bar fractions
 * and text labels. Callers report the session through syncSession before starting or reading
 * timers. A change of world or player, compared by reference, discards every running timer. start
 * stores a timer only once a world is set, and active drops an expired timer the first time it is
 * read. Times are nanosecond readings supplied by the caller.
 */
package neutron.core.features.cooldowns;

import java.util.EnumMap;

/**
 * Local item-use timers. The platform layer only reports that a use started;
 * this class owns the per-player state and the render-independent time math.
 */
public final class CooldownTimers {
    /** Item identified by its legacy numeric id. */
    public enum Item {
        ENDER_PEARL(368, "Ender Pearl", 15),
        GOLDEN_APPLE(322, "Golden Apple", 30),
        POTION(373, "Potion", 5);

        public final int legacyId;
        public final String label;
        public final int defaultSeconds;

        Item(int id, String label, int second) {
            this.legacyId = id;
            this.label = label;
            this.defaultSeconds = second;
        }
    }

    public static final class Timer {
        private final long start;
        private final long duration;

        Timer(long start, long duration) {
            this.start = start;
            this.duration = duration;
        }

        /**
         * Goes from 1 at start to 0 at expiry; duration is always positive because start never
         * stores a zero or negative one.
         */
        public float fraction(long now) {
            return (float) remaining(now) / (float) duration;
        }

        /** Round up to tenths so a just-started timer shows its full duration. */
        public String label(long now) {
            // Example: 1,234,567,890 ns left gives (1,234,567,890 + 99,999,999) / 100,000,000 = 13
            // tenths, printed as 1.3s.
            long tenths = (remaining(now) + 100_000_000L - 1L) / 100_000_000L;
            return tenths / 10L + "." + tenths % 10L + "s";
        }

        private long remaining(long now) {
            return Math.max(0L, duration - (now - start));
        }
    }

    private static final long NANOS_PER_SECOND = 1_000_000_000L;
    private static final long NANOS_PER_TENTH = 100_000_000L;

    private final EnumMap<Item, Timer> active = new EnumMap<>(Item.class);
    private Object world;
    private Object player;

    public boolean syncSession(Object session) {
        return syncSession(session, session);
    }

    /**
     * Clears the local timers when the world or player changes. With either
     * missing, everything is cleared and false is returned.
     */
    public boolean syncSession(Object nextWorld, Object nextPlayer) {
        if (nextWorld == null || nextPlayer == null) {
            clear();
            return false;
        }
        if (nextWorld != world || nextPlayer != player) {
            active.clear();
            world = nextWorld;
            player = nextPlayer;
        }
        return true;
    }

    public void start(Item item, long now, double seconds) {
        // Half a second becomes 500,000,000 ns; a zero setting gives duration 0, so no timer is
        // stored and that item stays off.
        long duration = (long) (seconds * NANOS_PER_SECOND);
        if (world != null && duration > 0L) active.put(item, new Timer(now, duration));
    }

    public Timer active(Item item, long now) {
        Timer timer = active.get(item);
        // Elapsed time at or past the duration removes the entry here, so expiry needs no separate
        // sweep.
        if (timer != null && now - timer.start >= timer.duration) {
            cancel(item);
            return null;
        }
        return timer;
    }

    public void cancel(Item item) { active.remove(item); }

    public void clear() {
        active.clear();
        world = null;
        player = null;
    }
}
