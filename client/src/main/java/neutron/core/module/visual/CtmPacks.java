/*
 * The connected-texture rules of the selected resource packs, in the mcpatcher/optifine "ctm"
 * properties format, and the tile each rule picks for a face. atlas reads every selected pack
 * (folder or zip) when the block atlas is stitched, highest pack first, and registers each rule's
 * tile images as extra atlas sprites; matches and tile then answer for faces from any thread,
 * since the rules no longer change after loading.
 *
 * Rule keys read: matchTiles, matchBlocks (names; numeric ids are not matched), method (ctm,
 * horizontal, vertical, top, random, repeat, fixed), tiles (numbers, ranges such as 0-46, or
 * paths), faces, minHeight, maxHeight, weight, width and height (repeat). A file with neither
 * match key matches the sprite named like the file, or the block after "block_". Neighbours
 * connect when they are the same block.
 */
package neutron.core.module.visual;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import neutron.core.mapping.Mappings;

/** Connected-texture rules loaded from the selected resource packs. */
final class CtmPacks {
    /** Neighbour bits of a face mask, as CtmRenderAccess.mask sets them. */
    static final int LEFT = 1;
    static final int RIGHT = 2;
    static final int UP = 4;
    static final int DOWN = 8;

    private static final String[] ROOTS = { "assets/minecraft/mcpatcher/ctm/", "assets/minecraft/optifine/ctm/" };

    private final Object minecraft;
    private final Mappings mappings;
    /**
     * In match order: higher packs first, then higher weight; the first matching rule wins.
     * Replaced as a whole, never changed, so faces being built on other threads keep a consistent
     * list while the atlas reloads.
     */
    private volatile List<Rule> rules = Collections.emptyList();

    CtmPacks(Object minecraft, Mappings mappings) {
        this.minecraft = minecraft;
        this.mappings = mappings;
    }

    /**
     * Loads the rules of the game's selected packs and registers their tiles with the atlas, which
     * is about to be stitched; manager is the game's resource manager of that stitch.
     */
    void atlas(Object atlas, Object manager) throws ReflectiveOperationException {
        ClassLoader loader = minecraft.getClass().getClassLoader();
        Object repository = minecraft.getClass().getMethod(Mappings.Member.GET_PACK_REPOSITORY.in(mappings))
                .invoke(minecraft);
        List<?> entries = (List<?>) repository.getClass().getMethod(Mappings.Member.GET_SELECTED_PACKS.in(mappings))
                .invoke(repository);
        java.lang.reflect.Field file = Mappings.GameClass.PACK_REPOSITORY_ENTRY.resolve(mappings, loader)
                .getDeclaredField(Mappings.Member.PACK_FILE.in(mappings));
        file.setAccessible(true);
        // The last selected entry overrides the others in game, so it is read first.
        for (int i = entries.size() - 1; i >= 0; i--) {
            Object pack = file.get(entries.get(i));
            if (pack instanceof File) read((File) pack);
        }
        Class<?> location = Mappings.GameClass.RESOURCE_LOCATION.resolve(mappings, loader);
        Method register = Mappings.GameClass.TEXTURE_MAP.resolve(mappings, loader).getMethod(
                mappings == Mappings.NOTCH ? "a" : mappings == Mappings.SRG ? "func_174942_a" : "registerSprite",
                location);
        for (String tile : tiles()) register.invoke(atlas, location.getConstructor(String.class).newInstance(tile));
    }

    /**
     * Adds the rules of one pack folder or zip, after those already loaded; a pack that cannot be
     * read adds nothing, and a broken rule file is skipped.
     */
    void read(File pack) {
        TreeMap<String, Properties> files = new TreeMap<>();
        try {
            if (pack.isDirectory()) {
                for (String root : ROOTS) {
                    Path base = pack.toPath().resolve(root);
                    if (!Files.isDirectory(base)) continue;
                    try (Stream<Path> walk = Files.walk(base)) {
                        for (Path path : (Iterable<Path>) walk::iterator) {
                            if (!path.toString().endsWith(".properties")) continue;
                            String name = pack.toPath().relativize(path).toString().replace(File.separatorChar, '/');
                            try (InputStream input = Files.newInputStream(path)) {
                                files.put(name, load(input));
                            } catch (IOException | IllegalArgumentException broken) {
                                // Skipped; the other rules of the pack still load.
                            }
                        }
                    }
                }
            } else if (pack.isFile()) {
                try (ZipFile zip = new ZipFile(pack)) {
                    Enumeration<? extends ZipEntry> all = zip.entries();
                    while (all.hasMoreElements()) {
                        ZipEntry entry = all.nextElement();
                        String name = entry.getName();
                        if (!name.endsWith(".properties") || !(name.startsWith(ROOTS[0]) || name.startsWith(ROOTS[1])))
                            continue;
                        try (InputStream input = zip.getInputStream(entry)) {
                            files.put(name, load(input));
                        } catch (IOException | IllegalArgumentException broken) {
                            // Skipped like an unreadable folder file.
                        }
                    }
                }
            }
        } catch (IOException | RuntimeException unreadable) {
            return;
        }
        List<Rule> added = new ArrayList<>();
        files.forEach((path, properties) -> {
            Rule rule = Rule.parse(path.substring("assets/minecraft/".length()), properties);
            if (rule != null) added.add(rule);
        });
        // Within one pack, heavier rules come first; the sort is stable, so equal weights keep
        // the path order.
        added.sort((a, b) -> Integer.compare(b.weight, a.weight));
        List<Rule> next = new ArrayList<>(rules);
        next.addAll(added);
        rules = Collections.unmodifiableList(next);
    }

