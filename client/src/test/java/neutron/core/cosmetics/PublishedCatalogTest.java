/*
 * Parses catalog JSON with PublishedCatalog.parse and checks which items survive and in what
 * order, what each one keeps, and how an animation stored as one image per frame picks its image
 * over time; a top level that is not an object, or JSON cut short, fails with IOException.
 */
package neutron.core.cosmetics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Reading the service's catalog: item rules, skipped entries and animated textures. */
class PublishedCatalogTest {

    @Test
    void keepsValidItemsInOrderAndSkipsBrokenOnes() throws IOException {
        PublishedCatalog catalog = PublishedCatalog.parse("{\"items\":["
                + "{\"id\":\"ember\",\"slot\":\"cape\",\"standardCape\":true,\"frames\":4,\"fps\":8},"
                + "{\"id\":\"wisp\",\"slot\":\"pet\",\"native\":true,\"label\":\"Wisp\"},"
                + "{\"id\":\"crown\",\"slot\":\"head\",\"model\":\"models/crown.obj\"},"
                + "{\"id\":\"wisp\",\"slot\":\"head\"},"                         // repeated id
                + "{\"id\":\"custom\",\"slot\":\"cape\"},"                       // reserved id
                + "{\"id\":\"odd\",\"slot\":\"tail\"},"                          // unknown slot
                + "{\"id\":\"hat\",\"slot\":\"pet\",\"standardCape\":true},"     // cape layout off the cape slot
                + "{\"id\":\"up\",\"slot\":\"head\",\"texture\":\"../secret\"},"  // path escape
                + "{\"id\":\"many\",\"slot\":\"head\",\"frames\":1.5}]}");
        // Only the first three entries survive, in input order; the six after them are skipped
        // without failing the parse: a repeated id, the reserved id custom, an unknown slot, a
        // cape layout off the cape slot, a texture path containing "..", and a frame count of 1.5.
        assertEquals(List.of("ember", "wisp", "crown"), List.copyOf(catalog.items.keySet()));
        PublishedCatalog.Item ember = catalog.items.get("ember");
        // Ember names no texture, and its cape texture reads as slot and id joined, cape/ember.
        assertEquals("cape/ember", ember.cape().texture);
        assertEquals(4, ember.atlasFrames);
        assertTrue(catalog.items.get("wisp").nativeRenderer);
        assertEquals(Slot.PET, catalog.items.get("wisp").slot);
        // Crown has a model but no native flag, so it does not use the native renderer, unlike
        // wisp.
        assertFalse(catalog.items.get("crown").nativeRenderer);
        assertThrows(IOException.class, () -> PublishedCatalog.parse("[]"));
        assertThrows(IOException.class, () -> PublishedCatalog.parse("{\"items\":"));
    }

    @Test
    void separateFramesNameOneImagePerFrame() throws IOException {
        PublishedCatalog.Item aurora = PublishedCatalog.parse("{\"items\":[{\"id\":\"aurora\",\"slot\":\"cape\","
                + "\"separate\":true,\"frames\":3,\"fps\":2}]}").items.get("aurora");
        // Each frame is its own image, so the atlas holds a single frame.
        assertEquals(1, aurora.atlasFrames);
        // At 2 frames a second, 0.4 s is frame 0, 1.2 s is frame 2, and 1.6 s is frame 3, which
        // wraps to 0 of three.
        assertEquals("aurora/0", aurora.texture(0.4));
        assertEquals("aurora/2", aurora.texture(1.2));
        assertEquals("aurora/0", aurora.texture(1.6));
    }
}
