/*
 * Decides, for each outer skin part, whether to replace its draw with voxel geometry, and caches
 * that geometry as OpenGL display lists. draw checks the part toggle, the model and the renderer.
 * drawVoxels then filters by player, distance and bound texture, fetches a SkinMesh through mesh,
 * and asks it for a list for the part, variant and current sizes. mesh takes the skin's alpha mask
 * from the downloaded image, or else from a readback of the bound texture. SkinMesh.list compiles
 * lists lazily, and clearMeshes frees all of them, so every method here needs the GL context
 * current.
 */
package neutron.core.module.mods.threedskins;

import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import neutron.core.cosmetics.skin.SkinPart;
import neutron.core.cosmetics.skin.SkinVoxels;
import neutron.core.game.GameAccess;
import neutron.core.game.RenderAccess;
import neutron.core.module.Category;
import neutron.core.module.Module;
import neutron.core.module.settings.BoolSetting;
import neutron.core.module.settings.NumberSetting;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.ContextCapabilities;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL21;
import org.lwjgl.opengl.GLContext;

/**
 * Renders each nearby player's outer skin layer (hat, jacket, sleeves, pant
 * legs) from the skin's alpha as per-pixel voxel geometry, drawn at the moment
 * each vanilla outer box draws.
 */
public final class ThreeDSkinsModule extends Module {

    /**
     * Cached once because values() returns a new array on each call; indexed by the part index
     * draw receives.
     */
    private static final SkinPart[] PARTS = SkinPart.values();
    /**
     * Cap on entries in meshes; once it is reached, mesh evicts the least recently used skin and
     * frees its lists before adding another.
     */
    private static final int MAX_CACHED_SKINS = 128;
    /** Cached as empty (nothing visible); never bound to a real display list. */
    private static final int EMPTY_MESH = 0;
    /** Building failed (no display list name available); retried next frame. */
    private static final int UNAVAILABLE = -1;

    private final NumberSetting distance = register(new NumberSetting("Render Distance", 5, 40, 1, 14));
    private final BoolSetting showOthers = register(new BoolSetting("Show Others", true));
    /**
     * draw reads parts[index], so the index it receives selects the toggle in this order.
     */
    private final BoolSetting[] parts = {
            register(new BoolSetting("Hat", true)),
            register(new BoolSetting("Jacket", true)),
            register(new BoolSetting("Left Sleeve", true)),
            register(new BoolSetting("Right Sleeve", true)),
            register(new BoolSetting("Left Pants", true)),
            register(new BoolSetting("Right Pants", true))
    };
    // Extra size multipliers applied to the voxel depth and width of each part.
    private final NumberSetting baseSize = voxelSize("Base Voxel Size", 1.4, 1.15);
    private final NumberSetting bodyWidth = voxelSize("Body Voxel Width", 1.4, 1.05);
    private final NumberSetting headSize = voxelSize("Head Voxel Size", 1.25, 1.18);
    private final NumberSetting firstPersonSize = voxelSize("First Person Voxel Size", 1.3, 1.1);

    private final RenderAccess.ThreeDSkins access;
    /**
     * When true, a skin with no downloaded image can still get its alpha from a readback of the
     * bound texture; when false such skins get no mesh.
     */
    private final boolean resourceReloadHook;

    /** LRU, keyed by texture identity. */
    private final Map<Object, SkinMesh> meshes = new LinkedHashMap<>(16, 0.75f, true);
    /**
     * Reused 64×64 RGBA buffer (16384 bytes) for texture readback, allocated on first use and
     * dropped by clearMeshes.
     */
    private ByteBuffer readback;

    public ThreeDSkinsModule(
            GameAccess game,
            RenderAccess.ThreeDSkins access,
            boolean resourceReloadHook
    ) {
        super(game, "3D Skins", "Give nearby players' outer skin layers voxel depth.", Category.RENDER);
        this.access = access;
        this.resourceReloadHook = resourceReloadHook;
    }

    /**
     * Every voxel size shares a minimum of 1.001 and a step of 0.001; only the maximum and the
     * default differ.
     */
    private NumberSetting voxelSize(String name, double max, double value) {
        return register(new NumberSetting(name, 1.001, max, 0.001, value));
    }

