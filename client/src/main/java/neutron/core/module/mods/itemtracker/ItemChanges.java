/*
 * The Item Tracker's rules: compares each inventory snapshot (item totals by name) with the one
 * before and keeps one visible change per item. A new change to an item that is still shown adds
 * to its amount and starts its time again; a change that brings the sum back to zero removes it.
 * The first snapshot after a reset is only the baseline, so joining a world shows no changes.
 */
package neutron.core.module.mods.itemtracker;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class ItemChanges {
    /** One shown change: the item's name, the amount gained (negative when lost) and when it last changed. */
    record Change(String name, long amount, long at) {}

    private Map<String, Long> last;
    /** Newest change last. */
    private final LinkedHashMap<String, Change> shown = new LinkedHashMap<>();

    /**
     * Compares a snapshot with the previous one at time now (milliseconds); changes older than
     * duration are dropped first. A null snapshot (no player) forgets the baseline.
     */
    void update(Map<String, Long> snapshot, long now, long duration) {
        expire(now, duration);
        if (snapshot == null) {
            last = null;
            return;
        }
        if (last != null) {
            Set<String> names = new HashSet<>(last.keySet());
            names.addAll(snapshot.keySet());
            for (String name : names) {
                long delta = snapshot.getOrDefault(name, 0L) - last.getOrDefault(name, 0L);
                if (delta != 0) record(name, delta, now);
            }
        }
        last = Map.copyOf(snapshot);
    }

    /** Forgets the baseline and every shown change. */
    void reset() {
        last = null;
        shown.clear();
    }

    /** The changes still shown at now, oldest first. */
    List<Change> visible(long now, long duration) {
        expire(now, duration);
        return new ArrayList<>(shown.values());
    }

    private void record(String name, long delta, long now) {
        Change previous = shown.remove(name);
        long amount = (previous == null ? 0 : previous.amount()) + delta;
        if (amount != 0) shown.put(name, new Change(name, amount, now));
    }

    private void expire(long now, long duration) {
        for (Iterator<Change> it = shown.values().iterator(); it.hasNext(); ) {
            if (now - it.next().at() >= duration) it.remove();
        }
    }
}
