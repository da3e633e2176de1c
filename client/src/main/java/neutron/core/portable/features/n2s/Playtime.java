/*
 * Tracks play time for a portable panel. Each tick samples a PlaytimeTracker with a pluggable
 * nanosecond clock, and opens a PlaytimeStore under the game directory once a server key first
 * exists. Pending deltas are flushed on connection changes or after 15 seconds. Disabling credits
 * the final interval and flushes, and detaching retires the store so a later server creates a new
 * one. Drawing builds up to three rows from named settings and renders them inside the placement's
 * drawBox callback.
 */
package neutron.core.portable.features.n2s;

import java.nio.file.Path;
import java.util.function.LongSupplier;

import neutron.core.features.playtime.PlaytimeTracker;
import neutron.core.portable.ui.UiFont;
import neutron.core.ui.hud.HudLayout;
import neutron.spi.Canvas;
import neutron.spi.Frame;
import neutron.spi.GameAccess;
import neutron.spi.port.PlaytimeAccess;

/**
 * Configurable readout of play time: this session, this server, and
 * (optionally) the total played on this server, accumulated on disk
 * keyed by server address.
 */
final class Playtime extends Panel {
    /** Minimum time between periodic saves. */
    private static final long SAVE_INTERVAL = java.util.concurrent.TimeUnit.SECONDS.toNanos(15);
    private final PlaytimeAccess access;
    private final GameAccess game;
    private final PlaytimeTracker tracker = new PlaytimeTracker();
    /**
     * Source of nanosecond timestamps for every sample and for the save interval; the two-argument
     * constructor uses System::nanoTime.
     */
    private final LongSupplier clock;
    /**
     * Package-private; null until a server key is first resolved, and null again after detach.
     */
    PlaytimeStore store; // deferred until the first server key exists
    private long lastBatch;

    Playtime(GameAccess game, PlaytimeAccess access) {
        this(game, access, System::nanoTime);
    }

    Playtime(GameAccess game, PlaytimeAccess access, LongSupplier clock) {
        super("Playtime", PlaytimeAccess.class, Plate.BYTE_COUNTER, HudLayout.Anchor.TOP_RIGHT,
                -18, 120, 80, 8, 5, 3, -1,
                "{label} {value}");
        this.access = access;
        this.game = game;
        this.clock = clock;
        // Settings are defined by name here and read back with the same strings in draw, so a
        // renamed key must change in both places.
        define("Show Session", true);
        define("Show Server", true);
        define("Show Total", false);
        define("Format", "Clock");
        define("Brackets", true);
        define("Bracket Color", -1);
        define("Static Background Width", true);
        define("Static Background Height", true);
        define("Background Height", 22);
    }

    @Override
    public void enable() {
        // Samples at once so the readout is current when first shown.
        tick();
    }

    @Override
    public void tick() {
        boolean playing = game.isInWorld();
        Object connection = playing ? access.connection() : null;
        // An identity comparison, made before sample() replaces the tracker's connection.
        boolean changed = tracker.connection() != connection;
        // Resolved once per connection change; unchanged ticks reuse the tracker's stored key.
        String server = changed ? serverKey(connection) : tracker.server();
        // The tracker only accumulates time while in a world.
        long now = clock.getAsLong();
        tracker.sample(now, playing, connection, server);

        // Created once; if the game directory is null, the next connection change with a key
        // retries.
        if (changed && server != null && store == null) {
            Path directory = access.gameDirectory();
            if (directory != null)
                store = new PlaytimeStore(directory.resolve("neutron").resolve("playtime.json"));
        }
        // Flush on a connection change, or periodically once the save interval has passed.
        if (store != null && store.idle() && (changed || now - lastBatch >= SAVE_INTERVAL)
                && (tracker.hasDeltas() || store.needsFlush())) {
            // This runs only while store.idle() is true; otherwise deltas keep accumulating in the
            // tracker for a later tick.
            store.flush(tracker.takeDeltas());
            lastBatch = now;
        }
    }

    /** Returns null in singleplayer or when no server identity exists. */
    private String serverKey(Object connection) {
        // Singleplayer and out-of-world states never get a key.
        if (connection == null || game.isSingleplayer()) return null;
        String configured = PlaytimeTracker.serverKey(game.serverAddress());
        if (configured != null) return configured;
        // Falls back to the connection's peer address.
        return PlaytimeTracker.serverKey(access.peerAddress());
    }

    @Override
    public void disable() {
        // Credits the last interval and clears the connection and server, so the flushed batch
        // covers time up to now.
        tracker.sample(clock.getAsLong(), false, null, null);
        if (store != null) store.flush(tracker.takeDeltas());
    }

