/*
 * Draws cosmetic slots on player models for the local player and for remote players. The local
 * player's items come from the wardrobe and an optional local store; remote outfits come from the
 * badges module. Each wearer has a Frame holding time, sampled inputs and a texture binding: the
 * local one sits in a field and remote ones in an access-ordered map. layers and hand first retire
 * stale local-asset textures, then sample inputs and draw each slot inside saved GL state. A
 * change or loss of the local player clears all wearer frames, and release also deletes GL
 * textures.
 */
package neutron.core.cosmetics;

import java.nio.ByteBuffer;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;

import neutron.core.features.cosmetics.CosmeticsPolicy;
import neutron.core.game.GameAccessImpl;
import neutron.core.module.mods.badges.NeutronBadgesModule;
import neutron.core.portable.cosmetics.LocalCosmeticStore;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL21;

/**
 * Draws cosmetics for the local player and other Neutron wearers. Remote
 * frames are kept per player in a bounded LRU.
 */
public final class CosmeticsRuntime {

    private final PlayerInputs inputs;
    private final WorldAttachments attachments;
    private final CosmeticsProvider provider;
    private final TextureCache textures;
    private final CosmeticsModule wardrobe;
    private PreviewSkin.Source previewSkins;
    private NeutronBadgesModule badges;
    private Predicate<Object> visible;
    private Frame localFrame;
    /**
     * The true flag gives access order, so the least recently drawn player comes first in
     * iteration; that is the entry the 128-entry cap in drawLayers evicts.
     */
    private final Map<Object, Frame> remoteFrames = new LinkedHashMap<>(16, 0.75f, true);
    /**
     * lastLocal is the local player from the last draw, and a change in it triggers clearWearers.
     * replacedCape is the player whose cape was drawn in the most recent layers call, and hideCape
     * reads it.
     */
    private Object lastLocal, replacedCape;

