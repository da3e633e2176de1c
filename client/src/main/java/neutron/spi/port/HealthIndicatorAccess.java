/*
 * The health-indicator port. The kept code uses its value types: the heart icons a label is drawn
 * with, the formatted Label that HealthDisplay builds and draws, and the rule for which
 * scoreboard objective carries health when the entity's own value is unknown.
 */
package neutron.spi.port;

import java.util.Locale;

/** Health label values shared by the indicator, the target HUD and the game access. */
public interface HealthIndicatorAccess {

    /** A heart icon of the game's icons sheet; u is its left edge in row 0, 9 pixels wide. */
    enum Heart {
        CONTAINER(16), FULL(52), HALF(61), ABSORPTION(160), ABSORPTION_HALF(169);

        public final int u;

        Heart(int u) {
            this.u = u;
        }
    }

    /**
     * One formatted health reading. style is the display style it was made for; hearts holds the
     * heart icons left to right (empty for text styles); text is the reading shown as text ("" for
     * none); fraction is health over maximum clamped to 0..1 and absorption the absorption over
     * maximum (0 or more); color is ARGB and scale the size factor.
     */
    final class Label {
        public final String style;
        public final Heart[] hearts;
        public final String text;
        public final float fraction;
        public final float absorption;
        public final int color;
        public final float scale;

        public Label(String style, Heart[] hearts, String text, float fraction, float absorption,
                int color, float scale) {
            this.style = style;
            this.hearts = hearts;
            this.text = text;
            this.fraction = fraction;
            this.absorption = absorption;
            this.color = color;
            this.scale = scale;
        }
    }

    /**
     * True for an objective that holds health: one displayed as hearts, or one whose id or title
     * names health ("health", "hp", or a title with a heart sign).
     */
    static boolean healthObjective(boolean hearts, String id, String title) {
        if (hearts) return true;
        String key = id == null ? "" : id.trim().toLowerCase(Locale.ROOT);
        if (key.equals("health") || key.equals("hp")) return true;
        String shown = title == null ? "" : title.replaceAll("(?i)\u00A7[0-9a-fk-or]", "")
                .trim().toLowerCase(Locale.ROOT);
        return shown.contains("health") || shown.equals("hp") || shown.contains("\u2764");
    }
}
