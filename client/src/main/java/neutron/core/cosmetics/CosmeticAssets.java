/*
 * Fetches the catalog and the item art (PNG textures, cape images, OBJ meshes) from the cosmetics
 * service named by the wardrobe's "Catalog URL" setting (or the system property
 * neutron.cosmetics.url while the setting is empty). Everything is fetched on one background
 * thread, so drawing never waits on the network: a resource that is still on its way throws
 * Pending and the caller tries again on a later frame. Fetched bytes stay in memory until the
 * address changes; a resource the service does not have is remembered as missing.
 */
package neutron.core.cosmetics;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.imageio.ImageIO;

import neutron.core.portable.cosmetics.CosmeticMesh;

/** The cosmetics service's catalog and art, cached in memory. */
public final class CosmeticAssets {
    private CosmeticAssets() {}

    /** The resource is being fetched; ask again later. */
    public static final class Pending extends RuntimeException {
        Pending(String path) {
            super(path, null, false, false);
        }
    }

    /** A downloaded resource larger than this is refused. */
    static final int MAX_BYTES = 8 << 20;
    /** How long a fetched catalog is used before refreshCatalog asks again, and the wait after a failure. */
    private static final long REFRESH_NANOS = 5L * 60 * 1_000_000_000L;
    private static final long RETRY_NANOS = 30L * 1_000_000_000L;
    private static final byte[] MISSING = new byte[0];
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "Neutron cosmetics");
        thread.setDaemon(true);
        return thread;
    });

    private static volatile String configured;
    private static volatile PublishedCatalog catalog = PublishedCatalog.EMPTY;
    /** Whether a catalog fetch has finished, and the System.nanoTime from which the next may start. */
    private static volatile boolean catalogFetched;
    private static volatile long nextCatalogAt;
    private static final AtomicBoolean catalogLoading = new AtomicBoolean();
    /** Bumped on every address change, so a fetch started for the old address is dropped. */
    private static volatile int generation;
    private static final Map<String, byte[]> fetched = new ConcurrentHashMap<>();
    private static final Set<String> loading = ConcurrentHashMap.newKeySet();
    private static volatile ModelAsset<CosmeticMesh> meshes = meshAsset();

    private static ModelAsset<CosmeticMesh> meshAsset() {
        return new ModelAsset<>(input -> ObjModel.load(input).mesh());
    }

    /** Points the assets at a service base URL; null or blank falls back to the system property. */
    public static synchronized void endpoint(String url) {
        String next = url == null || url.trim().isEmpty() ? null : url.trim();
        if (next != null) while (next.endsWith("/")) next = next.substring(0, next.length() - 1);
        if (java.util.Objects.equals(next, configured)) return;
        configured = next;
        generation++;
        fetched.clear();
        loading.clear();
        catalog = PublishedCatalog.EMPTY;
        catalogFetched = false;
        meshes = meshAsset();
    }

    /** The service base URL in use, or null when none is set. */
    static String base() {
        String base = configured;
        if (base == null) {
            String property = System.getProperty("neutron.cosmetics.url");
            base = property == null || property.trim().isEmpty() ? null : property.trim().replaceAll("/+$", "");
        }
        return base;
    }

    /** The latest catalog; empty until the first fetch succeeds. A new fetch gives a new instance. */
    public static PublishedCatalog catalog() {
        return catalog;
    }

    /**
     * Starts a catalog fetch when none was made yet, five minutes after the last good one, or 30
     * seconds after a failed one.
     */
    public static void refreshCatalog() {
        String base = base();
        if (base == null || catalogFetched && System.nanoTime() - nextCatalogAt < 0) return;
        if (!catalogLoading.compareAndSet(false, true)) return;
        int started = generation;
        WORKER.execute(() -> {
            long wait = RETRY_NANOS;
            try {
                byte[] body = download(base + "/catalog.json");
                PublishedCatalog parsed = body == null ? null
                        : PublishedCatalog.parse(new String(body, StandardCharsets.UTF_8));
                if (started == generation && parsed != null) {
                    catalog = parsed;
                    wait = REFRESH_NANOS;
                }
            } catch (IOException | RuntimeException unavailable) {
                // The old catalog stays; a refresh after the retry wait tries again.
            } finally {
                if (started == generation) {
                    nextCatalogAt = System.nanoTime() + wait;
                    catalogFetched = true;
                }
                catalogLoading.set(false);
            }
        });
    }

    /**
     * Opens a resource of the service, e.g. "/cosmetics/wisp.png". Returns null when no service is
     * set or it does not have the resource; throws Pending while it is being fetched.
     */
    public static InputStream open(String path) {
        String base = base();
        if (base == null || path == null || path.contains("..")) return null;
        String key = path.startsWith("/") ? path : "/" + path;
        byte[] body = fetched.get(key);
        if (body != null) return body == MISSING ? null : new ByteArrayInputStream(body);
        if (loading.add(key)) {
            int started = generation;
            WORKER.execute(() -> {
                byte[] result;
                try {
                    result = download(base + key);
                } catch (IOException | RuntimeException failed) {
                    loading.remove(key);
                    return;
                }
                if (started == generation) fetched.put(key, result == null ? MISSING : result);
                loading.remove(key);
            });
        }
        throw new Pending(key);
    }

    /** A cape image, e.g. for "cape/ember" the service's /cape/ember.png; null when missing. */
    public static BufferedImage capePixels(String resource) {
        try (InputStream in = open("/" + resource + ".png")) {
            return in == null ? null : ImageIO.read(in);
        } catch (IOException unreadable) {
            return null;
        }
    }

    /** The item's mesh, or null while it loads, when it has none or when it can't be read. */
    public static CosmeticMesh model(PublishedCatalog.Item item) {
        if (item == null || item.model == null) return null;
        try {
            return meshes.get("/" + item.model);
        } catch (Pending pending) {
            return null;
        }
    }

    /** GETs a URL; null for 404, an exception for other failures. */
    private static byte[] download(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(10000);
        connection.setInstanceFollowRedirects(false);
        try {
            int status = connection.getResponseCode();
            if (status == 404) return null;
            if (status != 200) throw new IOException("HTTP " + status + " for " + url);
            long length = connection.getContentLengthLong();
            if (length > MAX_BYTES) throw new IOException("Too large: " + url);
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int read; (read = in.read(buffer)) > 0; ) {
                    if (out.size() + read > MAX_BYTES) throw new IOException("Too large: " + url);
                    out.write(buffer, 0, read);
                }
                return out.toByteArray();
            }
        } finally {
            connection.disconnect();
        }
    }
}
