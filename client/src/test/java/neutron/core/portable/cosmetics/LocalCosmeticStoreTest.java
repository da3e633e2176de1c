/*
 * Checks LocalCosmeticStore. Capes step through the PNGs in capeDirectory by file name and then
 * wrap around to no cape; other slots load a model and texture from typed paths. b.png is written
 * before a.png, so the order comes from the names, not from creation, and notes.txt must be
 * skipped.
 */
package neutron.core.portable.cosmetics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.awt.image.BufferedImage;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import neutron.core.cosmetics.Slot;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Capes from the wardrobe folder and PNG/OBJ items from typed paths. */
class LocalCosmeticStoreTest {

    @Test
    void capesCycleThroughTheFolderAndItemsNeedTheirFiles(@TempDir Path dir) throws Exception {
        LocalCosmeticStore store = new LocalCosmeticStore(dir);
        Files.createDirectories(store.capeDirectory());
        for (String name : new String[]{"b.png", "a.png"}) {
            ImageIO.write(new BufferedImage(64, 32, BufferedImage.TYPE_INT_ARGB), "png", store.capeDirectory().resolve(name).toFile());
        }
        Files.write(store.capeDirectory().resolve("notes.txt"), new byte[]{1});

        // From no cape, the first step picks a.png.
        store.nextCape();
        assertEquals("a.png", store.capeChoice());
        LocalCosmeticStore.Asset first = store.get(Slot.CAPE);
        // reloadCape builds a new Asset even though the file is the same.
        store.reloadCape();
        assertNotSame(first, store.get(Slot.CAPE));
        store.nextCape();
        assertEquals("b.png", store.capeChoice());
        // A step past the last PNG clears the cape instead of wrapping straight to a.png.
        store.nextCape();
        assertNull(store.capeChoice());
        assertNull(store.get(Slot.CAPE));

        Path obj = dir.resolve("hat.obj");
        // Four vertices and one four-sided face.
        Files.write(obj, "v 0 0 0\nv 1 0 0\nv 1 1 0\nv 0 1 0\nf 1 2 3 4\n".getBytes(StandardCharsets.UTF_8));
        store.load(Slot.HEAD, obj.toString(), "");
        assertNotNull(store.get(Slot.HEAD).mesh);
        assertEquals(2, store.get(Slot.HEAD).mesh.quads());
        // A blank model path is rejected.
        assertThrows(IllegalArgumentException.class, () -> store.load(Slot.FACE, " ", dir.resolve("a.png").toString()));
        // The cape slot won't take a model path through load; capes come only from the folder.
        assertThrows(IllegalArgumentException.class, () -> store.load(Slot.CAPE, obj.toString(), ""));
        store.clear(Slot.HEAD);
        assertNull(store.get(Slot.HEAD));
    }
}
