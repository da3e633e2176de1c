/*
 * Loads cosmetic images into OpenGL textures on demand, and the constructor installs this cache as
 * frame.texture so the renderers bind through it. bind resolves the item's resource and frame
 * count. bindImage decodes and uploads it on a miss, then stores the result in an access-ordered
 * map and evicts oldest entries once the total passes 128 MiB or 128 entries. Failed loads are
 * cached as MISSING so they aren't retried every frame, while a Pending asset caches nothing and
 * is tried again. After a successful bind, frame.frames holds the bound texture's frame count.
 */
package neutron.core.cosmetics;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.MemoryCacheImageInputStream;

import org.lwjgl.BufferUtils;

import static org.lwjgl.opengl.GL11.*;
import static org.lwjgl.opengl.GL12.GL_CLAMP_TO_EDGE;
import static org.lwjgl.opengl.GL15.glBindBuffer;
import static org.lwjgl.opengl.GL21.GL_PIXEL_UNPACK_BUFFER;
import static org.lwjgl.opengl.GL21.GL_PIXEL_UNPACK_BUFFER_BINDING;

/** Texture cache bounded by total bytes and entry count, evicting the least recently used. */
public final class TextureCache implements Frame.Texture {
    /**
     * texture is the GL name, with 0 for none; frames is the number of stacked animation frames;
     * bytes is the RGBA size charged to the budget.
     */
    private static final class Entry {
        final int texture;
        final int frames;
        final int bytes;
        Entry(int texture, int frames, int bytes) {
            this.texture = texture;
            this.frames = frames;
            this.bytes = bytes;
        }
        void delete() {
            if (texture != 0) {
                glDeleteTextures(texture);
            }
        }
    }

    /**
     * Shared failure marker. It has zero bytes, so it counts only toward the entry limit, and
     * delete() skips texture 0.
     */
    private static final Entry MISSING = new Entry(0, 1, 0);
    private static final int MAX_TEXTURE_BYTES = 128 * 1024 * 1024;
    /**
     * With access order set, get() moves an entry to the end, so iteration starts at the least
     * recently used.
     */
    private final Map<String, Entry> entries = new LinkedHashMap<>(128, 0.75f, true);
    private int residentBytes;
    /**
     * Reused upload buffer, replaced only when a larger image needs more room.
     */
    private ByteBuffer pixels;
    private final Frame frame;
    private final File mcDataDir;
    private final CosmeticsModule module;
    private String customFilename;

    public TextureCache(Frame frame, File mcDataDir, CosmeticsModule module) {
        this.frame = frame;
        this.mcDataDir = mcDataDir;
        this.module = module;
        frame.texture = this;
    }

    @Override
    public boolean bind(String name) {
        return bind(frame, name);
    }

    boolean bind(Frame frame, String name) {
        // Set first, so every failed bind leaves frames at 1.
        frame.frames = 1;
        // The selected file may change without changing the cosmetic id, so
        // the cached custom texture is dropped when it does.
        boolean custom = "custom".equals(name);
        if (custom) {
            String filename = module == null ? null : module.customFile();
            if (!Objects.equals(filename, customFilename)) {
                Entry old = entries.remove(name);
                if (old != null) {
                    residentBytes -= old.bytes;
                    old.delete();
                }
                customFilename = filename;
            }
        }
        PublishedCatalog.Item item = (PublishedCatalog.Item) CosmeticAssets.catalog().items.get(name);
        // An unknown name is used directly as the resource with one frame. A catalog item supplies
        // a time-dependent resource and its atlas frame count.
        int frameCount = item == null ? 1 : item.atlasFrames;
        String resource = item == null ? name : item.texture(frame.time);
        if (resource == null || frameCount <= 0) {
            return false;
        }
        return bindImage(frame, resource, frameCount, custom);
    }

    private boolean bindImage(Frame frame, String resource, int frameCount, boolean custom) {
        // Other keys carry the frame count, e.g. "wisp/4", so one image split two ways is cached
        // twice. The custom key needs none because its count comes from the image.
        String key = custom ? resource : resource + "/" + frameCount;
        Entry entry = entries.get(key);
        if (entry == null) {
            if (frameCount <= 0) {
                return false;
            }
            try {
                BufferedImage image;
                if (resource.startsWith("cape/")) {
                    image = CosmeticAssets.capePixels(resource);
                    if (image == null) {
                        return false;
                    }
                } else {
                    image = custom ? CustomCape.load(mcDataDir, customFilename) : readAsset(resource, frameCount);
                }
                // A custom cape's frame count comes from the image itself.
                if (custom) {
                    frameCount = CustomCape.frames(image);
                }
                entry = frameCount == 0 ? MISSING : upload(image, frameCount);
            } catch (CosmeticAssets.Pending deferred) {
                return false;
            } catch (IOException | RuntimeException ignored) {
                entry = MISSING;
            }
            entries.put(key, entry);
            residentBytes += entry.bytes;
            // The new entry is last in iteration order, so older entries are evicted first and
            // their GL textures deleted.
            Iterator<Entry> old = entries.values().iterator();
            while (residentBytes > MAX_TEXTURE_BYTES || entries.size() > 128) {
                Entry discarded = old.next();
                old.remove();
                residentBytes -= discarded.bytes;
                discarded.delete();
            }
        }
        if (entry == MISSING) {
            return false;
        }
        glBindTexture(GL_TEXTURE_2D, entry.texture);
        frame.frames = entry.frames;
        return true;
    }

