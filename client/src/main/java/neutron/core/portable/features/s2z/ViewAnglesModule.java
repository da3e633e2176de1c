/*
 * Draws the view readings panel on a Canvas through the Panel base. draw needs a player state and
 * a visible perspective, and collects rows from ViewReadout with NaN for each hidden reading.
 * drawReadings measures all rows before it sizes the panel, then draws inside placed. Perspective
 * and speed come from an optional PlayerViewAccess feature, so either can be missing, while the
 * angles and altitude come from the player state.
 */
package neutron.core.portable.features.s2z;

import java.util.Arrays;
import java.util.List;

import neutron.core.features.viewangles.ViewReadout;
import neutron.core.module.settings.BoolSetting;
import neutron.core.module.settings.ColorSetting;
import neutron.core.module.settings.NumberSetting;
import neutron.core.portable.ui.UiFont;
import neutron.core.ui.hud.HudLayout;
import neutron.core.ui.hud.HudText;
import neutron.spi.Canvas;
import neutron.spi.Frame;
import neutron.spi.VersionAdapter;
import neutron.spi.port.PlayerViewAccess;
import neutron.spi.state.PlayerState;

final class ViewAnglesModule extends Panel
{
    private final NumberSetting decimals = register(new NumberSetting("Decimals", 0, 10, 1, 2));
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
    private final BoolSetting staticHeight = register(new BoolSetting("Static Background Height", false));
    private final NumberSetting backgroundHeight = register(new NumberSetting("Background Height", 20, 60, 1, 30));
    private final HudFormat display = new HudFormat(this,
            "{label} {value}{unit}", valueColor);

    ViewAnglesModule(VersionAdapter adapter)
    {
        super(adapter, "View Angles", HudLayout.Anchor.TOP_LEFT, 24, 260, 4, 40, -1, Style.COUNTER);
        // Records off as the default under the Static Background Width key.
        defaults.put("Static Background Width", false);
    }

    void draw(Canvas r, Frame frame)
    {
        PlayerState player = game.playerState();
        // The feature is optional; a null view means there is no perspective information and no
        // speed reading, and both helpers handle that case.
        PlayerViewAccess view = adapter.feature(PlayerViewAccess.class).orElse(null);
        if (player == null || !visibleInPerspective(view))
        {
            return;
        }

        List<Reading> rows = readings(player, view);
        if (rows.isEmpty())
        {
            return;
        }
        drawReadings(r, frame, rows);
    }

    /** Uses the current perspective's checkbox; without perspective access, shows if either is set. */
    private boolean visibleInPerspective(PlayerViewAccess view)
    {
        // Without perspective access, either checkbox shows the panel. With access, only the
        // current perspective's checkbox counts, so both off always hides the panel.
        if (view == null)
        {
            return firstPerson.isOn() || thirdPerson.isOn();
        }
        return (view.firstPerson() ? firstPerson : thirdPerson).isOn();
    }

    /** The enabled readings. */
    private List<Reading> readings(PlayerState player, PlayerViewAccess view)
    {
        // Speed needs the view feature, and altitude is the player's y coordinate. Disabled
        // readings become NaN and are dropped by ViewReadout; decimals is truncated to an int
        // within 0 to 10.
        return ViewReadout.rows(
                showYaw.isOn() ? player.yaw : Double.NaN,
                showPitch.isOn() ? player.pitch : Double.NaN,
                showSpeed.isOn() && view != null ? view.speed() : Double.NaN,
                showAltitude.isOn() ? player.y : Double.NaN,
                ((Double) decimals.get()).intValue(),
                reverseOrder.isOn(),
                Reading::new);
    }

