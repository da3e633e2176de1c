/*
 * Caches one consumable quantity as text, so a caller can refresh it on every tick but only pay
 * for a count now and then. The caller supplies the counting function. tick must be called once
 * per game tick with the current world state and selected type, while quantity is read at draw
 * time. The count reruns when the type changes and after five further ticks on the same type. A
 * tick with no world drops the cache, so the next active tick counts at once.
 */
package neutron.core.features.potioncounter;

/**
 * Cached inventory-consumable quantity shared by desktop and portable Potion Counter modules.
 *
 * <p>A {@code ticksUntilScan} of zero means the next sampled tick must count. Switching to a
 * different count type forces an immediate count for that same tick.
 */
public final class ConsumableSample {
    private static final int SCAN_INTERVAL = 5;

    private int ticksUntilScan;

    private String sampledType;

    private String quantity;

    /**
     * Refreshes or expires the quantity for the selected consumable type.
     *
     * @param active whether a world is available
     * @param type the selected count type, supplied by the caller's mode setting
     * @param counter sums one inventory quantity; expected access failures propagate for caller wrapping
     * @throws ReflectiveOperationException when inventory access fails during a scan
     */
    public void tick(boolean active, String type, Counter counter) throws ReflectiveOperationException {
        if (!active) {
            clear();
            return;
        }
        // The pre-decrement runs only when the type is unchanged. After clear the counter is 0, so
        // the first tick decrements it to -1 and counts. After a count the counter is 5: the next
        // four ticks take it to 4, 3, 2 and 1 and return, and the fifth reaches 0 and counts
        // again.
        if (type.equals(sampledType) && --ticksUntilScan > 0) return;
        sampledType = type;
        ticksUntilScan = SCAN_INTERVAL;
        // The quantity is cleared before counting. If the counter throws, no stale figure is left
        // behind for the new type, and quantity returns null until the next count five ticks
        // later.
        quantity = null;
        quantity = Long.toString(counter.count(type));
    }

    /** Clears cached data and forces the next active tick to sample. */
    public void clear() {
        sampledType = null;
        ticksUntilScan = 0;
        quantity = null;
    }

    /** Returns the cached quantity for the selected live type, otherwise {@code null}. */
    public String quantity(boolean active, String type) {
        // The cached figure belongs to sampledType only. A type chosen since the last count
        // therefore reads as null rather than showing another type's number.
        return active && type.equals(sampledType) ? quantity : null;
    }

    /** Returns the user-visible noun for a selected consumable type. */
    public static String suffix(String type) {
        return switch (type) {
            case "Speed" -> "speed pots";
            case "Fire Resistance" -> "fire res pots";
            case "Soup" -> "soups";
            // Splash Healing and any other type fall through to the generic noun.
            default -> "pots";
        };
    }

    /** Sums one scan's consumable quantity. */
    @FunctionalInterface
    public interface Counter {
        long count(String type) throws ReflectiveOperationException;
    }
}
