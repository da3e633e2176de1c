/*
 * Draws a frame-rate plate as a HUD overlay and converts a saved corner setting into the grid
 * placement. Each frame, drawHud reads the game's fps, sizes the plate from the box width setting
 * and the font, and draws inside placement.begin/end. With the default template, the digits and
 * unit are fitted and coloured separately. Any other template is drawn as one formatted line.
 * loadLegacyLayout uses the watermark, array and keystrokes heights so a migrated plate lands
 * below or above whatever shares its corner.
 */
package neutron.core.module.demo;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import neutron.core.game.GameAccess;
import neutron.core.module.Category;
import neutron.core.module.hud.HudFont;
import neutron.core.module.hud.HudFormat;
import neutron.core.module.hud.HudOverlayModule;
import neutron.core.module.hud.HudPlacement;
import neutron.core.module.hud.HudStyle;
import neutron.core.ui.hud.HudLayout;
import neutron.core.ui.hud.HudText;
import neutron.core.ui.render.Renderer;
import neutron.core.ui.theme.Theme;

/**
 * Shows the current frame rate.
 *
 * <p>Default position: bottom right.</p>
 */
public final class FpsModule extends HudOverlayModule {

    /** Where the block sits. */
    private final HudPlacement placement =
            addPlacement(null, HudLayout.Anchor.BOTTOM_RIGHT, -10.0F, -10.0F, null);

    /** The plate style. */
    private final HudStyle style = new HudStyle(this, -1, HudStyle.Panel.STANDARD, 10, 4, false);

    /**
     * The label text. {@code {value}} and {@code {fps}} are the frame rate,
     * {@code {label}} is the unit.
     */
    private final HudFormat format = new HudFormat(this, style, "fps", "{value} {label}",
            "{label} = unit, {value} or {fps} = frame rate");

    private final HudModule hud;
    private final KeystrokesModule keystrokes;

    public FpsModule(GameAccess game, HudModule hud, KeystrokesModule keystrokes) {
        super(game, "FPS", "Shows the current frame rate.", Category.RENDER);
        this.hud = hud;
        this.keystrokes = keystrokes;
    }

    /** Reads a saved pre-grid corner Position into the placement. */
    public void loadLegacyLayout(Map<String, Object> settings) {
        Object saved = settings.get("Position");
        // A missing or non-string Position leaves the settings untouched.
        if (!(saved instanceof String)) return;
        HudLayout.Anchor corner = HudLayout.Anchor.fromLabel((String) saved, null);
        // Only true corners migrate: an anchor with 0.5 on either axis is centred on that axis,
        // and that position is left as it is.
        if (corner == null || corner.x == 0.5F || corner.y == 0.5F) return;
        placement.migrate(settings, Collections.<String, Object>singletonMap("Position", saved),
                new HudPlacement.LegacyLayout() {

            public HudLayout.Bounds bounds(int screenWidth, int screenHeight, float width, float height) {
                boolean left = corner.x == 0.0F;
                boolean top = corner.y == 0.0F;
                // The HUD's own plates stacked in that corner.
                int neighbor = top ? (left ? hud.watermarkHeight() : hud.arrayHeight())
                                   : (left ? keystrokes.overlayHeight() : 0);
                // The base margin is 10, plus the neighbour's height and a 4 gap when a neighbour
                // is present; e.g. a watermark 20 high at top left gives offset 10 + 20 + 4 = 34,
                // and an empty corner gives 10.
                int offset = 10 + (neighbor == 0 ? 0 : neighbor + 4);
                // Offsets point inward: positive from the left or top edge, negative from the
                // right or bottom, and the result is passed through onScreen with the screen size.
                return HudLayout.resolve(corner, left ? 10.0F : -10.0F, top ? (float) offset : -offset,
                        screenWidth, screenHeight, width, height)
                        .onScreen(screenWidth, screenHeight);
            }

            public HudLayout.Anchor anchor(HudLayout.Bounds bounds, int width, int height) {
                // The migrated anchor is always the saved corner, whatever the bounds are.
                return corner;
            }
        });
    }

    @Override
    protected void drawHud(Renderer draw, int screenWidth, int screenHeight, float frame) {
        String fps = Integer.toString(game.fps());

        HudFont font = style.font(draw, draw.value);
        HudFormat.Line line = format.row("fps", fps, "fps", fps);
        boolean standard = format.usesDefaultTemplate();
        String unit = format.label("fps");
        // An empty unit yields an empty tail, so no trailing space is measured or drawn.
        String tail = unit.isEmpty() ? "" : " " + unit;
        float width = boxWidth.getFloat();
        float inset = style.padX() + style.borderInset();
        float room = width - 2.0F * inset;
        float textY = style.padY() + style.borderInset();
        // Height is the font's draw height plus textY above and below; e.g. drawHeight 9, padY 4
        // and borderInset 1 give textY 5 and height 19.
        float height = font.drawHeight + 2.0F * textY;

        // Every draw call between begin and end uses coordinates relative to the placed block, so
        // the plate starts at 0,0.
        placement.begin(screenWidth, screenHeight, width, height);
        // The finally block makes end run even if drawing throws, so begin and end always stay
        // paired.
        try {
            style.plate(draw, 0.0F, 0.0F, width, height, 1.0F);

            int plate = style.color.get();
            if (standard) {
                // Fit the digits and the unit into the room inside the plate.
                List<String> fit = HudText.ellipsis(Arrays.asList(fps, tail), font::width, room);
                String head = fit.get(0);
                String suffix = fit.size() > 1 ? fit.get(1) : "";
                float headWidth = font.width(head);
                // Both pieces are positioned as one run, so the suffix starts right where the head
                // ends.
                float left = style.textX(0.0F, width, headWidth + font.width(suffix), inset);
                int digits = format.separateValueColor() ? format.valueColor() : plate;
                style.label(draw, font, head, left, textY, digits, 1.0F);
                // The unit is drawn in the plate colour mixed with opaque black using weight
                // 0.33333334.
                style.label(draw, font, suffix, left + headWidth, textY,
                        Theme.mix(plate, 0xFF000000, 0.33333334F), 1.0F);
            } else {
                // A custom template is truncated as a whole line to the room, then positioned by
                // its shortened width.
                HudFormat.Line shown = line.ellipsis(font, room);
                format.draw(draw, font, shown, style.textX(0.0F, width, shown.width(font), inset), textY, plate);
            }
        } finally {
            placement.end();
        }
    }

}
