/*
 * Samples a PlaytimeTracker on every game tick and draws its session, server and total rows as a
 * HUD panel. Each tick reads the world state and connection, and resolves a server key only when
 * the connection object changes. It then samples the tracker and creates the on-disk store once a
 * key first exists. Pending deltas go to the store on a connection change or every 15 seconds, and
 * disabling credits the last interval and flushes. Drawing lays rows out either as label plus
 * right-aligned duration or through a custom template.
 */
package neutron.core.module.mods.playtime;

import java.io.File;
import java.net.InetSocketAddress;

import neutron.core.features.playtime.PlaytimeTracker;
import neutron.core.game.GameAccess;
import neutron.core.game.RenderAccess;
import neutron.core.module.Category;
import neutron.core.module.hud.HudElement;
import neutron.core.module.hud.HudFont;
import neutron.core.module.hud.HudFormat;
import neutron.core.module.hud.HudStyle;
import neutron.core.module.settings.BoolSetting;
import neutron.core.module.settings.ColorSetting;
import neutron.core.module.settings.ModeSetting;
import neutron.core.module.settings.NumberSetting;
import neutron.core.ui.hud.HudLayout;
import neutron.core.ui.render.Renderer;

/**
 * HUD readout for play-time: this session, this server, and (when enabled) the
 * accumulated total on this server.
 */
public final class PlaytimeModule extends HudElement {
    /** Minimum time between periodic saves. */
    private static final long SAVE_INTERVAL = java.util.concurrent.TimeUnit.SECONDS.toNanos(15);

    private final RenderAccess.Playtime access;
    private final PlaytimeTracker tracker = new PlaytimeTracker();
    private final BoolSetting showSession = register(new BoolSetting("Show Session", true));
    private final BoolSetting showServer = register(new BoolSetting("Show Server", true));
    private final BoolSetting showTotal = register(new BoolSetting("Show Total", false));
    private final ModeSetting format = register(new ModeSetting("Format", new String[]{"Clock", "Compact"}, "Clock"));
    private final BoolSetting brackets = register(new BoolSetting("Brackets", true));
    private final ColorSetting bracketColor = register(new ColorSetting("Bracket Color", 0xFFFFFF));
    private final BoolSetting staticHeight = register(new BoolSetting("Static Background Height", true));
    private final NumberSetting backgroundHeight = register(
            new NumberSetting("Background Height", 10, 80, 1, 22));
    private final HudFormat display = new HudFormat(this, style, "",
            "{label} {value}",
            "Per row: {label} or {scope} (Session, Server, Total), {value} or {time} duration, {server} address");
    private PlaytimeStore store; // deferred until the first server key exists
    /**
     * nanoTime of the last flush, taken from the same clock as the tracker samples.
     */
    private long lastBatch;

    public PlaytimeModule(GameAccess game, RenderAccess.Playtime access) {
        super(game, "Playtime", "Shows time played this session and on the current server.",
                Category.HUD, 80, 8, HudLayout.Anchor.TOP_RIGHT, -18, 120, 0xFFFFFFFF,
                HudStyle.Panel.LEGACY_BYTE_COUNTER, 5, 3);
        registerStaticWidth(true);
        this.access = access;
    }

    @Override
    protected void onEnable() {
        // Take a sample right away so the readout is current when shown.
        if (game != null) onTick();
    }

    @Override
    public void onTick() {
        boolean playing = game.isInWorld();
        Object connection = playing && access != null ? access.connection() : null;
        // Compared before sample(), which replaces the tracker's connection; afterwards the two
        // would always match.
        boolean changed = tracker.connection() != connection;
        // Resolved only on a change; otherwise the tracker's stored key is reused, so the address
        // lookup runs once per connection.
        String server = changed ? serverKey(connection) : tracker.server();
        // The tracker only accumulates time while in a world.
        long now = System.nanoTime();
        tracker.sample(now, playing, connection, server);

        // server is non-null only when the connection, and so access, is non-null. The store is
        // kept for every later server, and a null data directory leaves it unset so the next
        // connection change with a key tries again.
        if (changed && server != null && store == null) {
            File directory = access.dataDirectory();
            if (directory != null)
                store = new PlaytimeStore(directory.toPath().resolve("neutron").resolve("playtime.json"));
        }
        // Also flushes an empty batch when the store reports needsFlush. While the store is not
        // idle the deltas keep accumulating in the tracker for a later tick.
        if (store != null && store.idle() && (changed || now - lastBatch >= SAVE_INTERVAL)
                && (tracker.hasDeltas() || store.needsFlush())) {
            // Flush on a connection change, or periodically once the save interval has passed.
            store.flush(tracker.takeDeltas());
            lastBatch = now;
        }
    }

    /** Canonical play-time key; null in singleplayer or when no server identity is available. */
    private String serverKey(Object connection) {
        // Singleplayer never gets a key, so neither the server row nor a total is tracked there.
        if (connection == null || game.isSingleplayer()) return null;
        String configured = PlaytimeTracker.serverKey(game.serverAddress());
        if (configured != null) return configured;
        InetSocketAddress peer = access.peer(connection); // fall back to the connection's remote address
        if (peer == null) return null; // no server identity available
        // An IPv6 host string is bracketed before the port is added. For example, ::1 on port
        // 25566 becomes "[::1]:25566", which serverKey keeps as is, while "Host" on 25565 gives
        // "host:25565".
        String host = peer.getHostString();
        return PlaytimeTracker.serverKey((host.contains(":") ? "[" + host + "]" : host)
                + ':' + peer.getPort());
    }

