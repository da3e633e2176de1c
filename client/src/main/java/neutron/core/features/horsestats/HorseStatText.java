/*
 * Turns a horse's max health, speed and jump height into display strings in one fixed order, used
 * by both horse stat HUDs.
 */
package neutron.core.features.horsestats;

import java.util.Locale;

/**
 * Stat formatting shared by the horse stats HUD implementations so they render
 * the targeted horse's stats identically. Pure values, no graphics dependency.
 */
public final class HorseStatText {
    private HorseStatText() {
    }

    /**
     * Formatted values in label order [Max Health, Speed, Jump Height].
     *
     * @param health     max health in HP
     * @param speed      horizontal speed in blocks/s
     * @param jumpHeight jump apex in blocks
     */
    public static String[] values(double health, double speed, double jumpHeight) {
        // Locale.ROOT keeps a dot as the decimal separator whatever the default locale; health
        // gets one decimal (20 → "20.0 HP"), the other two get two.
        return new String[]{
                String.format(Locale.ROOT, "%.1f HP", health),
                String.format(Locale.ROOT, "%.2f blocks/s", speed),
                String.format(Locale.ROOT, "%.2f blocks", jumpHeight)
        };
    }
}
