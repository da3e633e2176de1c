/*
 * Formats a health reading into a HealthIndicatorAccess.Label and draws it through a Painter, so
 * the name-tag indicator (RenderAccess.HealthIndicator) and the target HUD share one look. The
 * display style picks game heart icons, a number, a percentage or a bar; the bar number adds a
 * reading beside hearts or a bar. A label is built only for a finite health and a positive
 * maximum, so unknown health stays hidden. Animations keep, per actor, the eased fraction a bar
 * shows and the trail that lingers after damage.
 */
package neutron.core.render.health;

import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import neutron.spi.port.HealthIndicatorAccess.Heart;
import neutron.spi.port.HealthIndicatorAccess.Label;

/** Health label formatting, measuring and drawing. */
public final class HealthDisplay {
    public static final String[] STYLES = {"Game Hearts", "Number", "Percent", "Bar"};
    /** The reading added beside hearts or a bar. */
    public static final String[] NUMBERS = {"None", "Health", "Health and Max", "Percent"};
    /** Hearts shown at most per kind; a larger maximum is scaled into ten hearts. */
    static final int MAX_HEARTS = 10;
    static final float BAR_WIDTH = 40f, BAR_HEIGHT = 5f, ICON = 9f, ICON_STEP = 8f, GAP = 2f;
    static final float TEXT_HEIGHT = 9f;
    private static final int FULL = 0xFF55FF55, HALF_WAY = 0xFFFFFF55, EMPTY = 0xFFFF5555,
            WHITE = 0xFFFFFFFF, GOLD = 0xFFFFAA00, TRACK = 0x80000000, TRAIL = 0xC0FFFFFF;

    private HealthDisplay() {}

    /** Where a label's pixels go; x and y are the top-left of each piece. */
    public interface Painter {
        void heart(Heart heart, float x, float y);

        void rect(float x, float y, float width, float height, int argb);

        float width(String text);

        void text(String text, float x, float y, int argb);
    }

    /**
     * Builds the label, or null when health or maximum is not finite or the maximum is not
     * positive. Absorption below zero or not finite counts as none; colour tints by the health
     * fraction (green, yellow, red), otherwise the label is white.
     */
    public static Label format(String style, String barNumber, float health, float maximum,
            float absorption, boolean colour, float scale) {
        if (!Float.isFinite(health) || !Float.isFinite(maximum) || maximum <= 0f) return null;
        float shown = Math.max(0f, health);
        float extra = Float.isFinite(absorption) && absorption > 0f ? absorption : 0f;
        float fraction = Math.min(1f, shown / maximum);
        int color = colour ? color(fraction) : WHITE;
        String kind = known(style);
        Heart[] hearts = new Heart[0];
        String text;
        switch (kind) {
            case "Number":
                text = number(shown) + (extra > 0f ? " +" + number(extra) : "");
                break;
            case "Percent":
                text = percent(shown, maximum);
                break;
            case "Bar":
                text = reading(barNumber, shown, maximum);
                break;
            default:
                hearts = hearts(shown, maximum, extra);
                text = reading(barNumber, shown, maximum);
                break;
        }
        return new Label(kind, hearts, text, fraction, extra / maximum, color, scale);
    }

    /** The style itself when known, else the default "Game Hearts". */
    private static String known(String style) {
        for (String candidate : STYLES) if (candidate.equals(style)) return candidate;
        return STYLES[0];
    }

    /** The bar-number reading: "" for None or an unknown choice. */
    static String reading(String barNumber, float health, float maximum) {
        if ("Health".equals(barNumber)) return number(health);
        if ("Health and Max".equals(barNumber)) return number(health) + "/" + number(maximum);
        if ("Percent".equals(barNumber)) return percent(health, maximum);
        return "";
    }

    /** One decimal, without a trailing ".0": 20 gives "20", 15.46 gives "15.5". */
    static String number(float value) {
        float rounded = Math.round(value * 10f) / 10f;
        return rounded == (int) rounded ? Integer.toString((int) rounded)
                : String.format(Locale.ROOT, "%.1f", rounded);
    }

    static String percent(float health, float maximum) {
        return Math.round(Math.min(1f, health / maximum) * 100f) + "%";
    }

    /**
     * Containers for half the maximum (at most ten, scaled above 20 health), filled by health in
     * half hearts rounded up like the game does, followed by gold hearts for absorption.
     */
    static Heart[] hearts(float health, float maximum, float absorption) {
        float perPoint = maximum > 2f * MAX_HEARTS ? 2f * MAX_HEARTS / maximum : 1f;
        int containers = Math.max(1, Math.min(MAX_HEARTS, (int) Math.ceil(maximum * perPoint / 2f)));
        int halves = (int) Math.ceil(health * perPoint - 1e-4f);
        int goldHalves = (int) Math.ceil(absorption * perPoint - 1e-4f);
        int gold = Math.min(MAX_HEARTS, (goldHalves + 1) / 2);
        Heart[] hearts = new Heart[containers + gold];
        for (int i = 0; i < containers; i++) {
            int left = halves - 2 * i;
            hearts[i] = left >= 2 ? Heart.FULL : left == 1 ? Heart.HALF : Heart.CONTAINER;
        }
        for (int i = 0; i < gold; i++) {
            hearts[containers + i] = goldHalves - 2 * i >= 2 ? Heart.ABSORPTION : Heart.ABSORPTION_HALF;
        }
        return hearts;
    }

