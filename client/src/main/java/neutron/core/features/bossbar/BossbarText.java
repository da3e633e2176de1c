/*
 * Pure helpers that strip section-sign formatting codes from a boss name, clamp health into the
 * 0–1 range and turn it into a rounded fill width.
 */
package neutron.core.features.bossbar;

import java.util.regex.Pattern;

/** Pure boss-bar presentation rules shared by full and portable boundary paths. */
public final class BossbarText {
    private static final Pattern FORMATTING = Pattern.compile("(?i)§[0-9a-fk-or]");

    private BossbarText() {
    }

    public static String visibleName(final String name) {
        return FORMATTING.matcher(name).replaceAll("");
    }

    public static float progress(final float health) {
        return health < 0f ? 0f : Math.min(health, 1f);
    }

    public static int fillWidth(final float health, final int width) {
        // Rounds the clamped fraction of width, so health 0.456 with width 100 gives 45.6, which
        // rounds to 46.
        return Math.round(progress(health) * width);
    }
}
