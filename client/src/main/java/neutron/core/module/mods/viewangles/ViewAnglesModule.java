/*
 * Draws the enabled view readings as a HUD panel with one row per reading. drawHud stops outside a
 * world or when the current perspective is hidden. It then gathers rows from ViewReadout, passing
 * NaN for each disabled or unsupported reading. drawReadings measures every row before it sizes
 * and draws the panel, and each Reading carries its measured text from that first pass into the
 * second. All drawing happens between placement.begin and placement.end.
 */
package neutron.core.module.mods.viewangles;

import java.util.Arrays;
import java.util.List;

import neutron.core.features.viewangles.ViewReadout;
import neutron.core.game.GameAccess;
import neutron.core.game.RenderAccess;
import neutron.core.module.Category;
import neutron.core.module.ModuleManager;
import neutron.core.module.hud.HudElement;
import neutron.core.module.hud.HudFont;
import neutron.core.module.hud.HudFormat;
import neutron.core.module.hud.HudStyle;
import neutron.core.module.settings.BoolSetting;
import neutron.core.module.settings.ColorSetting;
import neutron.core.module.settings.NumberSetting;
import neutron.core.ui.hud.HudLayout;
import neutron.core.ui.hud.HudText;
import neutron.core.ui.render.Renderer;

/** Shows yaw and pitch on the in-game HUD. */
public final class ViewAnglesModule extends HudElement {
    /**
     * This supplies the player, the angles, the perspective, speed and altitude; hasSpeed,
     * hasAltitude and hasPerspective gate the matching calls.
     */
    private final RenderAccess.ViewAngles access;
    private final NumberSetting decimals = register(new NumberSetting("Decimals",
            0, 10, 1, 2));
    private final BoolSetting showYaw = register(new BoolSetting("Show Yaw", true));
    private final BoolSetting showPitch = register(new BoolSetting("Show Pitch", true));
    private final BoolSetting showSpeed = register(new BoolSetting("Show Speed", false));
    private final BoolSetting showAltitude = register(new BoolSetting("Show Altitude", false));
    private final BoolSetting firstPerson = register(new BoolSetting("Show in First Person", true));
    private final BoolSetting thirdPerson = register(new BoolSetting("Show in Third Person", true));
    private final BoolSetting reverseOrder = register(new BoolSetting("Reverse Order", false));
    private final BoolSetting brackets = register(new BoolSetting("Brackets", true));
    private final ColorSetting bracketColor = register(new ColorSetting("Bracket Color", 0xffffff));
    private final ColorSetting labelColor = register(new ColorSetting("Label Color", 0xffaa00));
    private final ColorSetting valueColor = register(new ColorSetting("Value Color", 0xaaaaaa));
    private final BoolSetting staticHeight = register(new BoolSetting(
            "Static Background Height", false));
    private final NumberSetting backgroundHeight = register(new NumberSetting(
            "Background Height", 20, 60, 1, 30));
    /**
     * Under the default template a row is drawn as separately coloured segments; any other
     * template is drawn through HudFormat rows, as chosen in drawReadings.
     */
    private final HudFormat display = new HudFormat(this, style, "", "{label} {value}{unit}",
            "Each reading: {label} row label, {name} reading name, {value} number, "
                    + "{unit} unit. Brackets surround the row.");

    private ViewAnglesModule(GameAccess game, RenderAccess.ViewAngles access) {
        super(game, "View Angles", "Shows your yaw and pitch.", Category.HUD,
                4, 40, HudLayout.Anchor.TOP_LEFT, 24, 260, -1,
                HudStyle.Panel.COUNTER, 8, 5);
        registerStaticWidth(false);
        this.access = access;
    }

    /**
     * Registration is skipped only when a game exists but offers no view-angle access; with no
     * game at all the module is still registered, with null access.
     */
    public static void register(ModuleManager modules, GameAccess game) {
        RenderAccess.ViewAngles view = game == null ? null : game.viewAngles();
        if (game == null || view != null) {
            modules.register(new ViewAnglesModule(game, view));
        }
    }

    @Override
    protected void drawHud(Renderer r, int sw, int sh, float partial) {
        if (!game.isInWorld() || !visibleInPerspective()) {
            return;
        }
        Object player = access.player();
        List<Reading> readings = readings(player);
        if (readings.isEmpty()) {
            return;
        }
        drawReadings(r, sw, sh, readings);
    }

    /** With both or neither checkbox set, always shown or hidden; otherwise follows the perspective. */
    private boolean visibleInPerspective() {
        boolean first = firstPerson.isOn();
        // With both boxes on, first is true and the panel always shows; with both off, it is
        // always hidden.
        if (first == thirdPerson.isOn()) {
            return first;
        }
        // For example, with first person on, third person off, and the player in third person,
        // isFirstPerson() is false and differs from first, so the panel is hidden; with no
        // perspective information it stays shown.
        return !access.hasPerspective() || access.isFirstPerson() == first;
    }