    private static Properties load(InputStream input) throws IOException {
        Properties properties = new Properties();
        properties.load(input);
        return properties;
    }

    boolean hasRules() {
        return !rules.isEmpty();
    }

    void clear() {
        rules = Collections.emptyList();
    }

    /** Every tile sprite the rules name, to be stitched into the atlas. */
    Set<String> tiles() {
        Set<String> tiles = new LinkedHashSet<>();
        for (Rule rule : rules) Collections.addAll(tiles, rule.tiles);
        return tiles;
    }

    /** Whether some rule may replace this sprite on this side of this block, height aside. */
    boolean matches(String block, String sprite, int side) {
        for (Rule rule : rules) {
            if (rule.accepts(block, sprite, side)) return true;
        }
        return false;
    }

    /**
     * The tile sprite the first rule accepting this face picks for the neighbour mask and
     * position, or null to keep the face as it is.
     */
    String tile(String block, String sprite, int side, int mask, int x, int y, int z) {
        for (Rule rule : rules) {
            if (rule.accepts(block, sprite, side) && y >= rule.minY && y <= rule.maxY) {
                int index = rule.index(side, mask, x, y, z);
                return index < 0 || index >= rule.tiles.length ? null : rule.tiles[index];
            }
        }
        return null;
    }

    /** Whether the mask has every one of the given bits. */
    private static boolean has(int mask, int bits) {
        return (mask & bits) == bits;
    }

    /** One rule file. */
    private static final class Rule {
        final Set<String> sprites = new LinkedHashSet<>();
        final Set<String> blocks = new LinkedHashSet<>();
        String method;
        String[] tiles;
        int faces;
        int minY;
        int maxY;
        int weight;
        int width;
        int height;

        /** Null when the rule matches nothing or has too few tiles for its method. */
        static Rule parse(String path, Properties values) {
            Rule rule = new Rule();
            String directory = path.substring(0, path.lastIndexOf('/'));
            String file = path.substring(path.lastIndexOf('/') + 1, path.length() - ".properties".length());
            for (String name : words(values.getProperty("matchTiles"))) rule.sprites.add(spriteName(name));
            for (String name : words(values.getProperty("matchBlocks"))) {
                // Numeric ids and block states (glass:color=red) are not matched.
                if (!name.matches("[0-9].*") && name.indexOf('=') < 0) rule.blocks.add(blockName(name));
            }
            if (values.getProperty("matchTiles") == null && values.getProperty("matchBlocks") == null) {
                if (file.startsWith("block_")) rule.blocks.add(blockName(file.substring(6)));
                else rule.sprites.add(spriteName(file));
            }
            if (rule.sprites.isEmpty() && rule.blocks.isEmpty()) return null;
            rule.method = values.getProperty("method", "ctm").trim();
            if (rule.method.equals("glass")) rule.method = "ctm";
            List<String> tiles = new ArrayList<>();
            for (String tile : words(values.getProperty("tiles"))) {
                int dash = tile.indexOf('-');
                if (tile.matches("[0-9]+-[0-9]+")) {
                    int from = Integer.parseInt(tile.substring(0, dash));
                    int to = Integer.parseInt(tile.substring(dash + 1));
                    for (int i = from; i <= to; i++) tiles.add(tileName(directory, Integer.toString(i)));
                } else {
                    tiles.add(tileName(directory, tile));
                }
            }
            rule.tiles = tiles.toArray(new String[0]);
            rule.faces = faces(values.getProperty("faces", "all"));
            rule.minY = number(values.getProperty("minHeight"), Integer.MIN_VALUE);
            rule.maxY = number(values.getProperty("maxHeight"), Integer.MAX_VALUE);
            rule.weight = number(values.getProperty("weight"), 0);
            rule.width = number(values.getProperty("width"), 0);
            rule.height = number(values.getProperty("height"), 0);
            return rule.tiles.length >= rule.needed() ? rule : null;
        }

