/*
 * Edits per-item scale overrides (ItemScales) as three settings rows: the item to edit, whether it
 * has its own scale, and that scale. Items without an override draw at the module's base scale,
 * which the slider starts from when an override is first made.
 */
package neutron.core.portable.menu;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.DoubleSupplier;
import java.util.function.Supplier;

import neutron.core.module.settings.ItemScales;

/** Settings rows for item scale overrides. */
public final class ItemScaleEditor {
    static final String SECTION = "Item scales";
    static final double MIN = 0.1;
    static final double MAX = 3.0;
    static final double STEP = 0.05;

    private ItemScaleEditor() {}

    /**
     * The rows editing overrides read through get (a map of item id to scale) and written through
     * set. The item row starts at the first choice; without choices no row is shown.
     */
    public static List<MenuSetting<?>> controls(List<String> choices, Supplier<Object> get,
                                                Consumer<Map<String, Double>> set, DoubleSupplier baseScale) {
        List<String> items = Collections.unmodifiableList(new ArrayList<>(choices));
        AtomicReference<String> selected = new AtomicReference<>(items.isEmpty() ? "" : items.get(0));
        MenuSetting<String> item = new MenuSetting<>(MenuSetting.Kind.MODE, ItemScales.NAME, "Item",
                "The item whose size to change; the held item is listed first.", SECTION, selected::get, value -> {
                    if (!items.contains(value)) return false;
                    selected.set(value);
                    return true;
                }, selected.get());
        item.choices = () -> items;
        item.shown = () -> !items.isEmpty();

        MenuSetting<Boolean> custom = new MenuSetting<>(MenuSetting.Kind.TOGGLE, ItemScales.NAME + ":custom",
                "Own scale", "Off draws the item at the module's scale.", SECTION,
                () -> overrides(get).containsKey(selected.get()), on -> {
                    Map<String, Double> next = new LinkedHashMap<>(overrides(get));
                    if (on) next.putIfAbsent(selected.get(), clamp(baseScale.getAsDouble()));
                    else next.remove(selected.get());
                    set.accept(next);
                    return true;
                }, Boolean.FALSE);
        custom.shown = item.shown;

        MenuSetting<Double> scale = new MenuSetting<>(MenuSetting.Kind.NUMBER, ItemScales.NAME + ":scale",
                "Item scale", "", SECTION,
                () -> overrides(get).getOrDefault(selected.get(), baseScale.getAsDouble()), value -> {
                    Map<String, Double> next = new LinkedHashMap<>(overrides(get));
                    next.put(selected.get(), clamp(value));
                    set.accept(next);
                    return true;
                }, 1.0);
        scale.min = MIN;
        scale.max = MAX;
        scale.step = STEP;
        scale.shown = () -> !items.isEmpty() && overrides(get).containsKey(selected.get());

        List<MenuSetting<?>> rows = new ArrayList<>();
        rows.add(item);
        rows.add(custom);
        rows.add(scale);
        return rows;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Double> overrides(Supplier<Object> get) {
        Object value = get.get();
        return value instanceof Map ? (Map<String, Double>) value : Collections.<String, Double>emptyMap();
    }

    /** Within the slider's range and snapped to its step. */
    static double clamp(double value) {
        double limited = Math.max(MIN, Math.min(MAX, Double.isFinite(value) ? value : 1.0));
        return Math.round(limited / STEP) * STEP;
    }
}
