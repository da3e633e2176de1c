/*
 * Runs CosmeticAssets against a CosmeticsService on a loopback port. Fetches run in the
 * background: a request that has not finished throws CosmeticAssets.Pending, so each step polls
 * through await until a value arrives. The endpoint is static state and is cleared after every
 * test. The first test follows a catalog refresh into the Catalog lookups, then image, cape and
 * mesh downloads and a missing asset that settles to null; the second asks while nothing listens
 * on the port and gets the asset once the service starts there.
 */
package neutron.core.cosmetics;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.net.ServerSocket;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import javax.imageio.ImageIO;

import neutron.core.portable.cosmetics.CosmeticMesh;
import neutron.stubs.cosmetics.CosmeticsService;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The catalog and item art fetched from the cosmetics service (its loopback stand-in). */
class CosmeticAssetsTest {

    @AfterEach
    void forgetService() {
        // The endpoint is static, so resetting it keeps a later test from reaching a service this
        // one has closed.
        CosmeticAssets.endpoint(null);
    }

    /**
     * Polls up to 100 times, 50 ms apart, so about five seconds; both null and Pending count as
     * not ready, and any other exception, including an AssertionError from the lambda, ends the
     * wait at once.
     */
    private static <T> T await(Supplier<T> value) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            try {
                T result = value.get();
                if (result != null) return result;
            } catch (CosmeticAssets.Pending pending) {
                // Still loading.
            }
            Thread.sleep(50);
        }
        throw new AssertionError("Timed out");
    }

    @Test
    void catalogArtAndModelsArriveFromTheService() throws Exception {
        // Port 0 lets the service take any free port; baseUrl then carries the one it got.
        try (CosmeticsService service = new CosmeticsService(0)) {
            service.loadSample();
            CosmeticAssets.endpoint(service.baseUrl() + "/");
            CosmeticAssets.refreshCatalog();
            // The item map stays empty until the refresh lands, so an empty map counts as not yet
            // arrived.
            PublishedCatalog catalog = await(() -> CosmeticAssets.catalog().items.isEmpty() ? null : CosmeticAssets.catalog());

            assertArrayEquals(new String[]{"ember", "midnight", "aurora", "custom"}, Catalog.ids(Slot.CAPE));
            assertEquals("Wisp", Catalog.label("wisp"));
            assertTrue(Catalog.usesUploadedModel("crown"));
            assertFalse(Catalog.usesUploadedModel("wisp"));
            Map<String, String> outfit = new LinkedHashMap<>();
            outfit.put("cape", "ember");
            outfit.put("pet", "wisp");
            outfit.put("head", "crown");
            outfit.put("face", "none");
            outfit.put("color", "#FFFFFF");
            // Of the five outfit entries, only pet wisp and face none come back; cape, head and
            // color are left out.
            assertEquals(Map.of("pet", "wisp", "face", "none"), Catalog.legacyEquipment(outfit));

            // The first open only starts the download, so it throws Pending instead of blocking.
            assertThrows(CosmeticAssets.Pending.class, () -> CosmeticAssets.open("/cosmetics/wisp.png"));
            BufferedImage wisp = await(() -> {
                try (InputStream in = CosmeticAssets.open("/cosmetics/wisp.png")) {
                    return in == null ? null : ImageIO.read(in);
                } catch (java.io.IOException e) {
                    throw new AssertionError(e);
                }
            });
            assertEquals(32, wisp.getHeight()); // two stacked 16x16 frames
            BufferedImage cape = await(() -> CosmeticAssets.capePixels(catalog.items.get("ember").cape().texture));
            assertEquals(4, CustomCape.frames(cape));
            CosmeticMesh crown = await(() -> CosmeticAssets.model(catalog.items.get("crown")));
            assertEquals(12, crown.quads());

            // An asset the service lacks throws Pending like any other until its fetch settles;
            // after that open gives null, and the next call stays null without Pending.
            await(() -> {
                try {
                    return CosmeticAssets.open("/cosmetics/nothing.png") == null ? Boolean.TRUE : null;
                } catch (CosmeticAssets.Pending pending) {
                    return null;
                }
            });
            assertNull(CosmeticAssets.open("/cosmetics/nothing.png"));
            assertNotNull(CosmeticAssets.catalog());
        }
    }

    @Test
    void artAskedForWhileTheServiceIsDownArrivesOnceItIsUp() throws Exception {
        int port;
        // Binding port 0 and closing at once finds a port that nothing is listening on yet.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        CosmeticAssets.endpoint("http://127.0.0.1:" + port);
        assertThrows(CosmeticAssets.Pending.class, () -> CosmeticAssets.open("/cosmetics/wisp.png"));
        // Gives the failed first fetch time to finish before the service starts, so the later
        // success shows the asset is asked for again rather than left on the failure.
        Thread.sleep(500);
        try (CosmeticsService service = new CosmeticsService(port)) {
            service.loadSample();
            assertNotNull(await(() -> CosmeticAssets.open("/cosmetics/wisp.png")));
        }
    }
}
