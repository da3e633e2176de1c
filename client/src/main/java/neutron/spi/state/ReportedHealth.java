/*
 * Remembers which entities the server has reported a health value for. A health indicator may
 * only show health the server actually sent: entities whose health was never reported (servers
 * that hide it, entities that have not been updated yet) read as unknown. Entries are keyed by
 * the entity's data tracker and belong to one world; a report from another world drops them all.
 */
package neutron.spi.state;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

/** Health reported through entity metadata, per tracker and world. */
public final class ReportedHealth {
    /** Weakly keyed, so a tracker whose entity is gone leaves no entry behind. */
    private final Map<Object, Float> reported = new WeakHashMap<>();
    private WeakReference<Object> world = new WeakReference<>(null);

    /** Records that the server reported value for the tracker's entity in world. */
    public synchronized void record(Object world, Object tracker, float value) {
        if (tracker == null) return;
        sameWorld(world);
        reported.put(tracker, value);
    }

    /**
     * The current health once the server has reported one for this tracker in this world, and
     * NaN before that. The current value is returned rather than the recorded one, because the
     * game's own value already follows every later report.
     */
    public synchronized float read(Object world, Object tracker, float current) {
        if (tracker == null || world == null || world != this.world.get()) return Float.NaN;
        return reported.containsKey(tracker) ? current : Float.NaN;
    }

    private void sameWorld(Object level) {
        if (level != world.get()) {
            reported.clear();
            world = new WeakReference<>(level);
        }
    }
}
