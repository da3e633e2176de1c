/*
 * Sorts HUD rows in place with the widest first, using an integer width callback; List.sort is
 * stable, so rows of equal width keep their incoming order.
 */
package neutron.core.features.hud;

import java.util.Comparator;
import java.util.List;
import java.util.function.ToIntFunction;

/** Platform-free ordering shared by HUD backends. */
public final class ArrayListOrder {
    private ArrayListOrder() {}

    public static <T> void sort(List<T> rows, ToIntFunction<T> width) {
        rows.sort(Comparator.comparingInt(width).reversed());
    }
}
