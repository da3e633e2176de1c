/*
 * Per-item size overrides for the held item. The value maps item ids ("minecraft:stone", or with
 * metadata "minecraft:wool#3") to the scale to draw that item at instead of the module's base
 * Scale. The menu offers the ids from the supplier as choices. Stored in the config as a JSON
 * object of id to number.
 */
package neutron.core.module.settings;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

/** A setting holding item-id to scale overrides. */
public class ItemScales extends Setting<Map<String, Double>> {
    /** The name the config stores the overrides under. */
    public static final String NAME = "Item scale overrides";
    private final Supplier<List<String>> choices;

    public ItemScales(Supplier<List<String>> choices) {
        super(NAME, Collections.<String, Double>emptyMap());
        this.choices = choices;
    }

    /** Item ids the menu offers, the held item first; empty without a supplier. */
    public List<String> choices() {
        List<String> ids = choices == null ? null : choices.get();
        return ids == null ? Collections.<String>emptyList() : ids;
    }

    /** The current overrides, read-only. */
    public Map<String, Double> overrides() {
        return get();
    }

    /**
     * The scale for an item: the override for "id#meta" when meta is 0 or more, else the
     * override for the plain id, else the fallback. The id comes from registryId; a null id
     * gives the fallback.
     */
    public double renderedScale(Object item, int meta, Function<Object, String> registryId, double fallback) {
        Map<String, Double> map = get();
        if (map.isEmpty() || item == null) return fallback;
        String id = registryId.apply(item);
        if (id == null) return fallback;
        if (meta >= 0) {
            Double exact = map.get(id + "#" + meta);
            if (exact != null) return exact;
        }
        return resolve(map, id, fallback);
    }

    /** The override for the id, or the fallback when there is none (or the id is null). */
    public static double resolve(Map<String, Double> overrides, String itemId, double fallback) {
        Double scale = itemId == null ? null : overrides.get(itemId);
        return scale == null ? fallback : scale;
    }

    /** Keeps entries with a non-blank id and a finite scale above zero, in their given order. */
    @Override
    protected Map<String, Double> normalize(Map<String, Double> candidate) {
        Map<String, Double> clean = new LinkedHashMap<>();
        for (Map.Entry<String, Double> entry : candidate.entrySet()) {
            Double scale = entry.getValue();
            if (entry.getKey() != null && !entry.getKey().trim().isEmpty() && scale != null
                    && Double.isFinite(scale) && scale > 0) {
                clean.put(entry.getKey().trim(), scale);
            }
        }
        return Collections.unmodifiableMap(clean);
    }

    @Override
    public Object toJson() {
        return new LinkedHashMap<String, Object>(get());
    }

    /** Reads a JSON object; entries whose value is not a number are dropped. */
    @Override
    protected Map<String, Double> parse(Object json) {
        if (!(json instanceof Map)) return null;
        Map<String, Double> map = new LinkedHashMap<>();
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) json).entrySet()) {
            if (entry.getValue() instanceof Number) {
                map.put(String.valueOf(entry.getKey()), ((Number) entry.getValue()).doubleValue());
            }
        }
        return map;
    }
}
