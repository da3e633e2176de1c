/*
 * Draws the frame rate on a HUD plate anchored at the bottom right, 10 in from each edge. Each
 * draw reads the game's fps, sizes the plate from the value box width, padding and font, and
 * passes drawing to placement.draw as a callback. With the default template, digits and unit are
 * fitted and coloured separately. Any other template is drawn as one truncated line.
 */
package neutron.core.portable.features.hud;

import java.util.Arrays;
import java.util.List;

import neutron.core.portable.ui.UiFont;
import neutron.core.ui.hud.HudText;
import neutron.spi.Canvas;
import neutron.spi.Frame;
import neutron.spi.GameAccess;

/** Shows the current frame rate. */
public final class FpsModule extends HudModule {
    private final HudFormat format;

    public FpsModule(GameAccess game) {
        super(game, "FPS", "Bottom Right", -10, -10, 0, 0);
        // The default template is "{value} {label}", which is the case the draw method checks for
        // before splitting digits from the unit.
        this.format = new HudFormat(this, "fps", "{value} {label}");
    }

    @Override
    void draw(Canvas canvas, Frame frame) {
        String fps = Integer.toString(game.fps());
        HudFont font = font(canvas, UiFont.VALUE);
        HudFormat.Line line = format.row("fps", fps, "fps", fps);
        boolean standard = format.usesDefaultTemplate();
        String unit = format.label("fps");
        String tail = unit.isEmpty() ? "" : " " + unit;
        float width = valueBoxWidth();
        float inset = padX() + borderInset();
        // room is the width left after subtracting the inset on both sides.
        float room = width - 2F * inset;
        float textY = padY() + borderInset();
        float height = font.drawHeight + 2F * textY;

        // Plate and text are drawn inside this callback, so placement supplies their position and
        // coordinates start at 0,0.
        placement.draw(canvas, frame, width, height, () -> {
            plate(canvas, width, height);

            int plate = color();
            if (standard) {
                // If only one piece fits, the suffix becomes empty and only the trimmed digits are
                // drawn.
                List<String> fit = HudText.ellipsis(Arrays.asList(fps, tail), font::width, room);
                String head = fit.get(0);
                String suffix = fit.size() > 1 ? fit.get(1) : "";
                float headWidth = font.width(head);
                float left = textX(0F, width, headWidth + font.width(suffix), inset);
                int digits = format.separateValueColor() ? format.valueColor() : plate;
                label(canvas, font, head, left, textY, digits);
                // The unit takes the plate colour mixed with opaque black using weight 0.33333334.
                label(canvas, font, suffix, left + headWidth, textY, HudColors.mix(plate, 0xFF000000, 0.33333334F));
            } else {
                HudFormat.Line shown = line.ellipsis(font, room);
                format.draw(canvas, font, shown, textX(0F, width, shown.width(font), inset), textY, plate);
            }
        });
    }
}
