/*
 * The wardrobe's preview: the player's own skin as a box model turned by the user's drag, wearing
 * the current outfit, plus the small turning thumbnails on the item cards. It draws straight into
 * the menu frame with GL (pixels, y down) inside saved GL state and clears only the depth inside
 * the current clip. Items are drawn by the same renderers as in the world, through an own
 * texture cache; local files from the store are shown too. release frees every texture; the next
 * draw uploads again.
 */
package neutron.core.cosmetics;

import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;
import java.util.EnumMap;
import java.util.Map;

import neutron.core.features.cosmetics.CosmeticsPolicy;
import neutron.core.portable.cosmetics.LocalCosmeticStore;

import org.lwjgl.BufferUtils;

import static org.lwjgl.opengl.GL11.*;

/** Draws the outfit preview and item thumbnails. */
public final class PlayerPreview {
    private final Frame frame = new Frame();
    private TextureCache textures;
    private LocalCosmeticStore local;
    private PreviewSkin uploadedSkin;
    private int skinTexture;
    private final Map<Slot, LocalCosmeticStore.Asset> localAssets = new EnumMap<>(Slot.class);
    private final Map<Slot, Integer> localTextures = new EnumMap<>(Slot.class);

    public void localCosmetics(LocalCosmeticStore store) {
        local = store;
    }

    public void release() {
        if (skinTexture != 0) glDeleteTextures(skinTexture);
        skinTexture = 0;
        uploadedSkin = null;
        for (int texture : localTextures.values()) glDeleteTextures(texture);
        localTextures.clear();
        localAssets.clear();
        if (textures != null) textures.release();
        textures = null;
    }

    /** Draws the player at (x, y) in menu pixels, scale pixels per model pixel, turned by yaw degrees. */
    public void draw(CosmeticsModule module, float x, float y, float scale, float yaw) {
        tick(module);
        begin(x, y, scale);
        try {
            glRotatef(-12, 1, 0, 0);
            glRotatef(180 + yaw, 0, 1, 0);
            // The middle of the 43 pixels the caller sizes for (from a head item's top -19 to feet
            // 24) goes to the given point.
            glTranslatef(0, -2.5f, 0);
            PreviewSkin skin = module.previewSkin();
            drawBody(skin);
            for (Slot slot : Slot.values()) {
                glPushMatrix();
                glPushAttrib(GL_CURRENT_BIT | GL_ENABLE_BIT | GL_TEXTURE_BIT);
                try {
                    LocalCosmeticStore.Asset asset = local == null ? null : local.get(slot);
                    String id = CosmeticsPolicy.item(slot, module.item(slot), true);
                    if (asset == null && id == null) continue;
                    WorldAttachments.place(slot, frame, 0, 0, 0);
                    drawItem(slot, id, asset);
                } finally {
                    glPopAttrib();
                    glPopMatrix();
                }
            }
        } finally {
            end();
        }
    }

    /** A card thumbnail of one item at (x, y), turning slowly; size caps its height in pixels. */
    public void item(Slot slot, String id, CosmeticsModule module, float x, float y, float scale, float size) {
        tick(module);
        float extent = slot == Slot.CAPE ? 16 : slot == Slot.WINGS ? 28 : 10;
        begin(x, y, Math.min(scale, size / extent));
        try {
            glRotatef(-15, 1, 0, 0);
            glRotatef((float) (180 + frame.time * 40 % 360), 0, 1, 0);
            switch (slot) {
                case CAPE: glTranslatef(0, -8, -2); break;
                case HEAD: glTranslatef(0, 10, 0); break;
                case FACE: glTranslatef(0, 4, 4); break;
                case WINGS: glTranslatef(0, -6, 0); break;
                default: break;
            }
            String shown = CosmeticsPolicy.item(slot, id, true);
            if (shown != null) drawItem(slot, shown, null);
        } finally {
            end();
        }
    }

    private void tick(CosmeticsModule module) {
        if (textures == null) textures = new TextureCache(frame, module.dataDirectory(), module);
        double time = System.nanoTime() * 1.0E-9;
        frame.dt = frame.time == 0.0 ? 0.0 : time - frame.time;
        frame.time = time;
        module.configure(frame);
        frame.texture = textures;
        frame.blocking = false;
        frame.sneaking = false;
    }

    private static void begin(float x, float y, float scale) {
        glPushAttrib(GL_ALL_ATTRIB_BITS);
        glPushMatrix();
        glClear(GL_DEPTH_BUFFER_BIT);
        glEnable(GL_DEPTH_TEST);
        glDepthFunc(GL_LEQUAL);
        glEnable(GL_ALPHA_TEST);
        glAlphaFunc(GL_GREATER, 0.1f);
        glTranslatef(x, y, 200);
        glScalef(scale, scale, scale);
    }

    private static void end() {
        glPopMatrix();
        glPopAttrib();
    }

