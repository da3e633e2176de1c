/*
 * Swaps textures on block-face quads for tiles chosen by resource pack rules, leaving terrain data
 * untouched. The game calls atlas when a texture atlas is stitched. If that atlas is the block
 * atlas and its rules load, it is held as pending, and the next onTick builds a Generation from
 * its sprites, publishes it in active and asks the renderer to rebuild. Rendering then calls
 * faces, which reads active without locking and returns either the original quad list or a copy
 * with some quads replaced. Enable, disable, atlas and onTick share their state under the instance
 * lock.
 */
package neutron.core.module.visual;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import neutron.core.game.GameAccess;
import neutron.core.mapping.Mappings;
import neutron.core.module.Category;
import neutron.core.module.Module;

/**
 * Client-only texture substitution for connected block faces. A completed atlas
 * generation replaces the active lookup state as a whole.
 */
public final class ConnectedTextures extends Module {
    static final String NAME = "Connected Textures";

    private final Object minecraft;
    private final Mappings mappings;
    /**
     * Reflective handles into the game; null until onEnable succeeds and again after onDisable.
     */
    private CtmRenderAccess access;
    private boolean enabled;
    /**
     * Set on enable so that the first tick reloads terrain; cleared again by atlas and by
     * onDisable.
     */
    private boolean refreshNeeded;
    private CtmPacks packs;
    /**
     * Block atlas whose rules loaded but whose Generation is not built yet; onTick consumes it
     * once, whether the build succeeds or fails.
     */
    private Object stitching;
    /**
     * Volatile because faces reads it outside the lock; null means nothing is replaced.
     */
    private volatile Generation active;

    public ConnectedTextures(GameAccess game, Object minecraft, Mappings mappings) {
        super(game, NAME, "Connect matching block faces using resource pack tiles.", Category.RENDER);
        this.minecraft = minecraft;
        this.mappings = mappings;
    }

    @Override
    protected synchronized void onEnable() {
        // Without the game object or mappings the hooks cannot be resolved, so enabled stays false
        // and every other method returns early.
        if (minecraft == null || mappings == null) return;
        try {
            access = new CtmRenderAccess(minecraft, mappings);
            enabled = true;
            refreshNeeded = true;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            // Stay disabled when the render hooks cannot be resolved.
        }
    }

    @Override
    protected synchronized void onDisable() {
        enabled = false;
        active = null;
        stitching = null;
        refreshNeeded = false;
        // Terrain is reloaded only if rules had been loaded, because only then can built chunks
        // hold replaced quads. The reload must run before access is cleared, since refresh calls
        // through it.
        boolean reload = packs != null;
        if (packs != null) packs.clear();
        packs = null;
        if (reload) refresh();
        access = null;
    }

    private void refresh() {
        try {
            access.refresh.invoke(minecraft);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            // Already-built terrain keeps its current geometry.
        }
    }

    public synchronized void atlas(Object atlas, Object manager) {
        if (!enabled || atlas == null || manager == null) return;
        try {
            // Any other atlas the game stitches is ignored; the check compares identity with the
            // current block atlas.
            if (access.blockAtlas.invoke(minecraft) != atlas) return;
            // Old state is dropped before loading, so a failed load leaves no connected textures
            // instead of rules from an earlier atlas.
            active = null;
            stitching = null;
            refreshNeeded = false;
            if (packs != null) packs.clear();
            packs = null;
            CtmPacks next = new CtmPacks(minecraft, mappings);
            next.atlas(atlas, manager);
            // When the packs define no rules, packs stays null and nothing is scheduled, so faces
            // keeps returning the originals.
            if (next.hasRules()) {
                packs = next;
                stitching = atlas;
            }
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            // The atlas is left without connected textures when pack loading fails.
        }
    }

    public synchronized void onTick() {
        if (!enabled) return;
        if (refreshNeeded) {
            refreshNeeded = false;
            refresh();
        }
        if (stitching == null) return;
        try {
            // Sprites are read one tick after atlas ran. The renderer rebuild makes chunks that
            // are already built pick up the new generation.
            active = new Generation(access, packs, access.sprites(stitching));
            Object renderer = access.renderGlobal.get(minecraft);
            if (renderer != null) access.rebuild.invoke(renderer);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            active = null;
        } finally {
            // Cleared in every case, so a failing atlas is not retried on every tick.
            stitching = null;
        }
    }

