/*
 * Portable HUD feature that supplies the same three horse stats as rows for its HudFeature base to
 * draw. collect reads the target's stats from the G2mHorse port and converts speed and jump with
 * its own copies of the module's formulas. It formats them through HorseStatText and adds one
 * colored row per stat with the shared placeholders.
 */
package neutron.core.portable.features.g2m;

import neutron.core.features.horsestats.HorseStatText;
import neutron.core.ui.hud.HudLayout;
import neutron.spi.VersionAdapter;
import neutron.spi.port.G2mHorse;

/**
 * Portable counterpart of {@link neutron.core.module.mods.horsestats.HorseStatsModule}:
 * shows the targeted horse's max health, speed, and jump height as stat rows.
 */
final class HorseStats extends HudFeature<G2mHorse> {
    // Motion below this is treated as stopped.
    private static final double MIN_MOTION = 0.003;

    HorseStats(VersionAdapter adapter) {
        super("Horse Stats", adapter, G2mHorse.class,
                HudLayout.Anchor.CENTER, 0F, 90F, 50F, 65F, Plate.STANDARD,
                "{label} {value}",
                new Class[0]);
        // These names are the keys that collect later reads back through color.
        define("Health Color", 0xFFFF7979);
        define("Speed Color", 0xFF80B4FF);
        define("Jump Color", 0xFF84DE82);
    }

    @Override
    boolean columns() {
        return true;
    }

    @Override
    void collect() {
        G2mHorse.Stats stats = port.target();
        // When there is no target or a stat is not finite, no rows are added for this pass.
        if (stats == null || !Double.isFinite(stats.health)
                || !Double.isFinite(stats.movementSpeed)
                || !Double.isFinite(stats.jumpStrength)) {
            return;
        }

        String[] labels = {"Max Health", "Speed", "Jump Height"};
        String[] values = HorseStatText.values(stats.health, blocksPerSecond(stats.movementSpeed),
                jumpHeight(stats.jumpStrength));
        int[] colors = {color("Health Color"), color("Speed Color"), color("Jump Color")};
        for (int i = 0; i < labels.length; i++) {
            // The placeholder array holds key/value pairs, so every row can also show the other
            // two stats.
            row(labels[i], values[i], colors[i],
                    new String[]{"stat", labels[i], "health", values[0],
                            "speed", values[1], "jump", values[2]});
        }
    }

    /** Ground blocks/second of an entity stepping toward its horizontal speed cap. */
    private static double blocksPerSecond(double attributeSpeed) {
        float blockFriction = 0.6F;
        float drag = blockFriction * 0.91F;
        // 0.21600002 / 0.216 comes to about 1, the same factor the module keeps as
        // GROUND_ACCELERATION.
        float acceleration = 0.21600002F / (blockFriction * blockFriction * blockFriction);
        double motion = (float) attributeSpeed * acceleration * 0.98F;
        // The cutoff here is 0.003, so smaller speeds are still extrapolated to their steady
        // state.
        if (motion * drag >= MIN_MOTION) {
            motion /= (1F - drag);
        }
        return 20.0 * motion;
    }

    /** Peak height in blocks reached from the given jump velocity. */
    private static double jumpHeight(double launchY) {
        // The same tick-by-tick sum as the module, but it keeps adding ticks until the speed drops
        // below 0.003.
        double rise = launchY;
        double gravity = (launchY - 0.08) * 0.98F;
        while (gravity >= MIN_MOTION) {
            rise += gravity;
            gravity = (gravity - 0.08) * 0.98F;
        }
        return rise;
    }
}
