/*
 * The two target-HUD settings that choose the health bar's colour, and the rule that turns them
 * into one ARGB fill: the label's health tint, a custom colour, or the theme accent.
 */
package neutron.core.render.health;

import neutron.core.module.settings.ColorSetting;
import neutron.core.module.settings.ModeSetting;

/** Bar colour source settings and their resolution. */
public final class TargetBarStyle {
    public static final String HEALTH = "Health Color", CUSTOM = "Custom", ACCENT = "Theme Accent";

    private TargetBarStyle() {}

    public static ModeSetting source() {
        return new ModeSetting("Bar Color Source", new String[]{HEALTH, CUSTOM, ACCENT}, HEALTH);
    }

    public static ColorSetting customColor() {
        return new ColorSetting("Bar Color", 0xFF55DAEF);
    }

    /**
     * The fill for source: the custom colour (opaque when given without alpha), the accent, or
     * the health colour; a health colour of 0 (no label) falls back to the accent.
     */
    public static int resolve(String source, int healthColor, int custom, int accent) {
        if (CUSTOM.equals(source)) return (custom >>> 24) == 0 ? 0xFF000000 | custom : custom;
        if (ACCENT.equals(source)) return accent;
        return healthColor != 0 ? healthColor : accent;
    }
}