        private int needed() {
            switch (method) {
                case "ctm": return 47;
                case "horizontal":
                case "vertical": return 4;
                case "top":
                case "fixed":
                case "random": return 1;
                case "repeat": return width > 0 && height > 0 ? width * height : Integer.MAX_VALUE;
                default: return Integer.MAX_VALUE;
            }
        }

        boolean accepts(String block, String sprite, int side) {
            if ((faces & (1 << side)) == 0) return false;
            if (!blocks.isEmpty() && !blocks.contains(block)) return false;
            return sprites.isEmpty() || sprites.contains(sprite);
        }

        /**
         * Tile position for a face. ctm uses the standard 47-tile layout by the four edge
         * neighbours (rows: alone, joined below, joined above and below, joined above; columns:
         * alone, joined right, both, joined left), so a fully surrounded face gets tile 26; the
         * inner-corner tiles are not used. horizontal and vertical read 0 for the first end (left,
         * top), 1 for the middle, 2 for the other end and 3 alone. top replaces side faces with a
         * same block above. random hashes the position and side; repeat tiles width by height
         * tiles along the face; fixed always uses its one tile. -1 keeps the face.
         */
        int index(int side, int mask, int x, int y, int z) {
            boolean left = has(mask, LEFT);
            boolean right = has(mask, RIGHT);
            boolean up = has(mask, UP);
            boolean down = has(mask, DOWN);
            switch (method) {
                case "ctm": {
                    int row = up ? (down ? 2 : 3) : (down ? 1 : 0);
                    int column = left ? (right ? 2 : 3) : (right ? 1 : 0);
                    return row * 12 + column;
                }
                case "horizontal":
                    return right ? (left ? 1 : 0) : (left ? 2 : 3);
                case "vertical":
                    return down ? (up ? 1 : 0) : (up ? 2 : 3);
                case "top":
                    return side >= 2 && up ? 0 : -1;
                case "random": {
                    int hash = ((x * 73856093) ^ (y * 19349663) ^ (z * 83492791) ^ (side * 2654435)) & 0x7fffffff;
                    return hash % tiles.length;
                }
                case "repeat": {
                    int[] axes = CtmRenderAccess.axes(side);
                    int u = axes[0] * x + axes[1] * y + axes[2] * z;
                    int v = -(axes[3] * x + axes[4] * y + axes[5] * z);
                    return Math.floorMod(v, height) * width + Math.floorMod(u, width);
                }
                case "fixed":
                    return 0;
                default:
                    return -1;
            }
        }

        private static List<String> words(String value) {
            List<String> words = new ArrayList<>();
            if (value == null) return words;
            for (String word : value.trim().split("[\\s,]+")) {
                if (!word.isEmpty()) words.add(word);
            }
            return words;
        }

        /** glass and blocks/glass become minecraft:blocks/glass; a named domain stays. */
        private static String spriteName(String name) {
            if (name.indexOf(':') >= 0) return name;
            return "minecraft:" + (name.indexOf('/') >= 0 ? name : "blocks/" + name);
        }

        private static String blockName(String name) {
            return name.indexOf(':') >= 0 ? name : "minecraft:" + name;
        }

        /**
         * A tile "textures/blocks/x" names the atlas sprite minecraft:blocks/x; any other tile is
         * an image beside the rule file, reached from the atlas's textures folder through "..".
         * The game resolves that step in folder packs only.
         */
        private static String tileName(String directory, String tile) {
            String image = tile.endsWith(".png") ? tile.substring(0, tile.length() - 4) : tile;
            if (image.startsWith("textures/")) return "minecraft:" + image.substring("textures/".length());
            if (image.indexOf('/') >= 0) return "minecraft:../" + image;
            return "minecraft:../" + directory + "/" + image;
        }

        /** Bits by side number: 0 down, 1 up, 2 north, 3 south, 4 west, 5 east. */
        private static int faces(String value) {
            int faces = 0;
            for (String face : words(value)) {
                switch (face) {
                    case "all": faces |= 0b111111; break;
                    case "sides": faces |= 0b111100; break;
                    case "top": faces |= 0b10; break;
                    case "bottom": faces |= 0b1; break;
                    case "north": faces |= 1 << 2; break;
                    case "south": faces |= 1 << 3; break;
                    case "west": faces |= 1 << 4; break;
                    case "east": faces |= 1 << 5; break;
                    default: break;
                }
            }
            return faces;
        }

        private static int number(String value, int fallback) {
            try {
                return value == null ? fallback : Integer.parseInt(value.trim());
            } catch (NumberFormatException malformed) {
                return fallback;
            }
        }
    }
}