    public boolean draw(Object model, Object renderer, Object player, float scale, int index) {
        // Because of short-circuiting, drawVoxels and its GL work run only for enabled parts on
        // player models with a drawable renderer; false leaves the part to the caller.
        return parts[index].isOn()
                && access.isPlayerModel(model)
                && access.drawable(renderer)
                && drawVoxels(index, model, renderer, player, scale);
    }

    /**
     * <p>{@code player} is null for the first-person arm, which is only ever
     * the local player.
     */
    private boolean drawVoxels(int partIndex, Object model, Object renderer, Object player, float scale) {
        boolean firstPerson = player == null;
        Object local = access.localPlayer();
        Object target = firstPerson ? local : player;
        double reach = distance.getDouble();

        // Other players are dropped when Show Others is off, and third-person targets beyond reach
        // are dropped by a squared compare (reach 14 allows up to 196); first person is never
        // distance-limited.
        if (!access.isPlayer(target)
                || (!showOthers.isOn() && target != local)
                || (!firstPerson && access.distanceSquared(target) > reach * reach)) {
            return false;
        }

        Object texture = access.skinTexture(target);
        int textureId = access.textureId(texture);
        // Requiring the skin to be the bound texture keeps the geometry matched to what is
        // sampled, and makes a readback in boundTextureAlpha read this skin.
        if (textureId <= 0 || GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D) != textureId) {
            return false;
        }

        SkinMesh skin = mesh(texture, textureId);
        // null means no usable alpha (unsupported size, no image, or a bound pack buffer); nothing
        // is cached, so the next frame tries again.
        if (skin == null) {
            return false;
        }

        SkinPart part = PARTS[partIndex];
        boolean slim = part.sleeve() && access.slim(model);
        // Slot 0 to 3 in SkinMesh.layers: +1 for a slim sleeve, +2 for first person, so a slim
        // first-person sleeve is slot 3.
        int variant = (slim ? 1 : 0) + (firstPerson ? 2 : 0);
        // With default settings: hat 0.7×1.18 = 0.826, first-person arm 0.55×1.1 = 0.605, other
        // parts 0.4×1.15 = 0.46.
        float depth = part == SkinPart.HAT
                ? 0.7f * headSize.getFloat()
                : firstPerson ? 0.55f * firstPersonSize.getFloat() : 0.4f * baseSize.getFloat();
        // Only the jacket widens, to 0.46×1.05 = 0.483 by default; other parts use width equal to
        // depth.
        float width = part == SkinPart.JACKET ? depth * bodyWidth.getFloat() : depth;

