/*
 * Lays out and paints the target HUD's panel: the player's face on the left, and beside it the
 * name, the health label (hearts or text) and a health bar in the chosen fill. The owner supplies
 * its own text measuring and drawing by overriding width, title, text and centeredReading, and
 * the game access paints the face and heart icons. Width and height include the padding, so the
 * owner can place and plate the panel before drawing it. EXAMPLE is the reading shown in previews.
 */
package neutron.core.render.health;

import neutron.spi.Canvas;
import neutron.spi.port.HealthIndicatorAccess;
import neutron.spi.port.TargetHudAccess;

/** One target panel, measured once and drawn. */
public abstract class TargetPanel {
    public static final TargetHudAccess.Target EXAMPLE =
            new TargetHudAccess.Target(null, null, "Steve", 15f, 20f, 4f);
    static final float GAP = 4f, ROW_GAP = 3f, THIN_BAR = 3f, MIN_CONTENT = 60f;
    private static final int FACE_PLACEHOLDER = 0xFF5A6270;

    private final Canvas canvas;
    private final TargetHudAccess access;
    private final TargetHudAccess.Target target;
    private final HealthIndicatorAccess.Label label;
    private final int fill;
    private final HealthDisplay.Animation animation;
    private final float padX, padY, titleWidth, fontHeight;

    protected TargetPanel(Canvas canvas, TargetHudAccess access, TargetHudAccess.Target target,
            HealthIndicatorAccess.Label label, int fill, HealthDisplay.Animation animation,
            float padX, float padY, float titleWidth, float fontHeight) {
        this.canvas = canvas;
        this.access = access;
        this.target = target;
        this.label = label;
        this.fill = fill;
        this.animation = animation;
        this.padX = padX;
        this.padY = padY;
        this.titleWidth = titleWidth;
        this.fontHeight = fontHeight;
    }

    /** Width of text in the owner's font. */
    public abstract float width(String text);

    /** Draws the name line with its top-left at (x, y). */
    public abstract void title(float x, float y);

    public abstract void text(String text, float x, float y, int color);

    /** Draws a number from x, centred on centerY. */
    public abstract void centeredReading(String text, float x, float centerY, int color);

    private final HealthDisplay.Painter painter = new HealthDisplay.Painter() {
        @Override public void heart(HealthIndicatorAccess.Heart heart, float x, float y) {
            access.heart(canvas, heart, x, y);
        }

        @Override public void rect(float x, float y, float width, float height, int argb) {
            canvas.rect(x, y, width, height, argb);
        }

        @Override public float width(String text) {
            return TargetPanel.this.width(text);
        }

        @Override public void text(String text, float x, float y, int argb) {
            TargetPanel.this.text(text, x, y, argb);
        }
    };

    private boolean barStyle() {
        return label != null && "Bar".equals(label.style);
    }

    /** The health label row; a bar-style label is shown by the bar itself. */
    private float rowHeight() {
        return label == null || barStyle() ? 0f : HealthDisplay.height(label);
    }

    private float barHeight() {
        return label == null ? 0f : barStyle() ? fontHeight + 2f : THIN_BAR;
    }

    private float contentWidth() {
        float row = label == null || barStyle() ? 0f : HealthDisplay.width(label, painter);
        float reading = barStyle() ? width(label.text) + 4f : 0f;
        return Math.max(MIN_CONTENT, Math.max(titleWidth, Math.max(row, reading)));
    }

    private float contentHeight() {
        float height = fontHeight;
        if (rowHeight() > 0f) height += ROW_GAP + rowHeight();
        if (barHeight() > 0f) height += ROW_GAP + barHeight();
        return height;
    }

    /** The face is a square as tall as the content. */
    private float face() {
        return contentHeight();
    }

    public float width() {
        return 2f * padX + face() + GAP + contentWidth();
    }

    public float height() {
        return 2f * padY + contentHeight();
    }

    /**
     * Paints inside a box of w by h; the centre flags centre the content in any extra room the
     * box has beyond the panel's own size.
     */
    public void draw(float w, float h, boolean centerHorizontal, boolean centerVertical) {
        float left = padX + (centerHorizontal ? Math.max(0f, (w - width()) / 2f) : 0f);
        float top = padY + (centerVertical ? Math.max(0f, (h - height()) / 2f) : 0f);
        float size = face();
        if (target.skin != null) access.face(canvas, target.skin, left, top, size);
        else canvas.rect(left, top, size, size, FACE_PLACEHOLDER);
        float x = left + size + GAP;
        float y = top;
        title(x, y);
        y += fontHeight;
        if (label == null) return;
        if (rowHeight() > 0f) {
            y += ROW_GAP;
            HealthDisplay.draw(label, painter, x, y, animation);
            y += rowHeight();
        }
        y += ROW_GAP;
        float barWidth = contentWidth();
        HealthDisplay.bar(label, painter, x, y, barWidth, barHeight(), fill, animation);
        if (barStyle() && !label.text.isEmpty()) {
            centeredReading(label.text, x + (barWidth - width(label.text)) / 2f, y + barHeight() / 2f,
                    0xFFFFFFFF);
        }
    }
}
