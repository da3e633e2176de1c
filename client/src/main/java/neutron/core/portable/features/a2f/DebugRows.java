/*
 * Portable version of the debug-screen styling: it declares its options by name and, while
 * enabled, installs itself as the port's style so the port can query colours, shadow and filtered
 * rows. Disabling clears the style again.
 */
package neutron.core.portable.features.a2f;

import java.util.Collections;
import java.util.List;

import neutron.core.features.f3display.DebugRowFilter;
import neutron.spi.port.DebugRowsAccess;

final class DebugRows extends Feature implements DebugRowsAccess.Style
{
    private final DebugRowsAccess port;

    DebugRows(DebugRowsAccess port)
    {
        super("F3 Display", DebugRowsAccess.class);
        this.port = port;
        define("Background", false);
        // Colour defaults include an opaque alpha byte, but background() masks it off and uses the
        // opacity instead.
        define("Background Color", 0xFF000000);
        define("Background Opacity", 85);
        define("Text Shadow", true);
        define("Label Color", 0xFFFFFFFF);
        define("Value Color", 0xFFFFFFFF);
        define("Compact Mode", false);
        define("Hide Position Details", false);
        define("Hide Right Column", false);
    }

    @Override
    public void enable()
    {
        port.setStyle(this);
    }

    @Override
    public void disable()
    {
        // Clearing the style with null hands rendering back to the port's unstyled path.
        port.setStyle(null);
    }

    @Override
    public int background()
    {
        // Opacity is read within 0 to 255 in steps of 1 and shifted into the alpha byte.
        return on("Background") ? ((int)number("Background Opacity", 0.0, 255.0, 1.0) << 24) |
                (color("Background Color") & 0xFFFFFF) : 0;
    }

    @Override
    public int labelColor() { return color("Label Color"); }

    @Override
    public int valueColor() { return color("Value Color"); }

    @Override
    public boolean shadow() { return on("Text Shadow"); }

    /**
     * The right flag selects the column: only it can be hidden entirely, and only the left column
     * loses position rows.
     */
    @Override
    public List<String> rows(List<String> vanilla, boolean right)
    {
        if (right && on("Hide Right Column"))
        {
            return Collections.emptyList();
        }
        return DebugRowFilter.filter(vanilla, on("Compact Mode"), !right && on("Hide Position Details"));
    }
}
