/*
 * Builds the display text for call messages. outcome folds a call's end reason into one of three
 * status words, and initiator picks the name shown for whoever started the call. text combines the
 * status label with a duration: elapsed time for a call still in progress, or the stored length
 * for a finished one. duration formats seconds as the two largest whole units.
 */
package neutron.core.features.senden;

import java.time.DateTimeException;
import java.time.Instant;
import java.util.Map;

// Text for call rows: the outcome of an end reason, the initiator label and
// the status line with its duration.
final class CallMessage {
    static boolean isCall(Map<?, ?> message) {
        // Only the exact upper-case "CALL" matches, and because the literal is the receiver, a
        // missing messageType simply compares false.
        return "CALL".equals(message.get("messageType"));
    }
    // Maps an end reason (timeout | missed | declined | other) to an outcome.
    static String outcome(Map<?, ?> call) {
        String reason = SendenInbox.string(call, "reason");
        if ("timeout".equals(reason) || "missed".equals(reason)) return "MISSED";
        if ("declined".equals(reason)) return "DECLINED";
        // Any reason other than the three listed, including an empty one, counts as ENDED.
        return "ENDED";
    }
    // Who started the call, through the sender label; "Someone" when no name resolves.
    static String initiator(Map<?, ?> message) {
        String name = SendenInbox.label(SendenInbox.object(message.get("initiator")));
        return name.isEmpty() ? "Someone" : SendenAlerts.senderLabel(name);
    }
    // A live call shows the time since it was created; a finished one its stored duration.
    static String text(Map<?, ?> call, Instant time) {
        String status = SendenInbox.string(call, "status");
        String line = "MISSED".equals(status) ? "Missed call"
            : "DECLINED".equals(status) ? "Call declined" : "Started a call";
        // For a live call the elapsed time is now minus createdAt: created 10:00:00 and now
        // 10:01:05 gives 65, which shows as "1m 5s". Clamping to 0 makes a future createdAt show
        // "0s", and a createdAt that won't parse leaves just the label.
        if ("ACTIVE".equals(status) || "RINGING".equals(status)) {
            try {
                long length = time.getEpochSecond() -
                    Instant.parse(SendenInbox.string(call, "createdAt")).getEpochSecond();
                return line + " · " + duration(Math.max(0L, length));
            } catch (DateTimeException ignored) {
                return line;
            }
        }
        if (call.get("duration") instanceof Number) {
            long length = ((Number) call.get("duration")).longValue();
            // A zero, negative or non-numeric stored duration adds no suffix, and under a minute
            // reads as words rather than seconds.
            if (length > 0L) {
                line += " · " + (length < 60L ? "less than a minute" : duration(length));
            }
        }
        return line;
    }

    /**
     * Each unit is truncated, not rounded: 3725 gives "1h 2m" (3725/3600 = 1, 3725/60 % 60 = 2),
     * and 90061 gives "1d 1h".
     */
    static String duration(long seconds) {
        if (seconds < 60L) return seconds + "s";
        if (seconds < 3600L) return seconds / 60L + "m " + seconds % 60L + "s";
        if (seconds < 86400L) return seconds / 3600L + "h " + seconds / 60L % 60L + "m";
        return seconds / 86400L + "d " + seconds / 3600L % 24L + "h";
    }
}