    @Override
    protected void onDisable() {
        // Sampling as not playing with a null connection credits the final interval, clears the
        // server key and zeroes the server timer. A later enable therefore starts a fresh server
        // count while the session total carries on.
        tracker.sample(System.nanoTime(), false, null, null);
        // Unlike the tick path, this flushes without waiting for idle().
        if (store != null) store.flush(tracker.takeDeltas());
    }

    @Override
    protected void drawHud(Renderer r, int width, int height, float partialTicks) {
        // At most three rows are shown: session, server and total, in that order.
        String[] names = new String[3];
        String[] times = new String[3];
        int rows = 0;
        boolean compact = "Compact".equals(format.get());
        if (showSession.isOn()) {
            names[rows] = "Session";
            times[rows++] = PlaytimeTracker.format(tracker.sessionMillis(), compact);
        }
        String server = tracker.server();
        // The server and total rows stay hidden while no server key exists.
        if (server != null && showServer.isOn()) {
            names[rows] = "Server";
            times[rows++] = PlaytimeTracker.format(tracker.serverMillis(), compact);
        }
        if (server != null && store != null && showTotal.isOn()) {
            Long previous = store.previousMillis(server);
            names[rows] = "Total"; // previous lives on disk, the increment since added live
            // A null saved value shows "--"; otherwise the saved total plus this tracker's live
            // total for the server is shown.
            times[rows++] = previous == null ? "--"
                    : PlaytimeTracker.format(previous + tracker.playedMillis(), compact);
        }
        if (rows == 0) return; // Background height alone stays invisible when nothing is shown

        HudFont font = style.font(r, r.caption);
        boolean bracketed = brackets.isOn();
        float openWidth = bracketed ? font.width("[") : 0;
        float closeWidth = bracketed ? font.width("]") : 0;
        // lines stays null for the default template, which selects the
        // label-and-right-aligned-duration layout; any other template renders each row through
        // HudFormat.
        HudFormat.Line[] lines = display.usesDefaultTemplate() ? null : new HudFormat.Line[rows];
        // Width left for text inside the horizontal padding and the bracket glyphs.
        float available = placement.boxWidth(Float.POSITIVE_INFINITY) - 2 * style.padX() - openWidth - closeWidth;
        float contentWidth = 0;
        for (int i = 0; i < rows; i++) if (lines == null) {
            // The duration is fitted first and the label gets what remains minus a padX gap, so a
            // narrow box truncates the label before the time.
            times[i] = font.ellipsis(times[i], available);
            names[i] = font.ellipsis(display.label(names[i]),
                    available - font.width(times[i]) - style.padX());
            // An empty label adds no gap, so the row is only as wide as its duration.
            float nameWidth = names[i].isEmpty() ? 0 : font.width(names[i]) + style.padX();
            contentWidth = Math.max(contentWidth, nameWidth + font.width(times[i]));
        } else {
            lines[i] = display.row(names[i], times[i],
                    new String[]{"scope", names[i], "time", times[i], "server", server == null ? "" : server})
                    .ellipsis(font, available);
            contentWidth = Math.max(contentWidth, lines[i].width(font));
        }
        // Rounded up to whole pixels before the layout adjusts it.
        float panelWidth = placement.layoutWidth((float) Math.ceil(
                contentWidth + openWidth + closeWidth + 2 * style.padX()));
        float textHeight = lineHeight(font, rows);
        float panelHeight = textHeight + 2 * style.padY();
        // The configured height acts only as a minimum, and only for framed styles.
        if (style.framed() && staticHeight.isOn())
            panelHeight = Math.max(panelHeight, backgroundHeight.getFloat());
        placement.begin(width, height, panelWidth, panelHeight);
        // end() sits in finally so that a failure while drawing still closes the placement begun
        // above.
        try {
            plate(r, panelWidth, panelHeight);
            float y = Math.round(style.textY(0, panelHeight, textHeight, style.padY()));
            float x, end;
            for (int i = 0; i < rows; i++) {
                if (lines == null) {
                    // The duration is right-aligned against the closing bracket, and the label
                    // starts at the left padding.
                    end = panelWidth - style.padX() - closeWidth;
                    x = end - font.width(times[i]);
                    label(r, font, names[i], style.padX(), y, color());
                    // The duration uses its own color when the format asks for one
                    label(r, font, times[i], x, y, display.separateValueColor() ? display.valueColor() : color());
                } else {
                    // textX positions the whole bracketed row, then x moves past the opening
                    // bracket so the brackets hug the line.
                    x = style.textX(0, panelWidth, lines[i].width(font) + openWidth + closeWidth, style.padX()) + openWidth;
                    end = x + lines[i].width(font);
                    display.draw(r, font, lines[i], x, y, color());
                }
                if (bracketed) {
                    label(r, font, "[", x - openWidth, y, bracketColor.get());
                    label(r, font, "]", end, y, bracketColor.get());
                }
                // Rows are spaced by the font's draw height plus two pixels.
                y += font.drawHeight + 2;
            }
        } finally { placement.end(); }
    }
}
