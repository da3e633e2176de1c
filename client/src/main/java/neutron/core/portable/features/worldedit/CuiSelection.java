/*
 * The WorldEdit selection as told by the server over the WECUI channel (CUI protocol, messages of
 * "|"-separated fields). "s|<shape>" starts a new selection of that shape; for a cuboid,
 * "p|<id>|<x>|<y>|<z>|<area>" sets corner 0 or 1; for a 2D polygon, "p2|<id>|<x>|<z>|<area>"
 * sets a corner and "mm|<min>|<max>" its height range. Other shapes and messages are kept out of
 * the geometry, and a message that does not parse is ignored.
 */
package neutron.core.portable.features.worldedit;

import java.util.ArrayList;
import java.util.List;

/** Parsed WorldEdit CUI selection state. */
public final class CuiSelection {
    public static final String CUBOID = "cuboid", POLYGON = "polygon2d";

    private String shape;
    /** Cuboid corners 0 and 1 as block x, y, z, or null while unset. */
    private final int[][] corners = new int[2][];
    /** Polygon corners as block x, z, in id order. */
    private final List<int[]> polygon = new ArrayList<>();
    private Integer minY, maxY;

    public void clear() {
        shape = null;
        corners[0] = corners[1] = null;
        polygon.clear();
        minY = maxY = null;
    }

    /** Applies one CUI message. */
    public void accept(String message) {
        if (message == null) return;
        String[] part = message.split("\\|");
        try {
            switch (part[0]) {
                case "s":
                    clear();
                    shape = part.length > 1 ? part[1] : null;
                    break;
                case "p":
                    if (!CUBOID.equals(shape) || part.length < 5) return;
                    int id = Integer.parseInt(part[1]);
                    if (id < 0 || id > 1) return;
                    corners[id] = new int[]{block(part[2]), block(part[3]), block(part[4])};
                    break;
                case "p2":
                    if (!POLYGON.equals(shape) || part.length < 4) return;
                    int index = Integer.parseInt(part[1]);
                    if (index < 0 || index > polygon.size()) return;
                    int[] point = {block(part[2]), block(part[3])};
                    if (index == polygon.size()) polygon.add(point);
                    else polygon.set(index, point);
                    break;
                case "mm":
                    if (part.length < 3) return;
                    minY = block(part[1]);
                    maxY = block(part[2]);
                    break;
                default:
                    break;
            }
        } catch (NumberFormatException ignored) {
            // A malformed message changes nothing.
        }
    }

    private static int block(String value) {
        return (int) Math.floor(Double.parseDouble(value.trim()));
    }

    /** True when there is something to draw: a cuboid corner, or a polygon with a height range. */
    public boolean hasGeometry() {
        if (CUBOID.equals(shape)) return corners[0] != null || corners[1] != null;
        return POLYGON.equals(shape) && !polygon.isEmpty() && minY != null;
    }

    public String shape() {
        return shape;
    }

    /** Cuboid corner 0 or 1, or null. */
    public int[] corner(int index) {
        return index < 0 || index > 1 || corners[index] == null ? null : corners[index].clone();
    }

    public List<int[]> polygon() {
        return polygon;
    }

    public Integer minY() {
        return minY;
    }

    public Integer maxY() {
        return maxY;
    }
}
