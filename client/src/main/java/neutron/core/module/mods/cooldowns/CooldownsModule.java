/*
 * Shows the local player's running item cooldowns as a HUD panel of text rows, each over a
 * progress bar. Item uses arrive through recordUse, which checks the player and session and then
 * starts a timer sized by that item's seconds setting. Every tick and every frame resync the
 * session, so a new world or player discards old timers. drawHud first counts live timers to size
 * the panel, then draws each one in enum order.
 */
package neutron.core.module.mods.cooldowns;

import java.util.EnumMap;

import neutron.core.features.cooldowns.CooldownTimers;
import neutron.core.game.GameAccess;
import neutron.core.game.RenderAccess;
import neutron.core.module.Category;
import neutron.core.module.hud.HudElement;
import neutron.core.module.hud.HudFont;
import neutron.core.module.hud.HudFormat;
import neutron.core.module.settings.ColorSetting;
import neutron.core.module.settings.NumberSetting;
import neutron.core.ui.hud.HudLayout;
import neutron.core.ui.render.Renderer;
import neutron.core.ui.theme.Theme;

/**
 * HUD timers for local item uses. A duration of zero turns off that item's
 * timer; disabling the module clears all running timers.
 */
public final class CooldownsModule extends HudElement {
    /**
     * Cached once; its enum order fixes the row order on screen.
     */
    private static final CooldownTimers.Item[] ITEMS = CooldownTimers.Item.values();
    private static final float BAR_HEIGHT = 4f;
    private static final float ROW_GAP = 6f;

    private final RenderAccess.Cooldowns access;
    private final CooldownTimers timers = new CooldownTimers();
    private final EnumMap<CooldownTimers.Item, NumberSetting> durations =
            new EnumMap<>(CooldownTimers.Item.class);

    private final ColorSetting startColor =
            (ColorSetting) register(new ColorSetting("Progress Start Color", 0x595959));
    private final ColorSetting endColor =
            (ColorSetting) register(new ColorSetting("Progress End Color", 0xE5E5E5));
    private final ColorSetting edgeColor =
            (ColorSetting) register(new ColorSetting("Progress Edge Color", 0x404040));

    private final HudFormat display = new HudFormat(this, style, "", "{label} {value}",
            "Each timer: {label} item label, {name} item name, {value} or {time} remaining time.");

    public CooldownsModule(GameAccess game, RenderAccess.Cooldowns access) {
        super(game, "Cooldowns",
                "Local item-use timers. Set a duration to 0 to turn off that timer.",
                Category.HUD, 4f, 56f, HudLayout.Anchor.LEFT, 24f, 72f, -1);
        this.access = access;
        // Each item gets its own seconds setting, seeded from its defaultSeconds and kept in
        // durations so recordUse can look it up.
        for (CooldownTimers.Item item : ITEMS) {
            NumberSetting seconds = (NumberSetting) register(new NumberSetting(item.label + " (s)",
                    0d, 120d, 0.5d, item.defaultSeconds));
            durations.put(item, seconds);
            seconds.onChange(() -> {
                // Without this cancel, a timer started before the setting went to 0 would keep
                // showing until it expired.
                if (seconds.getDouble() == 0d) timers.cancel(item);
            });
        }
    }

    public void recordUse(Object player, Object stack) {
        Object localPlayer = access.player();
        // Uses by other players, empty stacks and uses while a screen is open are ignored;
        // syncSession also returns false, and clears timers, when the world or local player is
        // missing.
        if (player != localPlayer || stack == null || game.isScreenOpen()
                || !timers.syncSession(access.world(), localPlayer)) return;
        int id = access.itemId(stack);
        // The numeric item id is matched against legacyId; an id with no match starts nothing.
        for (CooldownTimers.Item timed : ITEMS) {
            if (timed.legacyId == id) {
                timers.start(timed, System.nanoTime(), durations.get(timed).getDouble());
                return;
            }
        }
    }

    @Override public void onTick() { timers.syncSession(access.world(), access.player()); }

    @Override protected void onDisable() { timers.clear(); }

    @Override
    protected void drawHud(Renderer r, int screenWidth, int screenHeight, float partialTicks) {
        if (!timers.syncSession(access.world(), access.player())) return;
        long now = System.nanoTime();
        int rows = 0;
        // Counted before drawing because the panel height depends on the row count; both passes
        // use the same now, so they see the same timers.
        for (CooldownTimers.Item item : ITEMS) if (timers.active(item, now) != null) rows++;
        if (rows == 0) return;

        HudFont font = style.font(r, r.value);
        boolean columns = display.usesDefaultTemplate();
        float panelWidth = boxWidth.getFloat();
        float contentWidth = Math.max(0f, panelWidth - 2f * style.padX());
        float lineHeight = font.drawHeight + 2f;
        float rowHeight = lineHeight + BAR_HEIGHT;
        // Example: two rows with a font drawHeight of 9 give rowHeight 15, so h = 30 + 6 + 2 *
        // padY.
        float h = rows * rowHeight + (rows - 1) * ROW_GAP + 2f * style.padY();
        placement.begin(screenWidth, screenHeight, panelWidth, h);
        // The finally makes placement.end run even if drawing throws, pairing it with begin.
        try {
            plate(r, panelWidth, h);
            float y = style.padY();
            for (CooldownTimers.Item item : ITEMS) {
                CooldownTimers.Timer timer = timers.active(item, now);
                if (timer == null) continue;
                String value = timer.label(now);
                if (columns) {
                    value = font.ellipsis(value, contentWidth);
                    // In column layout the value is right-aligned and the label gets only the
                    // width left beside it, minus one padX gap.
                    String label = font.ellipsis(display.label(item.label),
                            contentWidth - font.width(value) - style.padX());
                    label(r, font, label, style.padX(), y, color());
                    int valueColor = display.separateValueColor() ? display.valueColor() : color();
                    label(r, font, value, style.padX() + contentWidth - font.width(value),
                            y, valueColor);
                } else {
                    // With a custom template the row is built from the template with name and time
                    // substitutions and aligned as one line.
                    HudFormat.Line line = display.row(item.label, value, new String[] {
                            "name", item.label, "time", value});
                    line = line.ellipsis(font, contentWidth);
                    display.draw(r, font, line, style.textX(0f, panelWidth, line.width(font),
                            style.padX()), y, color());
                }
                // The bar sits just under the text line, at the same 2 pixels below drawHeight
                // that lineHeight reserves.
                float barTop = y + font.drawHeight + 2f;
                float fraction = timer.fraction(now);
                r.rect(style.padX(), barTop, contentWidth, BAR_HEIGHT, edgeColor.get());
                /* Draw the fill inside a one-pixel edge. */
                r.rect(style.padX() + 1f, barTop + 1f,
                        Math.max(0f, contentWidth - 2f) * fraction, BAR_HEIGHT - 2f,
                        Theme.mix(Theme.alpha(startColor.get(), 0.6f), endColor.get(),
                                1f - fraction));
                y += rowHeight + ROW_GAP;
            }
        } finally {
            placement.end();
        }
    }
}
