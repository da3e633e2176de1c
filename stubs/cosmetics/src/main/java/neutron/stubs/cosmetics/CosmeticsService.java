/*
 * Stands in for the cosmetics service that the wardrobe (CosmeticAssets) reads:
 *   GET /catalog.json                 the catalog of the items held in memory
 *   GET /cosmetics/<texture>.png      an item's texture: a plain 16x16 square in the item's colour
 *                                     per animation frame, frames stacked (or /<texture>/<n>.png
 *                                     per frame for items with separate frames)
 *   GET /cape/<id>.png                a standard cape's image: 64x32 per frame in the vanilla cape
 *                                     layout, front and back in the item's colour, frames stacked
 *   GET /<model>.obj                  an uploaded item's model: a box of the item's size on the head, in
 *                                     neck-relative, y-down model pixels
 * Anything else answers 404. Items can be added and removed while it runs, and it counts requests
 * per path. Listens on loopback only; the wardrobe's "Catalog URL" setting (or the system property
 * neutron.cosmetics.url) points at http://127.0.0.1:<port>. Run: CosmeticsService [port]; the port
 * defaults to the system property neutron.standin.cosmetics.port, else 8083, and a small sample
 * catalog is loaded.
 */
package neutron.stubs.cosmetics;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class CosmeticsService implements AutoCloseable {
    /** One catalog item. model is the OBJ path ("models/crown.obj") or null; size its box edge. */
    public static final class Item {
        final String id, slot, label, model, texture;
        final boolean nativeRenderer, standardCape, separate;
        final int frames, rgb;
        final float size;

        public Item(String id, String slot, String label, boolean nativeRenderer, boolean standardCape,
                    boolean separate, int frames, String model, int rgb, float size) {
            this.id = id;
            this.slot = slot;
            this.label = label;
            this.nativeRenderer = nativeRenderer;
            this.standardCape = standardCape;
            this.separate = separate;
            this.frames = frames;
            this.model = model;
            this.rgb = rgb & 0xFFFFFF;
            this.size = size;
            this.texture = standardCape ? "cape/" + id : id;
        }
    }

    private final HttpServer server;
    /** Items in insertion order of their ids. */
    private final Map<String, Item> items = java.util.Collections.synchronizedMap(new java.util.LinkedHashMap<>());
    private final Map<String, Integer> requests = new ConcurrentHashMap<>();

    public CosmeticsService(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::answer);
        server.start();
    }

    /** The base URL to configure the client with. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void put(Item item) {
        items.put(item.id, item);
    }

    public void remove(String id) {
        items.remove(id);
    }

    public int requests(String path) {
        return requests.getOrDefault(path, 0);
    }

    /** A small catalog of every kind: capes, built-in pets and items, and one uploaded model. */
    public void loadSample() {
        put(new Item("ember", "cape", "Ember", false, true, false, 4, null, 0xD9542B, 0));
        put(new Item("midnight", "cape", "Midnight", true, false, false, 1, null, 0x1B2A6B, 0));
        put(new Item("aurora", "cape", "Aurora", true, false, true, 3, null, 0x3BD98A, 0));
        put(new Item("kite", "shield", "Kite Shield", true, false, false, 1, null, 0x8C8C8C, 0));
        put(new Item("wisp", "pet", "Wisp", true, false, false, 2, null, 0x8FE3FF, 0));
        put(new Item("pipit", "pet", "Pipit", true, false, false, 1, null, 0xC9A26B, 0));
        put(new Item("vulpin", "pet", "Vulpin", true, false, false, 1, null, 0xE07A2E, 0));
        put(new Item("jelly", "pet", "Jelly", true, false, false, 1, null, 0xE48CE0, 0));
        put(new Item("tophat", "head", "Top Hat", true, false, false, 1, null, 0x202020, 0));
        put(new Item("bandana", "head", "Bandana", true, false, false, 1, null, 0xC02828, 0));
        put(new Item("crown", "head", "Crown", false, false, false, 1, "models/crown.obj", 0xE8C547, 8));
        put(new Item("glasses", "face", "Glasses", true, false, false, 1, null, 0x303030, 0));
        put(new Item("feather", "wings", "Feather Wings", true, false, false, 1, null, 0xF2F2F2, 0));
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        try (HttpExchange closing = exchange) {
            String path = exchange.getRequestURI().getPath();
            requests.merge(path, 1, Integer::sum);
            if (!"GET".equals(exchange.getRequestMethod())) {
                send(exchange, 405, "text/plain", "method not allowed".getBytes(StandardCharsets.UTF_8));
                return;
            }
            byte[] body = null;
            String type = "image/png";
            if (path.equals("/catalog.json")) {
                body = catalog().getBytes(StandardCharsets.UTF_8);
                type = "application/json";
            } else if (path.startsWith("/cape/") && path.endsWith(".png")) {
                Item item = items.get(path.substring(6, path.length() - 4));
                if (item != null && item.standardCape) body = png(cape(item));
            } else if (path.startsWith("/cosmetics/") && path.endsWith(".png")) {
                body = texture(path.substring(11, path.length() - 4));
            } else if (path.endsWith(".obj")) {
                for (Item item : snapshot()) {
                    if (item.model != null && path.equals("/" + item.model)) {
                        body = box(item.size).getBytes(StandardCharsets.UTF_8);
                        type = "text/plain";
                    }
                }
            }
            if (body == null) send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            else send(exchange, 200, type, body);
        }
    }

    private List<Item> snapshot() {
        synchronized (items) {
            return new ArrayList<>(items.values());
        }
    }

    String catalog() {
        StringBuilder json = new StringBuilder("{\"items\":[");
        boolean first = true;
        for (Item item : snapshot()) {
            if (!first) json.append(',');
            first = false;
            json.append("{\"id\":\"").append(item.id).append("\",\"slot\":\"").append(item.slot)
                    .append("\",\"label\":\"").append(item.label.replace("\\", "\\\\").replace("\"", "\\\""))
                    .append("\",\"native\":").append(item.nativeRenderer)
                    .append(",\"standardCape\":").append(item.standardCape)
                    .append(",\"separate\":").append(item.separate)
                    .append(",\"frames\":").append(item.frames)
                    .append(",\"fps\":8,\"texture\":\"").append(item.texture).append('"');
            if (item.model != null) json.append(",\"model\":\"").append(item.model).append('"');
            json.append('}');
        }
        return json.append("]}").toString();
    }

    /** The texture for "<texture>" (stacked frames) or "<texture>/<n>" (one separate frame). */
    private byte[] texture(String name) throws IOException {
        for (Item item : snapshot()) {
            if (item.standardCape) continue;
            if (!item.separate && name.equals(item.texture)) return png(squares(item, item.frames, 0));
            if (item.separate && name.startsWith(item.texture + "/")) {
                try {
                    int frame = Integer.parseInt(name.substring(item.texture.length() + 1));
                    if (frame >= 0 && frame < item.frames) return png(squares(item, 1, frame));
                } catch (NumberFormatException notAFrame) {
                    return null;
                }
            }
        }
        return null;
    }

    /** count 16x16 squares stacked, each a shade of the item's colour so frames differ. */
    private static BufferedImage squares(Item item, int count, int firstFrame) {
        BufferedImage image = new BufferedImage(16, 16 * count, BufferedImage.TYPE_INT_ARGB);
        for (int f = 0; f < count; f++) {
            int argb = 0xFF000000 | shade(item.rgb, firstFrame + f);
            for (int y = 0; y < 16; y++) for (int x = 0; x < 16; x++) image.setRGB(x, f * 16 + y, argb);
        }
        return image;
    }

    /** The vanilla cape layout per frame: front (1,1) and back (12,1) 10x16, edges and sides 1 wide. */
    private static BufferedImage cape(Item item) {
        BufferedImage image = new BufferedImage(64, 32 * item.frames, BufferedImage.TYPE_INT_ARGB);
        for (int f = 0; f < item.frames; f++) {
            int front = 0xFF000000 | shade(item.rgb, f), back = 0xFF000000 | shade(item.rgb, f + 3);
            for (int y = 0; y < 17; y++) {
                for (int x = 0; x < 22; x++) {
                    image.setRGB(x, f * 32 + y, x < 11 ? front : back);
                }
            }
        }
        return image;
    }

    private static int shade(int rgb, int step) {
        float k = 1f - 0.12f * (step % 5);
        int r = (int) ((rgb >> 16 & 255) * k), g = (int) ((rgb >> 8 & 255) * k), b = (int) ((rgb & 255) * k);
        return r << 16 | g << 8 | b;
    }

    /**
     * A box OBJ of the given edge length, with normals and UVs, in the client's mesh space: model
     * pixels relative to the neck, y down. It stands on the top of the head (y = -8) and grows up.
     */
    static String box(float size) {
        float h = size / 2, b = -8, t = -8 - size;
        float[][] v = {{-h, b, -h}, {h, b, -h}, {h, t, -h}, {-h, t, -h},
            {-h, b, h}, {h, b, h}, {h, t, h}, {-h, t, h}};
        StringBuilder obj = new StringBuilder("# cosmetics stand-in box\n");
        for (float[] p : v) obj.append(String.format(Locale.ROOT, "v %.3f %.3f %.3f%n", p[0], p[1], p[2]));
        obj.append("vt 0 0\nvt 1 0\nvt 1 1\nvt 0 1\n");
        obj.append("vn 0 0 -1\nvn 0 0 1\nvn 0 1 0\nvn 0 -1 0\nvn -1 0 0\nvn 1 0 0\n");
        int[][] faces = {{2, 3, 4, 1}, {8, 7, 6, 5}, {5, 6, 2, 1}, {3, 7, 8, 4}, {4, 8, 5, 1}, {6, 7, 3, 2}};
        for (int f = 0; f < faces.length; f++) {
            obj.append('f');
            for (int i = 0; i < 4; i++) obj.append(' ').append(faces[f][i]).append('/').append(i + 1).append('/').append(f + 1);
            obj.append('\n');
        }
        return obj.toString();
    }

    private static byte[] png(BufferedImage image) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0])
                : Integer.getInteger("neutron.standin.cosmetics.port", 8083);
        CosmeticsService service = new CosmeticsService(port);
        service.loadSample();
        System.out.println("Cosmetics stand-in at " + service.baseUrl());
    }
}
