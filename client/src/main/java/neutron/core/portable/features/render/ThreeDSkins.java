/*
 * Supplies SkinLayers with voxel geometry for outer skin parts instead of drawing it itself.
 * configure copies the settings into fields, enable registers this object as the port's source,
 * and the port then calls accepts and mesh for each layer. mesh turns an alpha mask into a cached
 * SkinVoxels.Surface and returns a Geometry that emits it, using sizes computed when mesh is
 * called. Surfaces are cached per alpha array in a 128-entry LRU map, which is cleared on disable.
 */
package neutron.core.portable.features.render;

import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;

import neutron.core.cosmetics.skin.SkinPart;
import neutron.core.cosmetics.skin.SkinVoxels;
import neutron.spi.port.SkinLayers;

/**
 * Renders each nearby player's outer skin layer as voxel geometry through
 * {@link SkinLayers}.
 *
 * <p>{@code others} hides every player but the local one; distance never gates
 * first person.
 */
final class ThreeDSkins extends RenderFeature implements SkinLayers.Source {

    private final SkinLayers port;
    private final EnumMap<SkinLayers.Part, Boolean> visible = new EnumMap<>(SkinLayers.Part.class);
    /**
     * byte[] keys use identity equality, so only the same array instance hits; access order
     * together with removeEldestEntry keeps the 128 most recently used masks.
     */
    private final Map<byte[], SkinVoxels.Surface[][]> surfaces = new LinkedHashMap<>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<byte[], SkinVoxels.Surface[][]> eldest) {
            return size() > 128;
        }
    };
    private boolean others;
    private float distance, base, body, head, hand;

    ThreeDSkins(SkinLayers port) {
        super("3D Skins", SkinLayers.class);
        this.port = port;
    }

    @Override
    public void configure(Map<String, Object> s) {
        // Ranges and defaults match the voxel module's registered settings.
        distance = (float) number(s, "Render Distance", 5, 40, 1, 14);
        others = flag(s, "Show Others", true);
        visible.put(SkinLayers.Part.HAT, flag(s, "Hat", true));
        visible.put(SkinLayers.Part.JACKET, flag(s, "Jacket", true));
        visible.put(SkinLayers.Part.LEFT_SLEEVE, flag(s, "Left Sleeve", true));
        visible.put(SkinLayers.Part.RIGHT_SLEEVE, flag(s, "Right Sleeve", true));
        visible.put(SkinLayers.Part.LEFT_PANTS, flag(s, "Left Pants", true));
        visible.put(SkinLayers.Part.RIGHT_PANTS, flag(s, "Right Pants", true));
        base = (float) number(s, "Base Voxel Size", 1.001, 1.4, 0.001, 1.15);
        body = (float) number(s, "Body Voxel Width", 1.001, 1.4, 0.001, 1.05);
        head = (float) number(s, "Head Voxel Size", 1.001, 1.25, 0.001, 1.18);
        hand = (float) number(s, "First Person Voxel Size", 1.001, 1.3, 0.001, 1.1);
    }

    @Override
    public void enable() {
        port.setSource(this);
    }

    @Override
    public void disable() {
        // Detaches first, so the port stops calling mesh before the cache is emptied.
        port.setSource(null);
        surfaces.clear();
    }

    @Override
    public boolean accepts(boolean firstPerson, boolean self, double distanceSq) {
        // Other players are rejected outright when Show Others is off.
        if (!self && !others) {
            return false;
        }
        // First person accepts only the local player; otherwise the player must be within
        // distance, compared squared (14 allows up to 196).
        return firstPerson
                ? self
                : distanceSq <= distance * distance;
    }

    @Override
    public SkinLayers.Geometry mesh(SkinLayers.Part layer, byte[] alpha, boolean slim, boolean firstPerson, boolean self,
                                    double distanceSq) {
        // Needs the layer toggle, the player filter, and a mask of 2048 (64×32) or 4096 (64×64)
        // bytes.
        if (!Boolean.TRUE.equals(visible.get(layer))
                || !accepts(firstPerson, self, distanceSq)
                || alpha == null
                || (alpha.length != 64 * 32 && alpha.length != 64 * 64)) {
            return null;
        }
        // Relies on Part and SkinPart sharing constant names; valueOf throws
        // IllegalArgumentException if they do not.
        SkinPart part = SkinPart.valueOf(layer.name());
        if (firstPerson && !part.sleeve()) {
            return null; // the first-person hand is an arm, nothing else
        }
        // Only slim sleeves change the layout; first person shares a slot because its sizes apply
        // at emit time.
        int v = slim && part.sleeve() ? 1 : 0;
        SkinVoxels.Surface[][] cache = surfaces.computeIfAbsent(alpha, a -> new SkinVoxels.Surface[SkinLayers.Part.values().length][2]);
        if (cache[layer.ordinal()][v] == null) {
            cache[layer.ordinal()][v] = SkinVoxels.surface(part, v == 1, alpha);
        }
        SkinVoxels.Surface surface = cache[layer.ordinal()][v];
        if (surface.empty()) {
            return null;
        }
        float depth = part == SkinPart.HAT ? 0.7f * head : firstPerson ? 0.55f * hand : 0.4f * base;
        float width = part == SkinPart.JACKET ? depth * body : depth;
        // width and depth are captured now, so a later configure does not change this Geometry.
        return sink -> surface.emit(width, depth, sink);
    }
}
