/*
 * Builds the fixed row strings the crosshair-target panels show, as stateless static helpers;
 * health and breakTime return null when their input cannot be shown, and callers treat that as no
 * row.
 */
package neutron.core.features.waila;

import java.util.Locale;
import java.util.regex.Pattern;

public final class TargetReadout {
    private static final Pattern FORMATTING = Pattern.compile("(?i)§[0-9a-fk-or]");

    private TargetReadout() {
    }

    public static String plainName(String name) {
        String text = FORMATTING.matcher(name).replaceAll("").replace('\n', ' ').replace('\r', ' ').trim();
        return text.isEmpty() ? "Unknown target" : text;
    }

    public static String health(float health, float max) {
        if (!Float.isFinite(health) || health < 0 || !Float.isFinite(max) || max <= 0) return null;
        return String.format(Locale.ROOT, "Health %.1f / %.1f HP", health, max);
    }

    public static String breakTime(float damagePerTick) {
        if (Float.isNaN(damagePerTick)) return null;
        if (damagePerTick >= 1) return "Break time: instant";
        if (damagePerTick <= 0) return "Break time: unbreakable";
        // Ticks round up before converting at 20 per second: 0.3 damage per tick needs ceil(3.33)
        // = 4 ticks, shown as "Break time: 0.20 s".
        return String.format(Locale.ROOT, "Break time: %.2f s", Math.ceil(1 / (double) damagePerTick) / 20D);
    }
}