    private void drawItem(Slot slot, String id, LocalCosmeticStore.Asset asset) {
        glColor4f(1, 1, 1, 1);
        glEnable(GL_TEXTURE_2D);
        if (asset != null) {
            glBindTexture(GL_TEXTURE_2D, localTexture(slot, asset));
            if (slot == Slot.CAPE) {
                int texture = localTexture(slot, asset);
                Frame.Texture old = frame.texture;
                try {
                    frame.texture = ignored -> { glBindTexture(GL_TEXTURE_2D, texture); return true; };
                    frame.frames = Math.max(1, CustomCape.frames(asset.pixels()));
                    Models.draw(slot, "custom", frame);
                } finally {
                    frame.texture = old;
                }
                return;
            }
            glBegin(GL_QUADS);
            try {
                asset.mesh.emit((x, y, z, nx, ny, nz, u, v, rgb, textured) -> {
                    glColor3ub((byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb);
                    glNormal3f(nx, ny, nz); glTexCoord2f(u, v); glVertex3f(x, y, z);
                });
            } finally { glEnd(); }
            return;
        }
        if (Catalog.usesUploadedModel(id)) Models.published(slot, id, frame);
        else if (slot != Slot.CAPE || textures.bind(frame, id)) Models.draw(slot, id, frame);
    }

    private int localTexture(Slot slot, LocalCosmeticStore.Asset asset) {
        Integer existing = localTextures.get(slot);
        if (existing != null && localAssets.get(slot) == asset) return existing;
        if (existing != null) glDeleteTextures(existing);
        int id = upload(asset.pixels());
        localAssets.put(slot, asset);
        localTextures.put(slot, id);
        return id;
    }

    /** The player's skin as boxes; without a skin the body is drawn plain grey. */
    private void drawBody(PreviewSkin skin) {
        boolean textured = skin != null && skin.image != null;
        if (textured && skin != uploadedSkin) {
            if (skinTexture != 0) glDeleteTextures(skinTexture);
            skinTexture = upload(skin.image);
            uploadedSkin = skin;
        }
        if (textured) {
            glEnable(GL_TEXTURE_2D);
            glBindTexture(GL_TEXTURE_2D, skinTexture);
            glColor4f(1, 1, 1, 1);
        } else {
            glDisable(GL_TEXTURE_2D);
            glColor4f(0.55f, 0.55f, 0.6f, 1);
        }
        float th = textured ? skin.image.getHeight() : 64;
        boolean modern = th == 64;
        float arm = textured && skin.slim ? 3 : 4;
        part(-4, -8, -4, 8, 8, 8, 0, 0, th);
        part(-4, 0, -2, 8, 12, 4, 16, 16, th);
        part(-4 - arm, 0, -2, arm, 12, 4, 40, 16, th);
        part(4, 0, -2, arm, 12, 4, modern ? 32 : 40, modern ? 48 : 16, th);
        part(-4, 12, -2, 4, 12, 4, 0, 16, th);
        part(0, 12, -2, 4, 12, 4, modern ? 16 : 0, modern ? 48 : 16, th);
        if (textured) {
            // The hat layer, half a pixel larger than the head.
            glPushMatrix();
            glTranslatef(0, -4, 0);
            glScalef(9f / 8, 9f / 8, 9f / 8);
            part(-4, -4, -4, 8, 8, 8, 32, 0, th);
            glPopMatrix();
        }
    }

    /**
     * A skin box at (x, y, z) of size w x h x d with the standard skin layout from texture offset
     * (u, v): the top and bottom in the first row, then the sides, front and back below them.
     */
    private static void part(float x, float y, float z, float w, float h, float d, float u, float v, float th) {
        float x1 = x + w, y1 = y + h, z1 = z + d;
        glBegin(GL_QUADS);
        face(u + d, v + d, w, h, th, x1, y, z, x, y, z, x, y1, z, x1, y1, z);               // front (-z)
        face(u + d + w + d, v + d, w, h, th, x, y, z1, x1, y, z1, x1, y1, z1, x, y1, z1);  // back (+z)
        face(u, v + d, d, h, th, x1, y, z1, x1, y, z, x1, y1, z, x1, y1, z1);              // +x side
        face(u + d + w, v + d, d, h, th, x, y, z, x, y, z1, x, y1, z1, x, y1, z);          // -x side
        face(u + d, v, w, d, th, x1, y, z1, x, y, z1, x, y, z, x1, y, z);                  // top (-y)
        face(u + d + w, v, w, d, th, x1, y1, z, x, y1, z, x, y1, z1, x1, y1, z1);          // bottom
        glEnd();
    }

    private static void face(float u, float v, float w, float h, float th, float ax, float ay, float az,
                             float bx, float by, float bz, float cx, float cy, float cz, float dx, float dy, float dz) {
        float u0 = u / 64f, u1 = (u + w) / 64f, v0 = v / th, v1 = (v + h) / th;
        glTexCoord2f(u0, v0); glVertex3f(ax, ay, az);
        glTexCoord2f(u1, v0); glVertex3f(bx, by, bz);
        glTexCoord2f(u1, v1); glVertex3f(cx, cy, cz);
        glTexCoord2f(u0, v1); glVertex3f(dx, dy, dz);
    }

    /** Uploads an image as a nearest-filtered RGBA texture and restores the previous binding. */
    private static int upload(BufferedImage image) {
        int width = image.getWidth(), height = image.getHeight();
        int[] argb = image.getRGB(0, 0, width, height, null, 0, width);
        ByteBuffer pixels = BufferUtils.createByteBuffer(argb.length * 4);
        for (int p : argb) pixels.put((byte) (p >> 16)).put((byte) (p >> 8)).put((byte) p).put((byte) (p >>> 24));
        pixels.flip();
        int previous = glGetInteger(GL_TEXTURE_BINDING_2D);
        int id = glGenTextures();
        glPushClientAttrib(GL_CLIENT_PIXEL_STORE_BIT);
        try {
            glBindTexture(GL_TEXTURE_2D, id);
            glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_NEAREST);
            glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_NEAREST);
            glPixelStorei(GL_UNPACK_ALIGNMENT, 1);
            glPixelStorei(GL_UNPACK_ROW_LENGTH, 0);
            glTexImage2D(GL_TEXTURE_2D, 0, GL_RGBA8, width, height, 0, GL_RGBA, GL_UNSIGNED_BYTE, pixels);
        } finally {
            glPopClientAttrib();
            glBindTexture(GL_TEXTURE_2D, previous);
        }
        return id;
    }
}
