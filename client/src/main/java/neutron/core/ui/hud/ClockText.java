/*
 * Formats the time of day for the Clock HUD from an injected java.time.Clock, so the zone is the
 * clock's and tests can fix the instant.
 */
package neutron.core.ui.hud;

import java.time.Clock;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

/** The Clock HUD's time text. */
public final class ClockText {
    private static final DateTimeFormatter H24 = DateTimeFormatter.ofPattern("HH:mm", Locale.ROOT);
    private static final DateTimeFormatter H24_SECONDS = DateTimeFormatter.ofPattern("HH:mm:ss", Locale.ROOT);
    private static final DateTimeFormatter H12 = DateTimeFormatter.ofPattern("h:mm a", Locale.ROOT);
    private static final DateTimeFormatter H12_SECONDS = DateTimeFormatter.ofPattern("h:mm:ss a", Locale.ROOT);

    private final Clock clock;

    public ClockText(Clock clock) {
        this.clock = clock;
    }

    /** "14:05:09", "14:05", "2:05:09 PM" or "2:05 PM". */
    public String time(boolean twentyFourHour, boolean seconds) {
        DateTimeFormatter format = twentyFourHour ? (seconds ? H24_SECONDS : H24) : (seconds ? H12_SECONDS : H12);
        return LocalTime.now(clock).format(format);
    }
}
