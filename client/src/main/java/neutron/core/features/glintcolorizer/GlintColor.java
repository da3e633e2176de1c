/*
 * Resolves a glint tint to a plain 24-bit RGB value.
 */
package neutron.core.features.glintcolorizer;

import neutron.core.ui.theme.Theme;

/**
 * Resolves the RGB tint applied to an enchantment glint. Chroma uses
 * {@link Theme#cyclingHue} with {@code periodSeconds} per cycle; otherwise the
 * configured colour is used as-is.
 */
public final class GlintColor {
    private GlintColor() {
    }

    public static int rgb(boolean chroma, long nanos, double periodSeconds, int configuredColor) {
        // Masking drops the alpha byte, so 0xFFFF8040 becomes 0xFF8040.
        return (chroma ? Theme.cyclingHue(nanos, periodSeconds) : configuredColor) & 0xFFFFFF;
    }
}
