/*
 * Loads CTM rule files from resource packs, registers the tile images they name as extra atlas
 * sprites, and picks replacement tiles for terrain faces. enable hands read to the atlas hook,
 * which calls it with the pack resources and stitches the sprite map it returns; read builds a new
 * Index and publishes it. The terrain hook calls the selector for each face, which consults
 * whichever Index is current. A token per enable lets a late read from an earlier enable be
 * dropped, and tick binds the selector again when the atlas generation changes.
 */
package neutron.core.portable.features.render;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;

import neutron.spi.port.CtmAtlasAccess;
import neutron.spi.port.TerrainQuadAccess;

/** Connected textures driven by CTM rules from resource packs, through the portable atlas and terrain hooks. */
final class PortableConnectedTextures extends RenderFeature {
    private static final String OWNER = "Connected Textures";
    private final TerrainQuadAccess terrain;
    private final CtmAtlasAccess atlas;
    /**
     * Volatile because the selector reads it from the terrain side. After publication it is
     * replaced as a whole, never changed.
     */
    private volatile Index index = new Index();
    /**
     * Identity token of the current enable; null while disabled.
     */
    private volatile Object loadToken;
    private Object generation;

    PortableConnectedTextures(TerrainQuadAccess terrain, CtmAtlasAccess atlas) {
        super(OWNER, new Class[]{CtmAtlasAccess.class, TerrainQuadAccess.class});
        this.terrain = terrain;
        this.atlas = atlas;
    }

    @Override public void enable() {
        Object token = new Object();
        loadToken = token;
        // The lambda captures this enable's token, so read can tell whether it still belongs to
        // the active enable.
        atlas.bind(resources -> read(resources, token));
        terrain.bind(OWNER, face -> index.select(face));
    }

    @Override public void tick() {
        Object next = terrain.atlasGeneration();
        // Compared by identity; the selector is bound again whenever the terrain hook reports a
        // different generation object.
        if (next != generation) {
            generation = next;
            terrain.bind(OWNER, face -> index.select(face));
        }
    }

    @Override public void disable() {
        synchronized (this) {
            loadToken = null;
            // A fresh empty Index makes every later selection return null.
            index = new Index();
        }
        generation = null;
        terrain.bind(OWNER, null);
        atlas.bind(null);
    }

    private Map<String, String> read(CtmAtlasAccess.Resources resources, Object token) {
        Map<String, String> sprites = new LinkedHashMap<>();
        Map<String, Integer> sizes = new HashMap<>();
        Index next = new Index();
        // The TreeSet merges both directories, drops duplicates and fixes a sorted load order.
        TreeSet<String> paths = new TreeSet<>(resources.list("mcpatcher/ctm"));
        paths.addAll(resources.list("optifine/ctm"));
        // With more than 1024 files nothing is loaded, and the current index is replaced by an empty one.
        if (paths.size() > 1024) {
            synchronized (this) {
                if (loadToken == token) index = next;
            }
            return Collections.emptyMap();
        }
        List<Entry> rules = new ArrayList<>();
        for (String path : paths) {
            if (!path.startsWith("minecraft:") || !path.endsWith(".properties")) continue;
            try (InputStream input = resources.open(path)) {
                if (input == null) continue;
                CtmPackRule rule = new CtmPackRule(CtmPackRule.path(path), properties(input),
                        PortableConnectedTextures::legacyBlock);
                rules.add(new Entry(rule, resources.priority(path)));
            } catch (IOException | IllegalArgumentException ignored) {
                // An unreadable or invalid rule file is skipped; the other rules still load.
            }
        }
        // Sorted by highest pack priority first, then by highest rule weight. The index keeps this
        // order and matching returns the first hit, so earlier rules win; they also claim the
        // sprite and pixel budget first.
        rules.sort(Comparator.comparingInt((Entry item) -> item.priority).reversed()
                .thenComparing(Comparator.comparingInt((Entry item) -> item.rule.weight).reversed()));
        int totalPixels = 0;
        for (Entry entry : rules) {
            Map<String, String> pending = new LinkedHashMap<>();
            int area = 0;
            for (int i = 0; i < entry.rule.resources.length; i++) {
                String file = entry.rule.resources[i];
                // Tile images become sprites in the neutron_ctm namespace, named by domain and by
                // path without .png. Every tile slot is filled even when the sprite is already
                // claimed, because rules can share images.
                String sprite = "neutron_ctm:" + CtmPackRule.domain(file)
                        + "/" + CtmPackRule.withoutPng(CtmPackRule.path(file));
                entry.tiles[i] = new TerrainQuadAccess.Replacement(sprite, 0);
                if (sprites.containsKey(sprite) || pending.containsKey(sprite)) continue;
                // Sizes are cached per file, so an image shared by several rules is read once.
                int pixels = sizes.computeIfAbsent(file, name -> pixels(resources, name));
                // One unusable image rejects the whole rule, so no rule is indexed with a tile
                // that was never stitched.
                if (pixels <= 0) { area = -1; break; }
                area += pixels;
                pending.put(sprite, file);
            }
            // A rule is taken only as a whole: its new images must fit in the pixels left of
            // 4,194,304 and the sprites left of 1024. For example, with 4,000,000 pixels taken, a
            // rule adding five 256 by 256 tiles (327,680 pixels) is skipped and its pending
            // sprites are discarded.
            if (area < 0 || area > (4194304 - totalPixels)
                    || pending.size() > (1024 - sprites.size())) continue;
            totalPixels += area;
            sprites.putAll(pending);
            next.add(entry);
        }
        // A disable or a newer enable during the load changed the token, so this result is dropped
        // and no sprites are requested.
        synchronized (this) {
            if (loadToken != token) return Collections.emptyMap();
            index = next;
        }
        return sprites;
    }