    public List<?> faces(Object world, Object block, Object pos, Object face, List<?> original) {
        // The volatile field is read once, so the whole call works against a single Generation.
        Generation generation = active;
        if (generation == null || !(face instanceof Enum) || original == null || original.isEmpty()) return original;
        int side = ((Enum<?>) face).ordinal();
        if (side >= 6 || block == null || pos == null || world == null) return original;
        try {
            List<?> result = generation.faces(world, block, pos, (Enum<?>) face, original);
            // If a new atlas replaced or cleared the generation during the call, the result is
            // discarded and the originals are returned.
            return active == generation ? result : original;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            return original;
        }
    }

    private static final class Generation {
        final CtmRenderAccess access;
        final CtmPacks packs;
        final CtmSpriteIndex sprites;
        /**
         * Direct-mapped cache: each slot holds one entry, and a colliding insert overwrites it.
         * The length must stay a power of two for the masking in replacement.
         */
        private final AtomicReferenceArray<Replacement> copies = new AtomicReferenceArray<>(4096);

        Generation(CtmRenderAccess access, CtmPacks packs, CtmSpriteIndex sprites) {
            this.access = access;
            this.packs = packs;
            this.sprites = sprites;
        }

        List<?> faces(Object world, Object block, Object pos, Enum<?> direction, List<?> original)
                throws ReflectiveOperationException {
            int side = direction.ordinal();
            String blockName = access.blockName(block);
            if (blockName == null) return original;
            // A negative mask means the neighbours have not been read yet. Position and mask are
            // fetched at most once per call, and only when some quad matches a rule.
            int mask = -1;
            int x = 0;
            int y = 0;
            int z = 0;
            List<Object> changed = null;
            for (int i = 0; i < original.size(); i++) {
                Object quad = original.get(i);
                if (quad == null || quad.getClass() != access.quadType) continue;
                int[] data = (int[]) access.vertexData.invoke(quad);
                CtmSpriteIndex.Sprite source = sprites.source(data);
                if (source == null || !packs.matches(blockName, source.name, side)
                        || access.face.invoke(quad) != direction) continue;
                if (mask < 0) {
                    x = (Integer) access.x.invoke(pos);
                    y = (Integer) access.y.invoke(pos);
                    z = (Integer) access.z.invoke(pos);
                    mask = access.mask(world, block, side, x, y, z);
                }
                String tile = packs.tile(blockName, source.name, side, mask, x, y, z);
                CtmSpriteIndex.Sprite target = sprites.named(tile);
                if (target == null || target == source) continue;
                Object replacement = replacement(quad, direction, data, source, target);
                // The list is copied on the first change, so the caller's list is never modified
                // and calls with no change return the same list.
                if (changed == null) changed = new ArrayList<>(original);
                changed.set(i, replacement);
            }
            return changed == null ? original : changed;
        }

        private Object replacement(Object quad, Enum<?> direction, int[] data,
                CtmSpriteIndex.Sprite source, CtmSpriteIndex.Sprite target) throws ReflectiveOperationException {
            // The slot depends on both identities, with the upper 16 bits folded into the lower
            // ones before masking. For example, hash 0x12345678 becomes 0x12345678 ^ 0x1234 =
            // 0x1234444C, and masking with 4095 gives slot 1100.
            int hash = System.identityHashCode(quad) * 31 + System.identityHashCode(target);
            int slot = (hash ^ (hash >>> 16)) & (copies.length() - 1);
            Replacement cached = copies.get(slot);
            if (cached != null && cached.original == quad && cached.target == target) return cached.quad;
            // The copy keeps the tint and direction of the source quad; only its vertex data is
            // remapped to the target sprite.
            Object copy = access.newQuad.newInstance(source.remap(data, target), access.tint.invoke(quad), direction);
            copies.set(slot, new Replacement(quad, target, copy));
            return copy;
        }
    }

    private static final class Replacement {
        final Object original;
        final Object quad;
        final CtmSpriteIndex.Sprite target;
        Replacement(Object original, CtmSpriteIndex.Sprite target, Object quad) {
            this.original = original;
            this.target = target;
            this.quad = quad;
        }
    }
}