    /** Red at 0 through yellow at half to green at full. */
    static int color(float fraction) {
        return fraction < 0.5f ? mix(EMPTY, HALF_WAY, fraction * 2f)
                : mix(HALF_WAY, FULL, (fraction - 0.5f) * 2f);
    }

    private static int mix(int from, int to, float t) {
        int result = 0;
        for (int shift = 0; shift < 32; shift += 8) {
            int a = from >>> shift & 0xFF, b = to >>> shift & 0xFF;
            result |= Math.round(a + (b - a) * t) << shift;
        }
        return result;
    }

    public static float width(Label label, Painter painter) {
        float body = body(label, painter);
        if (label.text.isEmpty() || isText(label)) return body;
        return body + GAP + painter.width(label.text);
    }

    public static float height(Label label) {
        if (isText(label)) return TEXT_HEIGHT;
        return label.text.isEmpty() ? ("Bar".equals(label.style) ? BAR_HEIGHT : ICON) : TEXT_HEIGHT;
    }

    private static boolean isText(Label label) {
        return "Number".equals(label.style) || "Percent".equals(label.style);
    }

    private static float body(Label label, Painter painter) {
        if (isText(label)) return painter.width(label.text);
        if ("Bar".equals(label.style)) return BAR_WIDTH;
        return label.hearts.length == 0 ? 0f : ICON_STEP * label.hearts.length + 1f;
    }

    /** Draws the label with its top-left at (x, y); animation may be null for a still bar. */
    public static void draw(Label label, Painter painter, float x, float y, Animation animation) {
        if (isText(label)) {
            painter.text(label.text, x, y, label.color);
            return;
        }
        float height = height(label);
        if ("Bar".equals(label.style)) {
            float top = y + (height - BAR_HEIGHT) / 2f;
            bar(label, painter, x, top, BAR_WIDTH, BAR_HEIGHT, label.color, animation);
        } else {
            float top = y + (height - ICON) / 2f;
            for (int i = 0; i < label.hearts.length; i++) {
                float left = x + i * ICON_STEP;
                painter.heart(Heart.CONTAINER, left, top);
                if (label.hearts[i] != Heart.CONTAINER) painter.heart(label.hearts[i], left, top);
            }
        }
        if (!label.text.isEmpty()) {
            painter.text(label.text, x + body(label, painter) + GAP, y + (height - 8f) / 2f, label.color);
        }
    }

    /**
     * A track with a one-pixel inset: the trail left by recent damage, the health fill in fill
     * colour, then absorption in gold from the left over the fill.
     */
    public static void bar(Label label, Painter painter, float x, float y, float width, float height,
            int fill, Animation animation) {
        float inner = width - 2f;
        float shown = label.fraction, trail = label.fraction;
        if (animation != null) {
            animation.update(label.fraction, System.nanoTime());
            shown = animation.shown();
            trail = animation.trail();
        }
        painter.rect(x, y, width, height, TRACK);
        if (trail > shown) painter.rect(x + 1f, y + 1f, inner * trail, height - 2f, TRAIL);
        painter.rect(x + 1f, y + 1f, inner * shown, height - 2f, fill);
        if (label.absorption > 0f) {
            painter.rect(x + 1f, y + 1f, inner * Math.min(1f, label.absorption), 1f, GOLD);
        }
    }

    /**
     * The eased fraction a bar shows and a trail that holds after a drop, then falls to it. A
     * rise moves the trail along at once; time is System.nanoTime.
     */
    public static final class Animation {
        static final long EASE_NANOS = 100_000_000L, HOLD_NANOS = 400_000_000L;
        /** Trail fall speed, in fractions per second. */
        static final float TRAIL_SPEED = 1.0f;
        private boolean started;
        private float shown, trail;
        private long last, droppedAt;

        public Animation() {}

        public void update(float target, long now) {
            if (!started) {
                started = true;
                shown = trail = target;
                last = now;
                return;
            }
            float elapsed = Math.max(0L, now - last);
            last = now;
            if (target < shown && trail <= shown) droppedAt = now;
            shown += (target - shown) * (1f - (float) Math.exp(-elapsed / EASE_NANOS));
            if (Math.abs(target - shown) < 0.001f) shown = target;
            if (target >= trail) trail = Math.max(target, shown);
            else if (now - droppedAt >= HOLD_NANOS) {
                trail = Math.max(shown, trail - TRAIL_SPEED * elapsed / 1e9f);
            }
        }

        public float shown() {
            return shown;
        }

        public float trail() {
            return trail;
        }
    }

    /** One Animation per actor, held weakly so actors that leave are forgotten. */
    public static final class Animations {
        private final Map<Object, Animation> byActor = new WeakHashMap<>();

        /** The actor's animation, or null (and forgotten) when there is no label to show. */
        public Animation forLabel(Object actor, Label label) {
            if (actor == null) return null;
            if (label == null) {
                byActor.remove(actor);
                return null;
            }
            return byActor.computeIfAbsent(actor, ignored -> new Animation());
        }

        public void clear() {
            byActor.clear();
        }
    }
}
