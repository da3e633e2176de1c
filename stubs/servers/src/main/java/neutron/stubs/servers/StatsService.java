/*
 * Stands in for the Hypixel public API's player endpoint, which Hypixel Stats reads:
 * GET <base>/v2/player?uuid=<uuid> with the header "API-Key". A key it was not given gets 403
 * {"success":false,"cause":"Invalid API key"}, a missing uuid 400, a player it does not know
 * {"success":true,"player":null}, and a known player its record: display name, Bed Wars level
 * under achievements.bedwars_level, and final kills and deaths under stats.Bedwars. Players and
 * keys live in memory and can be changed while it runs; requests are counted per player.
 * Listens on loopback only; the module's "API Base URL" setting points at
 * http://127.0.0.1:<port>. Run: StatsService [port] [key] [uuid=name:level:finalKills:finalDeaths ...];
 * the port defaults to the system property neutron.standin.stats.port, else 8082.
 */
package neutron.stubs.servers;

import static neutron.stubs.servers.TierService.send;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class StatsService implements AutoCloseable {
    /** One player's record. */
    public static final class Player {
        final String name;
        final int bedwarsLevel;
        final int finalKills;
        final int finalDeaths;

        public Player(String name, int bedwarsLevel, int finalKills, int finalDeaths) {
            this.name = name;
            this.bedwarsLevel = bedwarsLevel;
            this.finalKills = finalKills;
            this.finalDeaths = finalDeaths;
        }
    }

    private final HttpServer server;
    private final Set<String> keys = ConcurrentHashMap.newKeySet();
    private final Map<UUID, Player> players = new ConcurrentHashMap<>();
    private final Map<UUID, Integer> requests = new ConcurrentHashMap<>();

    public StatsService(int port, String key) throws IOException {
        keys.add(key);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/v2/player", this::answer);
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void put(UUID id, Player player) {
        if (player == null) players.remove(id);
        else players.put(id, player);
    }

    public int requests(UUID id) {
        return requests.getOrDefault(id, 0);
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        try (HttpExchange closing = exchange) {
            if (!"GET".equals(exchange.getRequestMethod())) {
                send(exchange, 405, "{\"success\":false,\"cause\":\"Method not allowed\"}");
                return;
            }
            String key = exchange.getRequestHeaders().getFirst("API-Key");
            if (key == null || !keys.contains(key)) {
                send(exchange, 403, "{\"success\":false,\"cause\":\"Invalid API key\"}");
                return;
            }
            UUID id = uuid(exchange.getRequestURI().getRawQuery());
            if (id == null) {
                send(exchange, 400, "{\"success\":false,\"cause\":\"Missing one or more fields [uuid]\"}");
                return;
            }
            requests.merge(id, 1, Integer::sum);
            Player player = players.get(id);
            if (player == null) {
                send(exchange, 200, "{\"success\":true,\"player\":null}");
                return;
            }
            send(exchange, 200, "{\"success\":true,\"player\":{"
                    + "\"uuid\":\"" + id.toString().replace("-", "") + "\","
                    + "\"displayname\":\"" + GameServer.escape(player.name) + "\","
                    + "\"achievements\":{\"bedwars_level\":" + player.bedwarsLevel + "},"
                    + "\"stats\":{\"Bedwars\":{\"final_kills_bedwars\":" + player.finalKills
                    + ",\"final_deaths_bedwars\":" + player.finalDeaths + "}}}}");
        }
    }

    /** The uuid query parameter, with or without dashes; null when missing or malformed. */
    private static UUID uuid(String query) {
        if (query == null) return null;
        for (String pair : query.split("&")) {
            if (!pair.startsWith("uuid=")) continue;
            String text = pair.substring(5).replace("-", "");
            if (text.length() != 32) return null;
            try {
                return new UUID(Long.parseUnsignedLong(text.substring(0, 16), 16),
                        Long.parseUnsignedLong(text.substring(16), 16));
            } catch (NumberFormatException malformed) {
                return null;
            }
        }
        return null;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0])
                : Integer.getInteger("neutron.standin.stats.port", 8082);
        String key = args.length > 1 ? args[1] : UUID.randomUUID().toString();
        StatsService service = new StatsService(port, key);
        for (int i = 2; i < args.length; i++) {
            String[] pair = args[i].split("=", 2);
            String[] fields = pair[1].split(":");
            service.put(UUID.fromString(pair[0]), new Player(fields[0], Integer.parseInt(fields[1]),
                    Integer.parseInt(fields[2]), Integer.parseInt(fields[3])));
        }
        System.out.println("Stats service stand-in at " + service.baseUrl() + " (API key " + key + ")");
        Thread.currentThread().join();
    }
}
