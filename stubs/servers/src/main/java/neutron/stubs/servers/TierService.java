/*
 * Stands in for the tier list service that Tier Tagger reads: GET <base>/tier/<player uuid>
 * answers {"uuid":"...","tier":"HT3"} for a ranked player and 404 for anyone else, from an
 * in-memory table given at start (and changeable while running). It counts the requests per
 * player. Listens on loopback only; Tier Tagger's "API Base URL" setting points at
 * http://127.0.0.1:<port>. Run: TierService [port] [uuid=TIER ...]; the port defaults to the
 * system property neutron.standin.tiers.port, else 8081.
 */
package neutron.stubs.servers;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class TierService implements AutoCloseable {
    private final HttpServer server;
    private final Map<UUID, String> tiers = new ConcurrentHashMap<>();
    private final Map<UUID, Integer> requests = new ConcurrentHashMap<>();

    public TierService(int port, Map<UUID, String> tiers) throws IOException {
        this.tiers.putAll(tiers);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/tier/", this::answer);
        server.start();
    }

    /** The base URL to configure the client with. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Ranks a player, or unranks it with null. */
    public void put(UUID player, String tier) {
        if (tier == null) tiers.remove(player);
        else tiers.put(player, tier);
    }

    public int requests(UUID player) {
        return requests.getOrDefault(player, 0);
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        try (HttpExchange closing = exchange) {
            if (!"GET".equals(exchange.getRequestMethod())) {
                send(exchange, 405, "{\"error\":\"method not allowed\"}");
                return;
            }
            String path = exchange.getRequestURI().getPath();
            UUID player;
            try {
                player = UUID.fromString(path.substring(path.lastIndexOf('/') + 1));
            } catch (IllegalArgumentException malformed) {
                send(exchange, 400, "{\"error\":\"not a player id\"}");
                return;
            }
            requests.merge(player, 1, Integer::sum);
            String tier = tiers.get(player);
            if (tier == null) send(exchange, 404, "{\"error\":\"unknown player\"}");
            else send(exchange, 200, "{\"uuid\":\"" + player + "\",\"tier\":\"" + tier + "\"}");
        }
    }

    /** Sends a JSON answer with the given status (also used by StatsService). */
    static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0])
                : Integer.getInteger("neutron.standin.tiers.port", 8081);
        Map<UUID, String> table = new ConcurrentHashMap<>();
        for (int i = 1; i < args.length; i++) {
            String[] pair = args[i].split("=", 2);
            table.put(UUID.fromString(pair[0]), pair[1]);
        }
        TierService service = new TierService(port, table);
        System.out.println("Tier service stand-in at " + service.baseUrl());
        Thread.currentThread().join();
    }
}
