/*
 * Lists each animated sprite family with a display name and two comma-separated name lists, one of
 * legacy atlas icons and one of flattened sprite paths, split once at construction into fixed
 * lists. Legacy backends key their switches by the legacy list; flattened backends use the modern
 * list and skip families whose modern list is empty.
 */
package neutron.core.features.textureanimations;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The atlas-sprite families exposed as individually pausable settings, shared by every
 * backend. A legacy game names a sprite through its atlas icon ({@code blocks/water_still});
 * a flattened game through a sprite path ({@code water_still}).
 *
 * <p>A category with an empty {@link #modernPaths()} has no atlas sprite on a flattened game.</p>
 */
public enum AnimationCategory {
    WATER("Water", "blocks/water_still,blocks/water_flow", "water_still,water_flow"),
    LAVA("Lava", "blocks/lava_still,blocks/lava_flow", "lava_still,lava_flow"),
    /**
     * Fire also covers soul fire on a flattened game, so one switch pauses four sprites there but
     * only two on a legacy game.
     */
    FIRE("Fire", "blocks/fire_layer_0,blocks/fire_layer_1", "fire_0,fire_1,soul_fire_0,soul_fire_1"),
    PORTAL("Nether Portal", "blocks/portal", "nether_portal"),
    REDSTONE(
            "Redstone Dust (Packs)",
            "blocks/redstone_dust_cross,blocks/redstone_dust_line,"
                    + "blocks/redstone_dust_cross_overlay,blocks/redstone_dust_line_overlay",
            "redstone_dust_dot,redstone_dust_line0,redstone_dust_line1,redstone_dust_overlay"),
    PRISMARINE("Rough Prismarine", "blocks/prismarine_rough", "prismarine"),
    SEA_LANTERN("Sea Lantern", "blocks/sea_lantern", "sea_lantern"),
    /**
     * Clock and compass have no modern sprite names, so a flattened backend must handle them
     * outside the atlas list.
     */
    CLOCK("Clock", "items/clock", ""),
    COMPASS("Compass", "items/compass", "");

    /** The display name a user finds under the module's settings. */
    public final String setting;

    /**
     * Both lists are unmodifiable and never null, so the accessors hand them out directly.
     */
    private final List<String> legacy;
    private final List<String> modern;

    AnimationCategory(final String setting, final String legacy, final String modern) {
        this.setting = setting;
        this.legacy = paths(legacy);
        this.modern = paths(modern);
    }

    private static List<String> paths(final String value) {
        // An empty value gives an empty list instead of the one blank entry that splitting would
        // produce; "water_still,water_flow" gives two entries. Nothing is trimmed, so entries must
        // not have spaces around the commas.
        return value.isEmpty() ? Collections.emptyList()
                : Collections.unmodifiableList(Arrays.asList(value.split(",")));
    }

    /** Icon names on a legacy game, without their namespace. */
    public List<String> legacyPaths() {
        return legacy;
    }

    /** Sprite names on a flattened game, without their namespace and folder prefix. */
    public List<String> modernPaths() {
        return modern;
    }
}
