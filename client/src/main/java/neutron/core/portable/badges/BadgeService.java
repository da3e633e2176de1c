/*
 * What the badge service's sign-in answer says about heartbeats: "heartbeatSeconds" is how often
 * it wants a visible presence renewed. The worker never goes quieter than the service's presence
 * lifetime allows, so the value is clamped to a sane range, with a default when it is missing.
 */
package neutron.core.portable.badges;

import java.util.Map;

/** Heartbeat timing from the badge service's auth answer. */
public final class BadgeService {
    static final long DEFAULT_RENEWAL_MS = 30_000L;
    static final long MIN_RENEWAL_MS = 5_000L;
    static final long MAX_RENEWAL_MS = 300_000L;

    private BadgeService() {}

    /**
     * Milliseconds between heartbeats: heartbeatSeconds clamped to 5..300 s, 30 s when missing,
     * not a whole number or not finite.
     */
    public static long renewalMillis(Map<?, ?> authResponse) {
        Object value = authResponse == null ? null : authResponse.get("heartbeatSeconds");
        if (!(value instanceof Number)) return DEFAULT_RENEWAL_MS;
        double seconds = ((Number) value).doubleValue();
        if (!Double.isFinite(seconds) || seconds != Math.rint(seconds)) return DEFAULT_RENEWAL_MS;
        return Math.max(MIN_RENEWAL_MS, Math.min(MAX_RENEWAL_MS, (long) seconds * 1_000L));
    }
}