    private static BufferedImage readAsset(String resource, int frameCount) throws IOException {
        try (InputStream stream = CosmeticAssets.open("/cosmetics/" + resource + ".png")) {
            if (stream == null) {
                throw new IOException("Missing texture " + resource);
            }
            try (MemoryCacheImageInputStream input = new MemoryCacheImageInputStream(stream)) {
                ImageReader reader = ImageIO.getImageReadersByFormatName("PNG").next();
                try {
                    reader.setInput(input, true, true);
                    int width = reader.getWidth(0);
                    int height = reader.getHeight(0);
                    // These checks use only the header, before read(0) decodes pixels. Each side
                    // may be at most 4096, with at most 4,194,304 pixels in all, and the height
                    // must divide evenly into frameCount frames.
                    if (width <= 0 || height <= 0 || width > 4096 || height > 4096
                            || (long) width * height > 4_194_304L || height % frameCount != 0) {
                        throw new IOException("Invalid texture dimensions for " + resource);
                    }
                    return reader.read(0);
                } finally {
                    reader.dispose();
                }
            }
        }
    }

    /**
     * Builds a tightly packed RGBA buffer and creates a nearest-filtered, edge-clamped texture. It
     * restores the caller's texture binding, unpack buffer and pixel-store state afterwards. An
     * image wider or taller than GL_MAX_TEXTURE_SIZE gives MISSING.
     */
    private Entry upload(BufferedImage image, int frameCount) {
        int width = image.getWidth();
        int height = image.getHeight();
        if (Math.max(width, height) > glGetInteger(GL_MAX_TEXTURE_SIZE)) {
            return MISSING;
        }
        // Exact-size RGBA payload for the texture.
        int size = width * height * 4;

        if (pixels == null || pixels.capacity() < size) {
            pixels = BufferUtils.createByteBuffer(size);
        }
        pixels.clear();
        // getRGB yields ARGB; each pixel is reordered to RGBA.
        int[] row = new int[width];
        for (int y = 0; y < height; y++) {
            image.getRGB(0, y, width, 1, row, 0, width);
            for (int pixel : row) {
                // For example, ARGB 0x80FF0000 is written as the bytes FF 00 00 80.
                pixels.put((byte) (pixel >>> 16)).put((byte) (pixel >>> 8))
                        .put((byte) pixel).put((byte) (pixel >>> 24));
            }
        }
        pixels.flip();

        int target = GL_TEXTURE_2D;
        int previous = glGetInteger(GL_TEXTURE_BINDING_2D);
        int unpackBuffer = glGetInteger(GL_PIXEL_UNPACK_BUFFER_BINDING);
        glPushClientAttrib(GL_CLIENT_PIXEL_STORE_BIT);
        int texture = 0;
        try {
            // A bound unpack buffer would make the upload read from it instead
            // of from the Java buffer.
            if (unpackBuffer != 0) glBindBuffer(GL_PIXEL_UNPACK_BUFFER, 0);
            // The buffer has no row padding, so alignment 1 and zero row length and skips make GL
            // read it exactly as filled.
            glPixelStorei(GL_UNPACK_ALIGNMENT, 1);
            glPixelStorei(GL_UNPACK_ROW_LENGTH, 0);
            glPixelStorei(GL_UNPACK_SKIP_ROWS, 0);
            glPixelStorei(GL_UNPACK_SKIP_PIXELS, 0);
            texture = glGenTextures();
            if (texture == 0) {
                return MISSING;
            }
            glBindTexture(target, texture);
            glTexParameteri(target, GL_TEXTURE_MIN_FILTER, GL_NEAREST);
            glTexParameteri(target, GL_TEXTURE_MAG_FILTER, GL_NEAREST);
            glTexParameteri(target, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
            glTexParameteri(target, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);
            // The upload counts as failed unless level 0 has the requested width.
            glTexImage2D(target, 0, GL_RGBA8, width, height, 0, GL_RGBA, GL_UNSIGNED_BYTE, pixels);
            if (glGetTexLevelParameteri(target, 0, GL_TEXTURE_WIDTH) != width) {
                return MISSING;
            }
            Entry entry = new Entry(texture, frameCount, size);
            // Zeroing texture hands it over to the entry. On any earlier return or exception,
            // finally deletes the generated texture.
            texture = 0;
            return entry;
        } finally {
            if (texture != 0) glDeleteTextures(texture);
            glBindTexture(target, previous);
            if (unpackBuffer != 0) glBindBuffer(GL_PIXEL_UNPACK_BUFFER, unpackBuffer);
            glPopClientAttrib();
        }
    }

    /**
     * Deletes every cached texture and resets all state, so the next bind loads again from
     * scratch.
     */
    public void release() {
        for (Entry entry : entries.values()) {
            entry.delete();
        }
        entries.clear();
        residentBytes = 0;
        pixels = null;
        customFilename = null;
        frame.frames = 1;
    }
}
