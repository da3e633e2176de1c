/*
 * Game module that restyles the debug overlay: it packs the background ARGB colour, filters the
 * left and right row lists through DebugRowFilter, and redraws each row with separate label and
 * value colours. Rendering code calls text() per row and draws the row itself only when text()
 * returns it.
 */
package neutron.core.module.mods.f3display;

import java.util.Collections;
import java.util.List;

import neutron.core.features.f3display.DebugRowFilter;
import neutron.core.game.GameAccess;
import neutron.core.module.Category;
import neutron.core.module.Module;
import neutron.core.module.settings.BoolSetting;
import neutron.core.module.settings.ColorSetting;
import neutron.core.module.settings.NumberSetting;

public final class F3DisplayModule extends Module
{
    /**
     * Font access is left to the supplier, so font stays an opaque Object passed straight through.
     */
    public interface TextDraw
    {
        int width(Object font, String text);

        void draw(Object font, String text, int x, int y, int color, boolean shadow);
    }

    private final BoolSetting background = (BoolSetting)register(new BoolSetting("Background", false));
    private final ColorSetting backgroundColor = (ColorSetting)register(new ColorSetting("Background Color", 0x000000));
    private final NumberSetting backgroundOpacity =
            (NumberSetting)register(new NumberSetting("Background Opacity", 0.0, 255.0, 1.0, 85.0));
    private final BoolSetting textShadow = (BoolSetting)register(new BoolSetting("Text Shadow", true));
    private final ColorSetting labelColor = (ColorSetting)register(new ColorSetting("Label Color", 0xFFFFFF));
    private final ColorSetting valueColor = (ColorSetting)register(new ColorSetting("Value Color", 0xFFFFFF));
    private final BoolSetting compact = (BoolSetting)register(new BoolSetting("Compact Mode", false));
    private final BoolSetting hidePosition = (BoolSetting)register(new BoolSetting("Hide Position Details", false));
    private final BoolSetting hideRight = (BoolSetting)register(new BoolSetting("Hide Right Column", false));
    private final TextDraw textDraw;

    public F3DisplayModule(GameAccess game, TextDraw textDraw)
    {
        super(game, "F3 Display", "Style the debug screen and hide selected rows.", Category.RENDER);
        this.textDraw = textDraw;
    }

    /**
     * Opacity becomes the alpha byte above the 24 colour bits, e.g. opacity 85 with colour
     * 0x000000 gives 0x55000000; 0 means no background.
     */
    public int background()
    {
        return background.isOn() ? ((int)backgroundOpacity.getDouble() << 24) |
                ((Integer)backgroundColor.get() & 0xFFFFFF) : 0;
    }

    public List<String> leftLines(List<String> vanilla)
    {
        return DebugRowFilter.filter(vanilla, compact.isOn(), hidePosition.isOn());
    }

    /**
     * Right-column rows only get compact filtering; position hiding applies to the left column
     * alone.
     */
    public List<String> rightLines(List<String> vanilla)
    {
        return hideRight.isOn() ? Collections.<String>emptyList()
                : DebugRowFilter.filter(vanilla, compact.isOn(), false);
    }

    /**
     * Returns the line when the caller should draw it normally, or null once it has been drawn
     * here.
     */
    public String text(Object font, String line, int x, int y, int vanillaColor)
    {
        if (textDraw == null || line == null)
        {
            return line;
        }

        boolean shadow = textShadow.isOn();
        int label = (Integer)labelColor.get();
        int value = (Integer)valueColor.get();
        // The first ": " splits label from value, e.g. "XYZ: 1 2 3" gives separator 3, prefix
        // "XYZ: " and value "1 2 3".
        int separator = line.indexOf(": ");
        // One colour is used when the colours match, when there is no label before ": ", when
        // nothing follows it, or when the line contains a section sign.
        if (label == value || separator <= 0 || separator + 2 >= line.length() || line.indexOf('\u00A7') >= 0)
        {
            // Without shadow, a label colour equal to the opaque vanilla colour changes nothing,
            // so the line is handed back.
            if (!shadow && label == (vanillaColor | 0xFF000000))
            {
                return line;
            }
            textDraw.draw(font, line, x, y, label, shadow);
            return null;
        }

        String prefix = line.substring(0, separator + 2);
        // The value starts where the measured prefix ends, so both parts sit on one baseline.
        int valueX = x + textDraw.width(font, prefix);
        textDraw.draw(font, prefix, x, y, label, shadow);
        textDraw.draw(font, line.substring(separator + 2), valueX, y, value, shadow);
        return null;
    }
}