    /** Constructs and gives the wardrobe its preview-skin source. */
    public CosmeticsRuntime(GameAccessImpl game, CosmeticsModule wardrobe) {
        // This null-returning default stays when game is null or WardrobeSkin can't be built, so
        // the wardrobe always receives some source at the end.
        this.previewSkins = () -> null;
        this.wardrobe = wardrobe;
        this.inputs = new PlayerInputs(game);
        this.attachments = new WorldAttachments(game);
        this.provider = new LocalProvider(wardrobe);
        wardrobe.setDataDirectory(inputs.dataDir());
        this.textures = new TextureCache(new Frame(), inputs.dataDir(), wardrobe);
        wardrobe.bindRuntime(this);
        if (game != null) {
            try { this.previewSkins = game.renderAccess().new WardrobeSkin(); }
            catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) { /* Preview optional. */ }
        }
        wardrobe.previewSkins(previewSkins);
    }

    /** Sets the badges module used for remote outfits and shares wardrobe changes with it. */
    public void setBadges(NeutronBadgesModule badges, Predicate<Object> visible) {
        this.badges = badges;
        this.visible = visible;
        // visible must be non-null whenever an enabled, non-null badges module is set, because
        // layers tests it for every remote player. Passing null badges also stops sharing wardrobe
        // changes.
        wardrobe.shareWith(badges == null ? null : badges::setCosmetics);
    }

    /** Draws the cosmetic layers of a player. */
    public void layers(Object model, Object player, float partial) {
        layers(model, player, partial, inputs.local(), inputs.visible(player));
    }

    void layers(Object model, Object player, float partial, Object localPlayer, boolean loaded) {
        // Runs before any early return, so changed or removed local assets free their textures
        // even when nothing is drawn. replacedCape is reset so hideCape reports only the player
        // from this call.
        retireLocalTextures();
        replacedCape = null;
        if (lastLocal != localPlayer) clearWearers();
        // The last argument is true only for a loaded remote player while badges exist, are
        // enabled and visible accepts that player.
        if (!CosmeticsPolicy.eligible(localPlayer != null, loaded, player == localPlayer, wardrobe.isEnabled(),
                localPlayer != null && loaded && player != localPlayer && badges != null &&
                badges.isEnabled() && visible.test(player))) return;
        Map<String, String> remote = null;
        if (player != localPlayer) {
            remote = badges.remoteCosmetics(player);
            // Dropping the frame means a player who shows an outfit again later starts with fresh
            // timing and appearance.
            if (!CosmeticsPolicy.hasRemoteOutfit(remote)) { remoteFrames.remove(player); return; }
        }

        drawLayers(model, player, partial, localPlayer, remote);
    }

    void drawLayers(Object model, Object player, float partial, Object localPlayer,
                    Map<String, String> remote) {
        lastLocal = localPlayer;
        Frame frame;
        if (player == localPlayer) {
            frame = localFrame();
            wardrobe.configure(frame);
        } else {
            frame = remoteFrames.computeIfAbsent(player, key -> newWearerFrame());
            // Compared by reference, so the appearance is rebuilt whenever badges hands back a
            // different map instance, even if its contents match.
            if (frame.lastOutfit != remote) {
                OutfitAppearance.configure(frame, remote);
                frame.lastOutfit = remote;
            }
            // Runs after computeIfAbsent has moved this player to the end, so the evicted head is
            // always another player; at 129 entries, the least recently drawn one is dropped.
            if (remoteFrames.size() > 128) remoteFrames.remove(remoteFrames.keySet().iterator().next());
        }
        double time = System.nanoTime() * 1.0E-9;
        // A frame whose time is still 0.0 gets dt 0, so the first draw after creation or clearing
        // sees no jump. After that, dt is the seconds since this frame's previous draw.
        frame.dt = frame.time == 0.0 ? 0.0 : time - frame.time;
        frame.time = time;
        inputs.sample(player, partial, frame);
        for (Slot slot : SLOTS) {
            // remote is null only for the local player, whose selection comes from the wardrobe.
            String item = CosmeticsPolicy.item(slot, remote == null ? wardrobe.item(slot) : remote.get(slot.key),
                    remote == null);
            // A local store asset applies only to the local player and is drawn instead of any
            // catalogue item in that slot.
            LocalCosmeticStore.Asset localAsset = player == localPlayer && localCosmetics != null ? localCosmetics.get(slot) : null;
            if (item == null && localAsset == null) continue;
            if (slot == Slot.CAPE && !inputs.capeAllowed(player, wardrobe.preferNeutron())) continue;
            // Attribute and matrix state are saved per slot. The continue statements inside the
            // try still run the finally, so a skipped slot leaves GL state as it found it.
            GL11.glPushAttrib(GL11.GL_ALL_ATTRIB_BITS);
            GL11.glPushMatrix();
            try {
                GL13.glActiveTexture(GL13.GL_TEXTURE0);
                GL11.glEnable(GL11.GL_NORMALIZE);
                if (!attachments.attach(model, slot, frame)) continue;
                if (localAsset != null) {
                    drawLocal(slot, localAsset, frame);
                } else if (Catalog.usesUploadedModel(item)) {
                    if (!Models.published(slot, item, frame)) continue;
                } else {
                    if (slot == Slot.CAPE && !textures.bind(frame, item)) continue;
                    Models.draw(slot, item, frame);
                }
                // Reached only when the slot's drawing did not bail out, so hideCape reports true
                // only for a player whose cape was actually replaced.
                if (slot == Slot.CAPE) replacedCape = player;
            } finally {
                GL11.glPopMatrix();
                GL11.glPopAttrib();
            }
        }
    }

    private Frame newWearerFrame() {
        Frame created = new Frame();
        // The callback binds through the texture cache on behalf of this particular frame.
        created.texture = id -> textures.bind(created, id);
        return created;
    }

    private Frame localFrame() {
        if (localFrame == null) localFrame = newWearerFrame();
        return localFrame;
    }

    public boolean hideCape(Object player) { return player != null && replacedCape == player; }

    /** Draws the first-person shield while the local player is blocking. */
    public void hand(float partial) {
        retireLocalTextures();
        Object local = inputs.local();
        LocalCosmeticStore.Asset shield = localCosmetics == null ? null : localCosmetics.get(Slot.SHIELD);
        CosmeticsModule hand = provider.equipment(local, local);
        // Returns when there is no equipment, when the shield is neither a local asset nor a
        // catalogue item other than none, or when the local player is not visible.
        if (hand == null || shield == null && "none".equals(hand.item(Slot.SHIELD)) || !inputs.visible(local)) return;
        if (lastLocal != local) clearWearers();
        lastLocal = local;
        Frame frame = localFrame();
        inputs.sample(local, partial, frame);
        // Checked after sample so it uses the state sampled for this partial tick.
        if (!frame.blocking) return;
        hand.configure(frame);
        GL11.glPushAttrib(GL11.GL_ALL_ATTRIB_BITS);
        try {
            GL13.glActiveTexture(GL13.GL_TEXTURE0);
            GL11.glEnable(GL11.GL_NORMALIZE);
            GL11.glColor4f(1, 1, 1, 1);
            // A local shield asset replaces the catalogue model but is still drawn inside the same
            // first-person transform.
            if (shield == null) FirstPersonShield.draw(hand.item(Slot.SHIELD), frame);
            else FirstPersonShield.draw(frame, () -> drawLocal(Slot.SHIELD, shield, frame));
        } finally { GL11.glPopAttrib(); }
    }

    /** Clears wearer state when leaving the world or when the local player changes. */
    void checkLocalPlayer(boolean hasLocal) {
        // Nothing needs clearing until some local player has been drawn.
        if (lastLocal != null && (!hasLocal || inputs.local() != lastLocal)) clearWearers();
    }

    /** Drops wearer state without disposing loaded textures. */
    void clearWearers() {
        replacedCape = null;
        remoteFrames.clear();
        lastLocal = null;
        localFrame = null;
    }

    public void release() {
        clearWearers();
        // Unlike clearWearers, this deletes the local-asset textures and forgets which asset each
        // came from, so later draws upload again.
        for (Integer cached : localTextures.values()) GL11.glDeleteTextures(cached);
        localTextures.clear();
        localAssets.clear();
        textures.release();
        // The wardrobe gets a null-returning source so it stops using the cleared previews;
        // HostedBandanas then starts a fresh model cache.
        previewSkins.clear();
        wardrobe.previewSkins(() -> null);
        HostedBandanas.reload();
    }

    private static final Slot[] SLOTS = Slot.values();
    private LocalCosmeticStore localCosmetics;
    private final EnumMap<Slot, LocalCosmeticStore.Asset> localAssets = new EnumMap<Slot, LocalCosmeticStore.Asset>(Slot.class);
    private final EnumMap<Slot, Integer> localTextures = new EnumMap<Slot, Integer>(Slot.class);

    /** Local assets override their slot before catalogue selections are considered. */
    public void localCosmetics(LocalCosmeticStore store) {
        // Old textures aren't freed here; retireLocalTextures deletes them at the next layers or
        // hand call.
        this.localCosmetics = store;
    }

    private void retireLocalTextures() {
        for (Slot slot : SLOTS) {
            LocalCosmeticStore.Asset current = localCosmetics == null ? null : localCosmetics.get(slot);
            // An identity comparison: a slot keeps its texture only while the store returns the
            // same Asset object, and a null store retires every slot.
            if (localAssets.get(slot) == current) continue;
            Integer old = localTextures.remove(slot);
            if (old != null) GL11.glDeleteTextures(old);
            localAssets.remove(slot);
        }
    }

    private int localTexture(Slot slot, LocalCosmeticStore.Asset asset) {
        Integer existing = localTextures.get(slot);
        // The upload is reused only for the same Asset instance in the same slot.
        if (existing != null && localAssets.get(slot) == asset) return existing;
        int id = GL11.glGenTextures();
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, id);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
        int[] argb = asset.image.pixels();
        ByteBuffer pixels = BufferUtils.createByteBuffer(argb.length * 4);
        // Repacks each ARGB int into R, G, B, A bytes, so 0x80FF2010 becomes FF 20 10 80.
        for (int p : argb)
            pixels.put((byte) (p >> 16)).put((byte) (p >> 8))
                    .put((byte) p).put((byte) (p >>> 24));
        pixels.flip();
        // The current binding is read before anything changes so the finally can rebind it after
        // the upload.
        int buffer = GL11.glGetInteger(GL21.GL_PIXEL_UNPACK_BUFFER_BINDING);
        GL11.glPushClientAttrib(GL11.GL_CLIENT_PIXEL_STORE_BIT);
        try {
            // A bound pixel unpack buffer would be used as the upload source,
            // so it is unbound for the upload and restored afterwards.
            if (buffer != 0) GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, 0);
            // These pixel store settings change only inside the pushed client attribute state,
            // which the finally pops.
            GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, 1);
            GL11.glPixelStorei(GL11.GL_UNPACK_ROW_LENGTH, 0); GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_ROWS, 0);
            GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_PIXELS, 0);
            GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, asset.image.width,
                    asset.image.height, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, pixels);
        } finally {
            GL11.glPopClientAttrib();
            if (buffer != 0) GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, buffer);
        }
        localAssets.put(slot, asset);
        localTextures.put(slot, id);
        return id;
    }

    private void drawLocal(Slot slot, LocalCosmeticStore.Asset asset, Frame frame) {
        int texture = localTexture(slot, asset);
        GL11.glEnable(GL11.GL_TEXTURE_2D);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
        GL11.glColor4f(1, 1, 1, 1);
        if (slot == Slot.CAPE) {
            // The cape goes through Models with a texture callback that ignores the id and binds
            // this upload, plus a frame count taken from the asset's pixels. Both frame fields are
            // restored in finally because the frame is shared with catalogue drawing.
            Frame.Texture old = frame.texture; int oldFrames = frame.frames;
            try {
                frame.texture = id -> { GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture); return true; };
                frame.frames = CustomCape.frames(asset.pixels()); Models.draw(slot, "custom", frame);
            } finally { frame.texture = old; frame.frames = oldFrames; }
            return;
        }
        if (slot == Slot.PET) {
            // Pet placement and size come from the frame and apply before the mesh is emitted.
            GL11.glTranslatef(frame.petX, frame.petY, frame.petZ);
            GL11.glScalef(frame.petSize, frame.petSize, frame.petSize);
        }
        GL11.glBegin(GL11.GL_QUADS);
        try {
            // Each vertex sets its own colour from the low 24 bits, so 0x336699 becomes 0x33,
            // 0x66, 0x99. glEnd in finally closes the quad batch even if the mesh throws.
            asset.mesh.emit((x, y, z, nx, ny, nz, u, v, rgb, textured) -> {
                GL11.glColor3ub((byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb);
                GL11.glNormal3f(nx, ny, nz); GL11.glTexCoord2f(u, v); GL11.glVertex3f(x, y, z);
            });
        } finally { GL11.glEnd(); }
    }
}
