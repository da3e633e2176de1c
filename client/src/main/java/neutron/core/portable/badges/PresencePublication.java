/*
 * Orders the presence calls for one player on one badge service across workers: a module that is
 * turned off and on, or a reloaded core, makes a new worker while the old one may still withdraw.
 * The service keeps one presence per player, so a late withdrawal by the old worker would hide the
 * new worker's presence. Calls for a player therefore run one at a time; a visible call cancels
 * other owners' pending withdrawal retries, and an owner's withdrawal is skipped (counted as done)
 * while another owner's presence is the one out there.
 */
package neutron.core.portable.badges;

import java.io.IOException;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.LongSupplier;

/** Presence calls for one player. */
public final class PresencePublication {
    /** Withdrawal retries per owner before giving up; the service drops a stale presence itself. */
    static final int MAX_RETRIES = 20;

    private static final Map<String, PresencePublication> PLAYERS = new HashMap<>();
    private static final ScheduledExecutorService RETRIES = Executors.newSingleThreadScheduledExecutor(task -> {
        Thread thread = new Thread(task, "Neutron badge withdrawal");
        thread.setDaemon(true);
        return thread;
    });

    /** The owner whose presence was published last and not withdrawn; null when none. */
    private Object visibleOwner;
    private final Map<Object, ScheduledFuture<?>> retries = new HashMap<>();

    /** One call to the service. */
    public interface Call {
        Object run() throws IOException;
    }

    private PresencePublication() {}

    /** The publication shared by every worker for this player on this service. */
    public static PresencePublication forPlayer(URI base, UUID player) {
        if (base == null || player == null) return new PresencePublication();
        synchronized (PLAYERS) {
            return PLAYERS.computeIfAbsent(base + "|" + player, key -> new PresencePublication());
        }
    }

    /** Runs a visible heartbeat; other owners' pending withdrawals are dropped first. */
    public synchronized void visible(Object owner, Call call) throws IOException {
        retries.entrySet().removeIf(retry -> {
            if (retry.getKey() == owner) return false;
            retry.getValue().cancel(false);
            return true;
        });
        call.run();
        visibleOwner = owner;
    }

    /** Runs a withdrawal, unless another owner's presence is the visible one. */
    public synchronized void hidden(Object owner, Call call) throws IOException {
        if (visibleOwner != null && visibleOwner != owner) return;
        call.run();
        visibleOwner = null;
    }

    /**
     * Runs retry after delayMillis and again after each delay it returns while that is positive,
     * at most MAX_RETRIES times; a visible call by another owner cancels it.
     */
    public void retryWithdrawal(Object owner, long delayMillis, LongSupplier retry) {
        schedule(owner, delayMillis, retry, 1);
    }

    private synchronized void schedule(Object owner, long delayMillis, LongSupplier retry, int attempt) {
        ScheduledFuture<?>[] self = new ScheduledFuture<?>[1];
        self[0] = RETRIES.schedule(() -> {
            synchronized (this) {
                if (retries.get(owner) != self[0]) return;
                retries.remove(owner);
            }
            long next = retry.getAsLong();
            if (next > 0 && attempt < MAX_RETRIES) schedule(owner, next, retry, attempt + 1);
        }, Math.max(0L, delayMillis), TimeUnit.MILLISECONDS);
        ScheduledFuture<?> old = retries.put(owner, self[0]);
        if (old != null) old.cancel(false);
    }

    /** Spaces heartbeats made for changes of equipment or emote. */
    public static final class Pacer {
        /** Least time between a heartbeat and a change heartbeat after it. */
        static final long CHANGE_GAP_MILLIS = 1_000L;

        /** The earliest time, on the caller's millisecond clock, for the next change heartbeat. */
        public long published(long now) {
            return now + CHANGE_GAP_MILLIS;
        }
    }
}
