/*
 * Draws a HUD box for the horse the player is targeting, with one row each for max health, speed
 * and jump height. drawHud reads the raw stats through the HorseStats access and converts speed
 * and jump strength with blocksPerSecond and jumpHeight. It formats the results through
 * HorseStatText. It then either hands the rows to the generic template renderer or lays out its
 * own two-column plate. LABELS, the formatted values and the colors are parallel arrays indexed by
 * the same row number.
 */
package neutron.core.module.mods.horsestats;

import neutron.core.features.horsestats.HorseStatText;
import neutron.core.game.GameAccess;
import neutron.core.game.RenderAccess;
import neutron.core.module.Category;
import neutron.core.module.ModuleManager;
import neutron.core.module.hud.HudElement;
import neutron.core.module.hud.HudFont;
import neutron.core.module.hud.HudFormat;
import neutron.core.module.settings.ColorSetting;
import neutron.core.ui.hud.HudLayout;
import neutron.core.ui.render.Renderer;

/**
 * Shows the targeted horse's max health, movement speed, and jump height.
 *
 * <p>Stats are read through {@link RenderAccess.HorseStats}. Speed is converted
 * to a ground cruise speed in blocks per second and jump strength to the peak
 * height in blocks.
 */
public final class HorseStatsModule extends HudElement {
    /**
     * This order must match HorseStatText.values and the colors array in drawHud, because all
     * three are read by the same index.
     */
    private static final String[] LABELS = {"Max Health", "Speed", "Jump Height"};
    private static final float COLUMN_GAP = 12F;
    // Ground drag: block friction 0.6 times air drag 0.91.
    private static final float GROUND_DRAG = 0.54600006F;
    /**
     * Equals the portable version's 0.21600002 / 0.6³ at block friction 0.6, so the per-tick push
     * is almost exactly the attribute speed.
     */
    private static final float GROUND_ACCELERATION = 0.9999998F;
    // Motion below this is treated as stopped.
    private static final double MIN_MOTION = 0.005;

    /**
     * Null when register is called without a game.
     */
    private final RenderAccess.HorseStats access;
    private final ColorSetting healthColor = register(new ColorSetting("Health Color", 0xFFFF7979));
    private final ColorSetting speedColor = register(new ColorSetting("Speed Color", 0xFF80B4FF));
    private final ColorSetting jumpColor = register(new ColorSetting("Jump Color", 0xFF84DE82));
    /**
     * With the default "{label} {value}" template drawHud uses its own two-column layout; any
     * other template switches it to per-row template rendering.
     */
    private final HudFormat display = new HudFormat(this, style, "", "{label} {value}",
            "Stat rows: {label} or {stat} name, {value} current stat, {health}, {speed}, {jump} with units");

    private HorseStatsModule(GameAccess game, RenderAccess.HorseStats access) {
        super(game, "Horse Stats",
                "Shows the targeted horse's health, speed, and jump height.", Category.HUD,
                50F, 65F, HudLayout.Anchor.CENTER, 0F, 90F, -1);
        this.access = access;
    }

    /**
     * Registers the module only when there is no game, or when the game supplies horse stats
     * access.
     */
    public static void register(ModuleManager modules, GameAccess game) {
        RenderAccess.HorseStats access = game == null ? null : game.horseStats();
        if (game == null || access != null) {
            modules.register(new HorseStatsModule(game, access));
        }
    }

    @Override
    protected void drawHud(Renderer r, int screenWidth, int screenHeight, float partialTicks) {
        Object horse = access.target();
        // No targeted horse means nothing is drawn this frame.
        if (horse == null) {
            return;
        }

        float health = access.maxHealth(horse);
        double speed = access.movementSpeed(horse);
        double jump = access.jumpStrength(horse);
        // A NaN or infinite stat skips the whole frame rather than showing a partial box.
        if (!Float.isFinite(health) || !Double.isFinite(speed) || !Double.isFinite(jump)) {
            return;
        }

        String[] values = HorseStatText.values(
                health, blocksPerSecond(speed), jumpHeight(jump));
        int[] colors = {healthColor.get(), speedColor.get(), jumpColor.get()};

        // Each row gets the placeholders stat, health, speed and jump. Per-row colors are passed
        // only when values do not use a separate value color.
        if (!display.usesDefaultTemplate()) {
            HudFormat.Line[] lines = new HudFormat.Line[LABELS.length];
            for (int i = 0; i < lines.length; i++) {
                lines[i] = display.row(LABELS[i], values[i],
                        new String[]{"stat", LABELS[i], "health", values[0],
                                "speed", values[1], "jump", values[2]});
            }
            drawValues(r, screenWidth, screenHeight, r.caption, display,
                    display.separateValueColor() ? null : colors, lines);
            return;
        }

        HudFont font = style.font(r, r.caption);
        String[] labels = new String[LABELS.length];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = display.label(LABELS[i]);
        }
        float contentWidth = boxWidth.getFloat();
        float innerWidth = contentWidth - 2F * style.padX();
        for (int i = 0; i < labels.length; i++) {
            // Values are trimmed first against the full width, and labels get what remains minus
            // the gap. With an inner width of 100 and a 40-wide value, the label may use 48.
            values[i] = font.ellipsis(values[i], innerWidth);
            labels[i] = font.ellipsis(labels[i],
                    innerWidth - font.width(values[i]) - COLUMN_GAP);
        }

        float contentHeight = lineHeight(font, LABELS.length) + 2F * style.padY();
        placement.begin(screenWidth, screenHeight, contentWidth, contentHeight);
        // The finally block makes sure placement.end runs even if drawing throws, so begin and end
        // stay paired.
        try {
            plate(r, contentWidth, contentHeight);
            float y = style.padY();
            for (int i = 0; i < LABELS.length; i++) {
                label(r, font, labels[i], style.padX(), y, color());
                label(r, font, values[i],
                        contentWidth - style.padX() - font.width(values[i]), y,
                        display.separateValueColor() ? display.valueColor() : colors[i]);
                y += font.drawHeight + 2F;
            }
        } finally {
            placement.end();
        }
    }

    /** Ground blocks/second of an entity stepping toward its horizontal speed cap. */
    static double blocksPerSecond(double attributeSpeed) {
        // Example speed 0.225: the first step is about 0.2205. Since 0.2205 × 0.546 ≥ 0.005, it is
        // divided by 0.454 to give the steady-state speed 0.4857, and × 20 ticks gives about 9.71
        // blocks/s.
        double motion = (float) attributeSpeed * GROUND_ACCELERATION * 0.98F;
        if (motion * GROUND_DRAG >= MIN_MOTION) {
            motion /= (1F - GROUND_DRAG);
        }
        return 20.0 * motion;
    }

    /** Peak height in blocks reached from the given jump velocity. */
    static double jumpHeight(double launchY) {
        // Sums the vertical speed of each tick, taking off 0.08 gravity and then the 0.98 drag.
        // From 0.5 the sum is 0.5 + 0.4116 + 0.3250 + 0.2401 + 0.1569 + 0.0753 ≈ 1.71 blocks. A
        // launch below about 0.085 returns launchY alone.
        double rise = launchY;
        double gravity = (launchY - 0.08) * 0.98F;
        while (gravity >= MIN_MOTION) {
            rise += gravity;
            gravity = (gravity - 0.08) * 0.98F;
        }
        return rise;
    }
}