        // Passed as scale, width, depth, landing in the parameters named widthScale, depthScale,
        // layoutScale; compile receives them in that same order.
        int list = skin.list(part, variant, slim, scale, width, depth);
        if (list == UNAVAILABLE) {
            return false;
        }
        // An empty mesh still returns true: the part counts as handled although nothing is drawn.
        if (list != EMPTY_MESH) {
            GL11.glPushMatrix();
            try {
                // The part transform is applied inside the pushed matrix, so it does not outlast
                // this part.
                access.applyPartTransform(renderer, scale);
                // Keeps the current normal and texture coordinate set by the
                // list from leaking into later draws.
                GL11.glPushAttrib(GL11.GL_CURRENT_BIT);
                try {
                    GL11.glCallList(list);
                } finally {
                    GL11.glPopAttrib();
                }
            } finally {
                GL11.glPopMatrix();
            }
        }
        return true;
    }

    /** Whether the skin has a size the voxel surface supports. */
    private static boolean supportedSize(int width, int height) {
        // Both layouts are 64 wide; any other size gives no alpha and so no mesh.
        return width == 64 && (height == 32 || height == 64);
    }

    /** The built display lists of one skin texture. */
    private static final class SkinMesh {
        /**
         * GL name of the texture the alpha came from; mesh compares it to detect a skin reloaded
         * under the same texture object.
         */
        private final int textureId;
        /**
         * Row-major alpha per pixel, 2048 or 4096 entries, read by SkinVoxels.surface for every
         * slot.
         */
        private final byte[] alpha;
        /**
         * One built list per (part, variant) slot: 6 parts ×
         * (normal, slim, first-person, slim first-person).
         * Entries rebuild when the size multipliers they were built with change.
         */
        private final DisplayMesh[][] layers = new DisplayMesh[PARTS.length][4];

        private SkinMesh(int textureId, byte[] alpha) {
            this.textureId = textureId;
            this.alpha = alpha;
        }

        /**
         * The built layer, or {@link #EMPTY_MESH} when nothing of it is
         * visible. Rebuilds when the scale multipliers change.
         * {@link #UNAVAILABLE} when list allocation failed, which callers
         * must treat as "do nothing this frame", never as empty.
         */
        private int list(SkinPart part, int variant, boolean slim,
                         float widthScale, float depthScale, float layoutScale) {
            // A hit needs exact float equality of all three values, so any change in model scale
            // or in a size setting rebuilds the slot.
            DisplayMesh cached = layers[part.ordinal()][variant];
            if (cached != null
                    && cached.scale == widthScale
                    && cached.width == depthScale
                    && cached.depth == layoutScale) {
                return cached.id;
            }

            SkinVoxels.Surface surface = SkinVoxels.surface(part, slim, alpha);
            // An empty surface is cached as EMPTY_MESH, so later frames hit the cache without
            // recomputing the surface.
            int id = EMPTY_MESH;
            if (!surface.empty()) {
                id = GL11.glGenLists(1);
                if (id == EMPTY_MESH) {
                    return UNAVAILABLE; // retry next frame, cache nothing
                }
                try {
                    compile(id, surface, widthScale, depthScale, layoutScale);
                } catch (RuntimeException | Error e) {
                    // Free the list name before rethrowing so a failed build
                    // leaks nothing.
                    GL11.glDeleteLists(id, 1);
                    throw e;
                }
            }

            // The old list is freed only after the new one has compiled, so a failed build leaves
            // the previous entry cached.
            if (cached != null) {
                cached.release();
            }
            layers[part.ordinal()][variant] = new DisplayMesh(
                    id, widthScale, depthScale, layoutScale);
            return id;
        }

        private void release() {
            // The freed ids stay in layers, so the caller must drop this SkinMesh afterwards, as
            // mesh and clearMeshes do.
            for (DisplayMesh[] variants : layers) {
                for (DisplayMesh mesh : variants) {
                    if (mesh != null) {
                        mesh.release();
                    }
                }
            }
        }
    }

    /** Compiles the shared surface emission into one display list. */
    private static void compile(int id, SkinVoxels.Surface surface,
                                float scale, float width, float depth) {
        // GL_COMPILE records the quads without drawing them; the finally blocks close glBegin and
        // the list even when emission throws.
        GL11.glNewList(id, GL11.GL_COMPILE);
        try {
            GL11.glBegin(GL11.GL_QUADS);
            try {
                // Only the normal, texture coordinate and position are recorded; positions are
                // multiplied by the model scale here, while width and depth shape the surface
                // inside emit.
                surface.emit(width, depth, (x, y, z, nx, ny, nz, u, v, rgb, lit) -> {
                    GL11.glNormal3f(nx, ny, nz);
                    GL11.glTexCoord2f(u, v);
                    GL11.glVertex3f(x * scale, y * scale, z * scale);
                });
            } finally {
                GL11.glEnd();
            }
        } finally {
            GL11.glEndList();
        }
    }

    /** One built layer list and the size multipliers it was built with. */
    private static final class DisplayMesh {
        final int id;
        final float scale;
        final float width;
        final float depth;

        DisplayMesh(int id, float scale, float width, float depth) {
            this.id = id;
            this.scale = scale;
            this.width = width;
            this.depth = depth;
        }

        void release() {
            // EMPTY_MESH never came from glGenLists, so only real list names are deleted.
            if (id != EMPTY_MESH) {
                GL11.glDeleteLists(id, 1);
            }
        }
    }

    /**
     * The cached mesh for the texture, created from the downloaded image when
     * readable, otherwise from a readback of the bound texture.
     */
    private SkinMesh mesh(Object texture, int textureId) {
        SkinMesh previous = meshes.get(texture);
        if (previous != null) {
            // Same texture object and same id: reuse it; get has also marked it most recently
            // used.
            if (previous.textureId == textureId) {
                return previous;
            }
            // The skin was reloaded under a new texture id.
            previous.release();
            // Removed before the rebuild, so a failed alpha fetch leaves no stale entry behind.
            meshes.remove(texture);
        }

        BufferedImage image = access.downloadedImage(texture);
        // The downloaded image is preferred; the readback is tried only when resourceReloadHook is
        // set.
        byte[] alpha = image != null ? imageAlpha(image)
                : resourceReloadHook ? boundTextureAlpha() : null;
        if (alpha == null) {
            return null;
        }

        // The display lists are built lazily, on the first frame the layer is
        // visible; the builder reads the same alpha mask.
        if (meshes.size() == MAX_CACHED_SKINS) {
            Iterator<SkinMesh> eldest = meshes.values().iterator();
            eldest.next().release();
            eldest.remove();
        }
        SkinMesh entry = new SkinMesh(textureId, alpha);
        meshes.put(texture, entry);
        return entry;
    }

    private static byte[] imageAlpha(BufferedImage image) {
        int width = image.getWidth();
        int height = image.getHeight();
        if (!supportedSize(width, height)) {
            return null;
        }
        // With a scansize equal to the width, the ARGB array is row-major (index y×64+x); >>> 24
        // keeps the top byte, so alpha 0 to 255 is stored as a signed byte.
        int[] argb = image.getRGB(0, 0, width, height, null, 0, width);
        byte[] alpha = new byte[argb.length];
        for (int i = 0; i < argb.length; i++) {
            alpha[i] = (byte) (argb[i] >>> 24);
        }
        return alpha;
    }

    /**
     * Fallback when no downloaded image is available: the alpha comes from the
     * texture currently bound for rendering.
     */
    private byte[] boundTextureAlpha() {
        // Reads level 0 of the texture currently bound, which drawVoxels has already matched to
        // this skin.
        int width = GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_WIDTH);
        int height = GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_HEIGHT);
        if (!supportedSize(width, height)) {
            return null;
        }

        ContextCapabilities caps = GLContext.getCapabilities();
        // The pack-buffer binding is queried only when pixel buffer objects are supported by the
        // context.
        if ((caps.OpenGL21 || caps.GL_ARB_pixel_buffer_object || caps.GL_EXT_pixel_buffer_object)
                && GL11.glGetInteger(GL21.GL_PIXEL_PACK_BUFFER_BINDING) != 0) {
            return null; // a bound pack buffer would receive the pixels instead
        }

        if (readback == null) {
            readback = BufferUtils.createByteBuffer(64 * 64 * 4);
        }
        // Pushing the client pixel-store state lets the packing overrides below be undone for the
        // caller.
        GL11.glPushClientAttrib(GL11.GL_CLIENT_PIXEL_STORE_BIT);
        try {
            // Alignment 1 with zero row length and skips gives tightly packed rows, so pixel i's
            // alpha sits at byte i×4+3.
            GL11.glPixelStorei(GL11.GL_PACK_ALIGNMENT, 1);
            GL11.glPixelStorei(GL11.GL_PACK_ROW_LENGTH, 0);
            GL11.glPixelStorei(GL11.GL_PACK_SKIP_ROWS, 0);
            GL11.glPixelStorei(GL11.GL_PACK_SKIP_PIXELS, 0);
            // Writes at most 64×64×4 = 16384 bytes, which fits the buffer for either supported
            // height.
            GL11.glGetTexImage(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, readback);
        } finally {
            GL11.glPopClientAttrib();
        }

        byte[] alpha = new byte[width * height];
        for (int i = 0; i < alpha.length; i++) {
            // The absolute get leaves the buffer position untouched, so reusing the buffer needs
            // no rewind.
            alpha[i] = readback.get(i * 4 + 3);
        }
        return alpha;
    }

    /**
     * Frees every cached display list and the readback buffer; the next draw rebuilds from
     * scratch.
     */
    public void clearMeshes() {
        for (SkinMesh mesh : meshes.values()) {
            mesh.release();
        }
        meshes.clear();
        readback = null;
    }

    @Override
    protected void onDisable() {
        clearMeshes();
    }
}
