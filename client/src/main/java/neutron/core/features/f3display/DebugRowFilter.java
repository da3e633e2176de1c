/*
 * Removes rows from a debug-screen text column before it is drawn. Compact mode drops null or
 * empty rows, and position hiding drops rows whose text starts with one of the coordinate, chunk,
 * facing or target prefixes.
 */
package neutron.core.features.f3display;

import java.util.ArrayList;
import java.util.List;

public final class DebugRowFilter
{
    private DebugRowFilter()
    {
    }

    public static List<String> filter(List<String> vanilla, boolean compact, boolean hidePosition)
    {
        // With both options off the caller's own list comes back unchanged, not a copy, so no
        // allocation happens.
        if (!compact && !hidePosition)
        {
            return vanilla;
        }

        List<String> visible = new ArrayList<String>(vanilla.size());
        for (String line : vanilla)
        {
            // && binds tighter than ||, so each flag only gates its own test; isPositionLine
            // itself returns false for null.
            if (compact && (line == null || line.isEmpty()) || hidePosition && isPositionLine(line))
            {
                continue;
            }
            visible.add(line);
        }
        return visible;
    }

    private static boolean isPositionLine(String line)
    {
        return line != null && (
               line.startsWith("XYZ: ") ||
               line.startsWith("Block: ") ||
               line.startsWith("Chunk: ") ||
               line.startsWith("Chunk-relative: ") ||
               line.startsWith("Facing: ") ||
               line.startsWith("Looking at: "));
    }
}
