/*
 * The cosmetics catalog as the cosmetics service publishes it (GET <base>/catalog.json):
 *   {"items": [{"id": "ember", "slot": "cape", "label": "Ember", "standardCape": true,
 *               "frames": 4, "fps": 8, "texture": "cape/ember"}, ...]}
 * Per item: id and slot are required; "native" marks items drawn by the built-in renderers;
 * "model" names an OBJ on the service for items drawn from a mesh; "texture" names the image
 * (default: the id, or "cape/<id>" for a standard cape); "frames" and "fps" animate it, and
 * "separate" keeps each frame in its own image instead of stacked in one. An entry that breaks a
 * rule is skipped, so one bad item does not hide the rest; a document that is not a catalog fails
 * as a whole.
 */
package neutron.core.cosmetics;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import neutron.core.module.config.Json;

/** An immutable, parsed catalog; items keep the service's order. */
public final class PublishedCatalog {
    public static final PublishedCatalog EMPTY = new PublishedCatalog(Collections.<String, Item>emptyMap());
    /** Most items a catalog may hold; later ones are dropped. */
    static final int MAX_ITEMS = 512;
    private static final Pattern ID = Pattern.compile("[a-z0-9_-]{1,32}");
    /** Resource paths: lower-case segments separated by '/', never "..", never absolute. */
    private static final Pattern RESOURCE = Pattern.compile("[a-z0-9_-]+(/[a-z0-9_-]+){0,3}");
    private static final Pattern MODEL = Pattern.compile("[a-z0-9_-]+(/[a-z0-9_-]+){0,3}\\.obj");

    public final Map<String, Item> items;

    private PublishedCatalog(Map<String, Item> items) {
        this.items = items;
    }

    /** One catalog entry. */
    public static final class Item {
        public final String id;
        public final Slot slot;
        public final String label;
        /** Service path of the OBJ mesh, or null. */
        public final String model;
        public final boolean nativeRenderer;
        /** A cape in the vanilla 64x32 cape layout, drawn by the cape renderers. */
        public final boolean standardCape;
        /** Each animation frame is its own image (compact cape layout for capes). */
        public final boolean separateFrames;
        /** Frames stacked in one image: the frame count, or 1 with separate frames. */
        public final int atlasFrames;
        final int frameCount;
        final double fps;
        final String texture;

        Item(String id, Slot slot, String label, String model, boolean nativeRenderer, boolean standardCape,
             boolean separateFrames, int frameCount, double fps, String texture) {
            this.id = id;
            this.slot = slot;
            this.label = label;
            this.model = model;
            this.nativeRenderer = nativeRenderer;
            this.standardCape = standardCape;
            this.separateFrames = separateFrames;
            this.frameCount = frameCount;
            this.atlasFrames = separateFrames ? 1 : frameCount;
            this.fps = fps;
            this.texture = texture;
        }

        /** The texture resource to show at the given clock: with separate frames "<texture>/<frame>". */
        public String texture(double time) {
            return separateFrames ? texture + "/" + CapePlayback.frameAt(frameCount, fps, time) : texture;
        }

        /** The standard cape's texture, stacked frames and current frame. */
        public CapePlayback.Sample cape() {
            double now = System.nanoTime() * 1.0E-9;
            return separateFrames ? CapePlayback.sample(texture(now), 1, 0, now)
                    : CapePlayback.sample(texture, frameCount, fps, now);
        }
    }

    /** Parses the service's catalog document. */
    public static PublishedCatalog parse(String json) throws IOException {
        Object root;
        try { root = Json.parse(json); }
        catch (Json.ParseException malformed) { throw new IOException("Malformed catalog: " + malformed.getMessage()); }
        if (!(root instanceof Map) || !(((Map<?, ?>) root).get("items") instanceof List)) {
            throw new IOException("Not a catalog");
        }
        Map<String, Item> items = new LinkedHashMap<>();
        for (Object entry : (List<?>) ((Map<?, ?>) root).get("items")) {
            if (items.size() >= MAX_ITEMS) break;
            if (!(entry instanceof Map)) continue;
            Item item = item((Map<?, ?>) entry);
            // The first entry with an id wins; a repeated id is ignored.
            if (item != null) items.putIfAbsent(item.id, item);
        }
        return new PublishedCatalog(Collections.unmodifiableMap(items));
    }

    /** The item an entry describes, or null when it breaks a rule. */
    private static Item item(Map<?, ?> entry) {
        String id = text(entry.get("id"));
        Slot slot = Slot.byKey(text(entry.get("slot")));
        // "none" and "custom" have fixed meanings in the wardrobe and can't name a catalog item.
        if (id == null || !ID.matcher(id).matches() || "none".equals(id) || "custom".equals(id) || slot == null) {
            return null;
        }
        boolean standardCape = Boolean.TRUE.equals(entry.get("standardCape"));
        if (standardCape && slot != Slot.CAPE) return null;
        String model = text(entry.get("model"));
        if (model != null && !MODEL.matcher(model).matches()) return null;
        String texture = text(entry.get("texture"));
        if (texture == null) texture = standardCape ? "cape/" + id : id;
        if (!RESOURCE.matcher(texture).matches()) return null;
        int frames = entry.get("frames") == null ? 1 : whole(entry.get("frames"));
        if (frames < 1 || frames > 64) return null;
        double fps = entry.get("fps") instanceof Number ? ((Number) entry.get("fps")).doubleValue() : 8.0;
        if (!(fps >= 0 && fps <= 60)) return null;
        String label = text(entry.get("label"));
        if (label != null && label.length() > 48) label = label.substring(0, 48);
        return new Item(id, slot, label, model, Boolean.TRUE.equals(entry.get("native")), standardCape,
                Boolean.TRUE.equals(entry.get("separate")), frames, fps, texture);
    }

    private static String text(Object value) {
        return value instanceof String && !((String) value).isEmpty() ? (String) value : null;
    }

    /** A whole number, or -1 for anything else (1.5, "2", null). */
    private static int whole(Object value) {
        if (!(value instanceof Number)) return -1;
        double number = ((Number) value).doubleValue();
        return number == Math.rint(number) && Math.abs(number) < 1 << 20 ? (int) number : -1;
    }
}