    /** Selected angles plus any speed and altitude. */
    private List<Reading> readings(Object player) {
        // A disabled or unsupported reading becomes NaN, which ViewReadout drops, so the list can
        // come back empty. decimals is read as a Double and truncated to an int within the
        // setting's 0 to 10 range.
        return ViewReadout.rows(
                showYaw.isOn() ? access.yaw(player) : Double.NaN,
                showPitch.isOn() ? access.pitch(player) : Double.NaN,
                showSpeed.isOn() && access.hasSpeed() ? access.speed(player) : Double.NaN,
                showAltitude.isOn() && access.hasAltitude() ? access.altitude(player) : Double.NaN,
                ((Double) decimals.get()).intValue(),
                reverseOrder.isOn(),
                Reading::new);
    }

    private void drawReadings(Renderer r, int sw, int sh, List<Reading> readings) {
                    HudFont font = style.font(r, r.value);
        boolean split = brackets.isOn();
        float bracketW = split ? font.width("[") : 0f;
        float bracketGap = split ? font.width("]") : 0f;
        float w = 0f;
        // This is the width left for a row's text: the unlimited box width, less padding on both
        // sides and both brackets. Every row is ellipsised to fit it.
        float room = placement.boxWidth(Float.POSITIVE_INFINITY) - 2f * style.padX()
                - bracketW - bracketGap;
        // Only the default template is split into label, value and unit segments, so that each
        // part can take its own colour.
        boolean segments = display.usesDefaultTemplate();
        for (Reading reading : readings) {
            if (segments) {
                String label = display.label(reading.name);
                // An empty label gives an empty first segment rather than a lone space, so the
                // value starts right after the bracket.
                reading.segments = HudText.ellipsis(Arrays.asList(label.isEmpty()
                        ? "" : label + " ", reading.value, reading.unit),
                        font::width, room);
                float used = 0f;
                for (String text : reading.segments) {
                    used += font.width(text);
                }
                // The panel's text width is the widest row's summed segment widths.
                w = Math.max(w, used);
            } else {
                reading.line = display.row(reading.name, reading.value, "name",
                        reading.name, "unit", reading.unit)
                        .ellipsis(font, room);
                w = Math.max(w, reading.line.width(font));
            }
        }
        float h = lineHeight(font, readings.size());
        // The width is rounded up to a whole pixel before placement.layoutWidth adjusts it.
        float bgW = placement.layoutWidth((float) Math.ceil(w + bracketW + bracketGap
                + 2f * style.padX()));
        float bgH = h + 2f * style.padY();
        // The minimum height applies only when the style draws a frame; otherwise the panel fits
        // its rows.
        if (style.framed() && staticHeight.isOn()) {
            bgH = Math.max(bgH, backgroundHeight.getFloat());
        }
        placement.begin(sw, sh, bgW, bgH);
        // The finally block runs placement.end even if drawing throws, which keeps begin and end
        // paired.
        try {
            plate(r, bgW, bgH);
            // Rows are centred vertically; for example, a static height of 30 around 10 of rows
            // starts them at 10.
            float top = (bgH - h) / 2f;
            for (Reading reading : readings) {
                    float x = style.padX();
                if (split) {
                    label(r, font, "[", x, top, bracketColor.get());
                    x += bracketW;
                }
                if (segments) {
                    for (int i = 0; i < reading.segments.size(); i++) {
                        // Index 2, the unit, takes color(). Index 1, the value, takes valueColor
                        // only when the format asks for a separate value colour. All other
                        // segments take labelColor.
                        int ink = i == 2 ? color() : i == 1 && display.separateValueColor()
                                ? valueColor.get() : labelColor.get();
                        x = drawSegment(r, font, reading.segments.get(i), x, top, ink);
                    }
                } else {
                    display.draw(r, font, reading.line, x, top, labelColor.get());
                    x += reading.line.width(font);
                }
                if (split) {
                    label(r, font, "]", x, top, bracketColor.get());
                }
                top += font.drawHeight + 2f;
            }
        } finally {
            placement.end();
        }
    }

    /**
     * Draws one segment and returns the x where the next one starts.
     */
    private float drawSegment(Renderer r, HudFont font, String text, float x, float y,
                              int color) {
        label(r, font, text, x, y, color);
        return x + font.width(text);
    }

    /** One drawable line. */
    private static final class Reading {
        final String name;
        final String value;
        final String unit;
        List<String> segments;
        HudFormat.Line line;

        Reading(String name, String value, String unit) {
            this.name = name;
            this.value = value;
            this.unit = unit;
        }
    }
}
