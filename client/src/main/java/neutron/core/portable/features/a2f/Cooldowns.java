/*
 * Counts down item-use cooldowns reported by an ItemUseFeed port and draws them as HUD rows with
 * progress bars. enable installs the use listener; disable removes it and clears the timers. tick
 * and every frame resync the port's session, so timers from an old world or player are dropped.
 * hud measures all live rows first to size the panel, then paints them inside panel, with times
 * taken from an injectable clock that defaults to System.nanoTime.
 */
package neutron.core.portable.features.a2f;

import java.util.EnumMap;
import java.util.Map;
import java.util.function.LongSupplier;

import neutron.core.features.cooldowns.CooldownTimers;
import neutron.core.ui.hud.HudLayout;
import neutron.spi.Canvas;
import neutron.spi.Frame;
import neutron.spi.GameAccess;
import neutron.spi.port.ItemUseFeed;

/**
 * Per-item cooldown bars. Fed by the {@link ItemUseFeed} port.
 *
 * <p>On each port-reported item use it starts a timer; each HUD frame it paints
 * the still-running timers as {@code label remaining} rows, each with a
 * tapering progress bar. An expired timer disappears.
 */
final class Cooldowns extends HudFeature {
    private final ItemUseFeed port;
    private final GameAccess game;
    private final CooldownTimers timers = new CooldownTimers();
    private final LongSupplier clock;

    Cooldowns(ItemUseFeed port, GameAccess game) {
        this(port, game, System::nanoTime);
    }

    Cooldowns(ItemUseFeed port, GameAccess game, LongSupplier clock) {
        super("Cooldowns", ItemUseFeed.class, Plate.STANDARD,
                HudLayout.Anchor.LEFT, 24, 72, 4, 56, 8, 5, true, "",
                "{label} {value}", 12);
        this.port = port;
        this.game = game;
        this.clock = clock;
        /* The per-item durations, then the bar's three colours. */
        for (CooldownTimers.Item item : CooldownTimers.Item.values())
            define(item.label + " (s)", item.defaultSeconds);
        define("Progress Start Color", 0xFF595959);
        define("Progress End Color", 0xFFE5E5E5);
        define("Progress Edge Color", 0xFF404040);
    }

    @Override public void configure(Map<String, Object> profile) {
        super.configure(profile);
        // Runs after the profile is applied, so a duration just set to 0 also stops its running
        // timer.
        for (CooldownTimers.Item item : CooldownTimers.Item.values())
            if (seconds(item) == 0d) timers.cancel(item);
    }

    private float seconds(CooldownTimers.Item item) {
        return number(item.label + " (s)", 0d, 120d, 0.5d);
    }

    @Override public void enable() { port.setUseListener(this::use); }

    @Override public void disable() {
        port.setUseListener(null);
        timers.clear();
    }

    @Override public void tick() {
        timers.syncSession(port.session());
    }

    private void use(String item) {
        // Uses arrive only through the listener installed in enable; they are dropped without a
        // valid session, while a screen is open, or with a null id.
        if (!timers.syncSession(port.session()) || game.isScreenOpen() || item == null)
            return;
        CooldownTimers.Item timed = switch (item) {
            case "minecraft:ender_pearl" -> CooldownTimers.Item.ENDER_PEARL;
            // Enchanted golden apples share the golden apple timer and splash potions share the
            // potion timer; any other id starts nothing.
            case "minecraft:golden_apple", "minecraft:enchanted_golden_apple" ->
                    CooldownTimers.Item.GOLDEN_APPLE;
            case "minecraft:potion", "minecraft:splash_potion" ->
                    CooldownTimers.Item.POTION;
            default -> null;
        };
        if (timed == null) return;
        timers.start(timed, clock.getAsLong(), seconds(timed));
    }

    @Override public void hud(Canvas c, Frame f) {
        placement.clearMeasurement();
        if (!timers.syncSession(port.session())) return;
        long now = clock.getAsLong();
        // An EnumMap keeps rows in enum order regardless of when each timer started.
        Map<CooldownTimers.Item, Line> rows =
                new EnumMap<>(CooldownTimers.Item.class);
        boolean columns = "{label} {value}".equals(string("Text Format"))
                && !on("Flip Label and Value");
        float w = placement.boxWidth(0f);
        float barWidth = Math.max(0f, w - 2f * padX());
        for (CooldownTimers.Item item : CooldownTimers.Item.values()) {
            CooldownTimers.Timer timer = timers.active(item, now);
            if (timer == null) continue;
            String remaining = timer.label(now);
            Line line = format(item.label, remaining, item.label, "time",
                    remaining, columns, false);
            rows.put(item, line);
            line.fit(c, barWidth);
        }
        if (rows.isEmpty()) return;
        float lineHeight = lineHeight(c);
        float rowHeight = lineHeight + 6f;
        // Example: three rows with a lineHeight of 10 give 3 * 16 + 2 * 6 = 60, plus 2 * padY.
        float h = rows.size() * rowHeight + (rows.size() - 1) * 6 + 2f * padY();
        panel(c, f, w, h, () -> {
            float y = padY();
            for (var row : rows.entrySet()) {
                CooldownTimers.Item item = row.getKey();
                Line line = row.getValue();
                if (columns) {
                    /* In columns, the trailing time is the fixed value. */
                    Line name = new Line(this);
                    name.add(label(item.label), color("Color"));
                    // The name gets the width left after the right-aligned value line and one padX
                    // gap.
                    name.fit(c, barWidth - line.width(c) - padX());
                    name.draw(c, padX(), y);
                }
                line.draw(c, columns ? w - padX() - line.width(c)
                        : textX(0f, w, line.width(c), padX()), y);
                float barY = y + lineHeight + 2f;
                // Same now as the measuring pass, so a timer that was live there is still returned
                // here, not null.
                float fraction = timers.active(item, now).fraction(now);
                /* Edge rect first; the fill is inset by one pixel inside it. */
                c.rect(padX(), barY, barWidth, 4f, color("Progress Edge Color"));
                /* Higher fraction is earlier in the cooldown, so it leans to
                 * the start colour. */
                int start = alpha(color("Progress Start Color"), 0.6f);
                int end = color("Progress End Color");
                c.rect(padX() + 1f, barY + 1f,
                        Math.max(0f, barWidth - 2f) * fraction, 2f, mix(end, start, fraction));
                y += rowHeight + 6f;
            }
        });
    }

    /** Blends two ARGB colours channel by channel. */
    private static int mix(int a, int b, float t) {
        int out = 0;
        // Four passes at shifts 0, 8, 16 and 24 cover all four ARGB channels; each moves from a
        // toward b by t, so t 0 gives a and t 1 gives b.
        for (int shift = 0; shift <= 24; shift += 8) {
            int from = (a >>> shift) & 0xff;
            int to = (b >>> shift) & 0xff;
            // Example: channel 0x59 toward 0xE5 at t = 0.5 gives round(89 + 140 * 0.5) = 159, or
            // 0x9F.
            out |= Math.round(from + (to - from) * t) << shift;
        }
        return out;
    }
}
