/*
 * The tabs of the Video settings page: render modules grouped by what they change. A group is
 * offered only when at least one of its modules is in the catalog.
 */
package neutron.core.portable.menu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/** Video page tabs and the module names under each. */
public enum VideoGroup {
    LIGHTING("Lighting", "Fullbright", "Dynamic Lights", "Color Saturation", "Time Changer", "Weather Changer",
            "Fog"),
    TEXTURES("Textures", "Connected Textures", "Better Grass and Snow", "Natural Textures", "Custom Colors",
            "Texture Animations", "Glint Colorizer", "Shiny Pots"),
    WORLD("World", "Render Details", "Render Performance", "Block Overlay", "Chunk Borders", "Light Overlay",
            "Particle Changer", "Item Physics", "2D Items"),
    VIEW("View", "Zoom", "FOV", "Motion Blur", "Menu Blur", "Custom Crosshair", "No Hurt Cam", "Old Animations",
            "Hitboxes", "Damage Tint", "Hit Color");

    /** The tab text. */
    public final String label;
    private final List<String> modules;

    VideoGroup(String label, String... modules) {
        this.label = label;
        this.modules = Collections.unmodifiableList(Arrays.asList(modules));
    }

    /**
     * The groups that have modules, in tab order, each with the modules lookup finds for its names
     * (names it returns null for are skipped).
     */
    public static <M> Map<VideoGroup, List<M>> available(Function<String, M> lookup) {
        Map<VideoGroup, List<M>> groups = new LinkedHashMap<>();
        for (VideoGroup group : values()) {
            List<M> found = new ArrayList<>();
            for (String name : group.modules) {
                M module = lookup.apply(name);
                if (module != null) found.add(module);
            }
            if (!found.isEmpty()) groups.put(group, Collections.unmodifiableList(found));
        }
        return groups;
    }
}