    @Override
    public void detach() {
        if (store != null) {
            // Hand the remaining increments to the store and drop it.
            store.retire(tracker.takeDeltas());
            // Clearing the field lets the next connection change with a server key create a new
            // store.
            store = null;
        }
    }


    @Override
    void draw(Canvas r, Frame frame) {
        String[] names = new String[3];
        String[] times = new String[3];
        int rows = 0;
        // Only the exact mode string "Compact" selects the compact form; any other value renders
        // as a clock.
        boolean compact = "Compact".equals(string("Format"));
        if (on("Show Session")) {
            names[rows] = "Session";
            times[rows++] = PlaytimeTracker.format(tracker.sessionMillis(), compact);
        }
        String server = tracker.server();
        if (server != null && on("Show Server")) {
            names[rows] = "Server";
            times[rows++] = PlaytimeTracker.format(tracker.serverMillis(), compact);
        }
        // The total row needs both a key and a store; a null saved value shows "--".
        if (server != null && store != null && on("Show Total")) {
            Long previous = store.previousMillis(server);
            names[rows] = "Total"; // previous lives on disk, the increment since added live
            times[rows++] = previous == null ? "--"
                    : PlaytimeTracker.format(previous + tracker.playedMillis(), compact);
        }
        if (rows == 0) return; // Background height alone stays invisible when nothing is shown

        HudFont font = font(r, UiFont.CAPTION);
        boolean bracketed = on("Brackets");
        float openWidth = bracketed ? font.width("[") : 0;
        float closeWidth = bracketed ? font.width("]") : 0;
        // The default template keeps lines null and uses label plus right-aligned duration;
        // otherwise rows are built from the scope, time and server placeholders.
        HudFormat.Line[] lines = format.usesDefaultTemplate() ? null : new HudFormat.Line[rows];
        float available = placement.boxWidth(Float.POSITIVE_INFINITY) - 2 * padX() - openWidth - closeWidth;
        float contentWidth = 0;
        for (int i = 0; i < rows; i++) if (lines == null) {
            // The duration is fitted first, so the label is truncated before the time when space
            // runs short.
            times[i] = font.ellipsis(times[i], available);
            names[i] = font.ellipsis(format.label(names[i]),
                    available - font.width(times[i]) - padX());
            float nameWidth = names[i].isEmpty() ? 0 : font.width(names[i]) + padX();
            contentWidth = Math.max(contentWidth, nameWidth + font.width(times[i]));
        } else {
            lines[i] = format.row(names[i], times[i],
                    new String[]{"scope", names[i], "time", times[i], "server", server == null ? "" : server})
                    .ellipsis(font, available);
            contentWidth = Math.max(contentWidth, lines[i].width(font));
        }
        // Whole-pixel width; the layout adjustment comes later through layoutWidth.
        float panelWidth = (float) Math.ceil(
                contentWidth + openWidth + closeWidth + 2 * padX());
        float textHeight = lineHeight(font, rows);
        float panelHeight = textHeight + 2 * padY();
        if (framed() && on("Static Background Height"))
            panelHeight = Math.max(panelHeight, number("Background Height", 10.0, 80.0, 1.0));
        // Final copies are needed because the lambda may capture only effectively final locals,
        // and rows was incremented above.
        float w = placement.layoutWidth(panelWidth);
        float h = panelHeight;
        int rowCount = rows;
        placement.drawBox(r, frame, w, h, () -> {
            plate(r, w, h);
            float y = Math.round(textY(0, h, textHeight, padY()));
            float x, end;
            for (int i = 0; i < rowCount; i++) {
                if (lines == null) {
                    // The duration is right-aligned against the closing bracket.
                    end = w - padX() - closeWidth;
                    x = end - font.width(times[i]);
                    label(r, font, names[i], padX(), y, color());
                    // The duration uses its own color when the format asks for one
                    label(r, font, times[i], x, y, format.separateValueColor() ? format.valueColor() : color());
                } else {
                    // The whole bracketed row is positioned, then x moves past the opening
                    // bracket.
                    x = textX(0, w, lines[i].width(font) + openWidth + closeWidth, padX()) + openWidth;
                    end = x + lines[i].width(font);
                    format.draw(r, font, lines[i], x, y, color());
                }
                if (bracketed) {
                    label(r, font, "[", x - openWidth, y, color("Bracket Color"));
                    label(r, font, "]", end, y, color("Bracket Color"));
                }
                // Rows are spaced by the font's draw height plus two pixels.
                y += font.drawHeight + 2;
            }
        });
    }
}
