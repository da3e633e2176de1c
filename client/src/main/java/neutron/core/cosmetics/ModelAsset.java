/*
 * A cache of models read from the cosmetics service, one per path. The first get starts the
 * download (CosmeticAssets.Pending until it arrives); the parsed result, or null when the
 * service has no such file or it can't be parsed, is kept from then on.
 */
package neutron.core.cosmetics;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/** Loads and keeps parsed models by service path. */
final class ModelAsset<T> {
    private static final Object NONE = new Object();
    private final Function<InputStream, T> parser;
    private final Map<String, Object> loaded = new ConcurrentHashMap<>();

    ModelAsset(Function<InputStream, T> parser) {
        this.parser = parser;
    }

    /** The model at path, null when unavailable; throws CosmeticAssets.Pending while loading. */
    @SuppressWarnings("unchecked")
    T get(String path) {
        if (path == null) return null;
        String key = path.startsWith("/") ? path : "/" + path;
        Object known = loaded.get(key);
        if (known != null) return known == NONE ? null : (T) known;
        Object result;
        try (InputStream in = CosmeticAssets.open(key)) {
            T parsed = in == null ? null : parser.apply(in);
            result = parsed == null ? NONE : parsed;
        } catch (CosmeticAssets.Pending pending) {
            throw pending;
        } catch (IOException | RuntimeException unreadable) {
            result = NONE;
        }
        loaded.put(key, result);
        return result == NONE ? null : (T) result;
    }
}