    /** Draws each reading as a row, optionally bracketed. */
    private void drawReadings(Canvas r, Frame frame, List<Reading> readings)
    {
        HudFont font = font(r, UiFont.VALUE);
        boolean split = brackets.isOn();
        float bracketW = split ? font.width("[") : 0f;
        float bracketGap = split ? font.width("]") : 0f;

        float w = 0f;
        // This is the text width per row: the unlimited box width, less padding on both sides and
        // both bracket widths. Each row is ellipsised to fit it.
        float room = placement.boxWidth(Float.POSITIVE_INFINITY) - 2f * paddingX.getFloat()
                - bracketW - bracketGap;
        // Only the default template is split into separately coloured segments; other templates
        // are drawn as HudFormat lines.
        boolean segments = display.usesDefaultTemplate();
        for (Reading reading : readings)
        {
            if (segments)
            {
                String label = display.label(reading.name);
                // An empty label gives an empty first segment rather than a lone space, so the
                // value starts right after the bracket.
                reading.segments = HudText.ellipsis(Arrays.asList(label.isEmpty() ? "" : label + " ",
                        reading.value, reading.unit), font::width, room);
                float used = 0f;
                for (String text : reading.segments)
                {
                    used += font.width(text);
                }
                w = Math.max(w, used);
            }
            else
            {
                reading.line = display.row(reading.name, reading.value, "name", reading.name,
                        "unit", reading.unit).ellipsis(font, room);
                w = Math.max(w, reading.line.width(font));
            }
        }
        float h = lineHeight(font, readings.size());
        // The text width is rounded up to a whole pixel, and placement.layoutWidth then settles
        // the final panel width.
        float bgW = (float) Math.ceil(w + bracketW + bracketGap + 2f * paddingX.getFloat());
        float bgH = h + 2f * paddingY.getFloat();
        // The minimum height applies only when a background or border is drawn; otherwise the
        // panel fits its rows.
        if ((background.isOn() || border.isOn()) && staticHeight.isOn())
        {
            bgH = Math.max(bgH, backgroundHeight.getFloat());
        }
        // bgH is reassigned above, so it is not effectively final; these copies are what the
        // lambda can capture.
        float panelWidth = placement.layoutWidth(bgW);
        float panelHeight = bgH;
        placed(r, frame, panelWidth, panelHeight, () ->
        {
            plate(r, panelWidth, panelHeight, false);
            // Rows are centred vertically; for example, a panel 30 high around 10 of rows starts
            // them at 10.
            float top = (panelHeight - h) / 2f;
            for (Reading reading : readings)
            {
                float x = paddingX.getFloat();
                if (split)
                {
                    label(r, font, "[", x, top, bracketColor.get());
                    x += bracketW;
                }
                if (segments)
                {
                    for (int i = 0; i < reading.segments.size(); i++)
                    {
                        // Index 2, the unit, takes color(). Index 1, the value, takes valueColor
                        // only when the format asks for a separate value colour. All other
                        // segments take labelColor.
                        int ink = i == 2 ? color()
                                : i == 1 && display.separateValueColor() ? valueColor.get()
                                : labelColor.get();
                        x = drawSegment(r, font, reading.segments.get(i), x, top, ink);
                    }
                }
                else
                {
                    display.draw(r, font, reading.line, x, top, labelColor.get());
                    x += reading.line.width(font);
                }
                if (split)
                {
                    label(r, font, "]", x, top, bracketColor.get());
                }
                top += font.drawHeight + 2f;
            }
        });
    }

    /**
     * Draws one segment and returns the x where the next one starts.
     */
    private float drawSegment(Canvas r, HudFont font, String text, float x, float y, int color)
    {
        label(r, font, text, x, y, color);
        return x + font.width(text);
    }

    /**
     * Depending on the template mode, the measuring pass fills either segments or line, and the
     * lambda in placed reads it back; the other field stays null.
     */
    private static final class Reading
    {
        final String name;
        final String value;
        final String unit;
        List<String> segments;
        HudFormat.Line line;

        Reading(String name, String value, String unit)
        {
            this.name = name;
            this.value = value;
            this.unit = unit;
        }
    }
}
