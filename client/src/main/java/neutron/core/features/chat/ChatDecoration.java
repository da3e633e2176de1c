/*
 * Stateless helpers that build a chat timestamp formatter, blend a chat background colour and
 * compute a slide-in offset, with no dependence on game types.
 */
package neutron.core.features.chat;

import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

/** Pure chat-view decisions kept outside Minecraft's chat component types. */
public final class ChatDecoration {
    private ChatDecoration() {
    }

    public static DateTimeFormatter timeFormat(boolean twelveHour, boolean seconds, boolean amPm, ZoneId zone) {
        return DateTimeFormatter.ofPattern(
                (twelveHour ? "h:mm" : "HH:mm") + (seconds ? ":ss" : "") + (twelveHour && amPm ? " a" : ""),
                Locale.ROOT).withZone(zone);
    }

    public static int background(int vanilla, int rgb, float opacity) {
        // Only the vanilla alpha byte is scaled; the RGB comes from the setting. For example,
        // alpha 0x80 at opacity 0.5 gives 64 (0x40).
        int alpha = Math.round((vanilla >>> 24) * opacity);
        return (alpha << 24) | (rgb & 0xFFFFFF);
    }

    public static float slide(long elapsedNanos, double durationNanos) {
        if (durationNanos <= 0)
            return 0F;
        double progress = Math.max(0, Math.min(1, elapsedNanos / durationNanos));
        double ease = 1 - progress;
        // This is a cubic ease-out from 9 down to 0, where it stays once the duration has passed.
        // Halfway through gives 9 * 0.125 = 1.125.
        return (float) (9 * ease * ease * ease);
    }
}