    private static final class Entry {
        final CtmPackRule rule;
        final int priority;
        /**
         * One Replacement per tile position, filled by read in the same order as the rule's
         * resources.
         */
        final TerrainQuadAccess.Replacement[] tiles;

        Entry(CtmPackRule rule, int priority) {
            this.rule = rule;
            this.priority = priority;
            tiles = new TerrainQuadAccess.Replacement[rule.resources.length];
        }
    }

    /**
     * Holds rules keyed by texture name, or by block name for rules that name no sprites; each
     * list keeps the order read gave it.
     */
    private static final class Index {
        private final Map<String, List<Entry>> textures = new HashMap<>();
        private final Map<String, List<Entry>> blocks = new HashMap<>();

        void add(Entry entry) {
            if (entry.rule.sprites.isEmpty()) {
                for (String block : entry.rule.blocks)
                    blocks.computeIfAbsent(block, unused -> new ArrayList<>()).add(entry);
            } else {
                for (String sprite : entry.rule.sprites) textures
                        .computeIfAbsent(modernSprite(sprite), unused -> new ArrayList<>()).add(entry);
            }
        }

        TerrainQuadAccess.Replacement select(TerrainQuadAccess.Face face) {
            int side = face.side();
            if (side < 0 || side >= 6) return null;
            List<Entry> byTexture = textures.get(face.texture());
            // Quick exit when the face's texture has no rules and no block-keyed rules exist.
            if (byTexture == null && blocks.isEmpty()) return null;
            String block = face.block(0, 0, 0);
            int height = face.y();
            Entry entry = matching(byTexture, block, side, height);
            Entry byBlock = matching(blocks.get(block), block, side, height);
            // A texture rule is preferred unless a block rule has strictly higher pack priority;
            // at equal priority the texture rule is kept.
            if (entry == null || (byBlock != null && byBlock.priority > entry.priority)) entry = byBlock;
            if (entry == null) return null;
            int mask = 0;
            // Each of the eight bits stands for one neighbour, at the offset CtmPackRule.offset
            // gives for this side. A bit is set when that neighbour has the same block name as the
            // face's own block at offset 0,0,0. Rules that need no neighbours use mask 0.
            if (entry.rule.needsNeighbors()) {
                for (int bit = 0; bit < 8; bit++) if (block.equals(face.block(
                        CtmPackRule.offset(side, bit, 0), CtmPackRule.offset(side, bit, 1),
                        CtmPackRule.offset(side, bit, 2)))) mask |= 1 << bit;
            }
            // The rule maps side, mask and position to a tile position, which indexes the prepared
            // replacements.
            return entry.tiles[entry.rule.index(side, mask, face.x(), height, face.z())];
        }

        private static Entry matching(List<Entry> entries, String block, int face, int y) {
            if (entries == null) return null;
            for (Entry entry : entries) {
                CtmPackRule rule = entry.rule;
                // faces is a bit set of sides, the height range includes both ends, and an empty
                // block list accepts any block.
                if ((rule.faces & (1 << face)) != 0 && y >= rule.minY && y <= rule.maxY
                        && (rule.blocks.isEmpty() || rule.blocks.contains(block))) return entry;
            }
            return null;
        }
    }

    private static Properties properties(InputStream input) throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        byte[] buffer = new byte[2048];
        int size;
        while ((size = input.read(buffer)) != -1) {
            // The limit is 8192 bytes in total. After four full 2048-byte reads the buffer holds
            // 8192, so any further data throws, and read then skips the rule.
            if (size > 8192 - data.size())
                throw new IOException("CTM rule exceeds 8 KiB");
            data.write(buffer, 0, size);
        }
        Properties values = new Properties();
        values.load(new ByteArrayInputStream(data.toByteArray()));
        return values;
    }

    // Reads the image size from the PNG signature and IHDR chunk without decoding the image.
    private static int pixels(CtmAtlasAccess.Resources resources, String path) {
        try (InputStream input = resources.open(path)) {
            if (input == null) return 0;
            DataInputStream stream = new DataInputStream(input);
            // Any other header, or a missing resource, gives 0, which read treats as an unusable
            // image.
            if (stream.readLong() != 0x89504E470D0A1A0AL || stream.readInt() != 13
                    || stream.readInt() != 0x49484452) return 0;
            int width = stream.readInt();
            int height = stream.readInt();
            // Width must be 1 to 1024 and height a whole multiple of width up to 4096. For
            // example, 16 by 48 gives 768, while 16 by 40 gives 0. The product is at most
            // 4,194,304, so it cannot overflow.
            return width > 0 && width <= 1024 && height >= width && height <= 4096 && height % width == 0
                    ? width * height : 0;
        } catch (IOException ignored) {
            return 0;
        }
    }

    /**
     * Numeric block ids in rule files resolve through this fixed table; ids not listed give null.
     */
    private static String legacyBlock(int id) {
        switch (id) {
            case 1: return "minecraft:stone";
            case 2: return "minecraft:grass_block";
            case 3: return "minecraft:dirt";
            case 4: return "minecraft:cobblestone";
            case 12: return "minecraft:sand";
            case 20: return "minecraft:glass";
            case 79: return "minecraft:ice";
            case 80: return "minecraft:snow_block";
            case 102: return "minecraft:glass_pane";
            case 174: return "minecraft:packed_ice";
            default: return null;
        }
    }

    /**
     * Rule sprite names in the blocks-folder form are matched in the block-folder form; for
     * example, minecraft:blocks/glass becomes minecraft:block/glass.
     */
    private static String modernSprite(String value) {
        return value.replace(":blocks/", ":block/");
    }
}
