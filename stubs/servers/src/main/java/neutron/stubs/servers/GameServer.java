/*
 * Stands in for a Minecraft 1.8.9 game server (protocol 47). It answers the status ping
 * (handshake, status request, ping/pong) with a JSON status built from its live state (version,
 * players online and their names, description), and accepts offline-mode logins: Login Success,
 * then Join Game, spawn position and player position, and keep-alives until the client leaves.
 * Logged-in players count as online in the status, and get the chat lines it broadcasts (in the
 * game stand-in's plain-text form). Listens on loopback only; the port comes from
 * the first argument or the system property neutron.standin.game.port (default 25565).
 */
package neutron.stubs.servers;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class GameServer implements Closeable {
    public static final int PROTOCOL = 47;
    private static final long KEEP_ALIVE_MILLIS = 10_000;

    private final ServerSocket server;
    private final String description;
    private final int maxPlayers;
    /** Logged-in players by name, in join order. */
    private final Map<String, UUID> online = new LinkedHashMap<>();
    /** The play-state connections of the logged-in players. */
    private final List<OutputStream> playing = new ArrayList<>();
    private volatile long pongDelayMillis;
    private volatile int statusRequests;

    public GameServer(int port, String description, int maxPlayers) throws IOException {
        this.server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        this.description = description;
        this.maxPlayers = maxPlayers;
        Thread accept = new Thread(this::acceptLoop, "game-server-standin");
        accept.setDaemon(true);
        accept.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    /** Holds each pong back this long, as a distant server's round trip would. */
    public void latency(long millis) {
        pongDelayMillis = millis;
    }

    /** Number of status requests answered so far. */
    public int statusRequests() {
        return statusRequests;
    }

    /** Sends a chat line to every logged-in player. */
    public void chat(String text) throws IOException {
        synchronized (playing) {
            for (OutputStream out : playing) {
                Wire.Packet chat = new Wire.Packet(0x02);
                Wire.writeString(chat.data, text);
                chat.data.writeByte(0);
                chat.sendTo(out);
            }
        }
    }

    public List<String> players() {
        synchronized (online) {
            return new ArrayList<>(online.keySet());
        }
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket client = server.accept();
                Thread worker = new Thread(() -> serve(client), "game-server-standin-client");
                worker.setDaemon(true);
                worker.start();
            } catch (IOException closed) {
                return;
            }
        }
    }

    private void serve(Socket client) {
        try (Socket socket = client) {
            InputStream in = new BufferedInputStream(socket.getInputStream());
            OutputStream out = new BufferedOutputStream(socket.getOutputStream());
            DataInputStream handshake = Wire.readPacket(in);
            if (handshake == null || Wire.readVarInt(handshake, false) != 0x00) return;
            int protocol = Wire.readVarInt(handshake, false);
            Wire.readString(handshake, 255);  // host the client used
            handshake.readUnsignedShort();     // port the client used
            int next = Wire.readVarInt(handshake, false);
            if (next == 1) status(in, out);
            else if (next == 2) login(protocol, in, out);
        } catch (IOException | RuntimeException dropped) {
            // The client went away or sent something malformed; the connection just ends.
        }
    }

    /** Status state: answers any number of status requests and pings until the client closes. */
    private void status(InputStream in, OutputStream out) throws IOException {
        DataInputStream packet;
        while ((packet = Wire.readPacket(in)) != null) {
            int id = Wire.readVarInt(packet, false);
            if (id == 0x00) {
                statusRequests++;
                Wire.Packet response = new Wire.Packet(0x00);
                Wire.writeString(response.data, statusJson());
                response.sendTo(out);
            } else if (id == 0x01) {
                long payload = packet.readLong();
                sleep(pongDelayMillis);
                Wire.Packet pong = new Wire.Packet(0x01);
                pong.data.writeLong(payload);
                pong.sendTo(out);
                return;  // a vanilla server closes after the pong
            }
        }
    }

    private void login(int protocol, InputStream in, OutputStream out) throws IOException {
        DataInputStream start = Wire.readPacket(in);
        if (start == null || Wire.readVarInt(start, false) != 0x00) return;
        String name = Wire.readString(start, 16);
        if (protocol != PROTOCOL) {
            Wire.Packet disconnect = new Wire.Packet(0x00);
            Wire.writeString(disconnect.data, "{\"text\":\"Outdated "
                    + (protocol < PROTOCOL ? "client" : "server") + "! Use 1.8.9\"}");
            disconnect.sendTo(out);
            return;
        }
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        synchronized (online) {
            if (online.containsKey(name) || online.size() >= maxPlayers) {
                Wire.Packet disconnect = new Wire.Packet(0x00);
                Wire.writeString(disconnect.data, online.containsKey(name)
                        ? "{\"text\":\"You are already logged in\"}"
                        : "{\"text\":\"The server is full!\"}");
                disconnect.sendTo(out);
                return;
            }
            online.put(name, id);
        }
        try {
            Wire.Packet success = new Wire.Packet(0x02);
            Wire.writeString(success.data, id.toString());
            Wire.writeString(success.data, name);
            success.sendTo(out);
            joinWorld(out);
            synchronized (playing) {
                playing.add(out);
            }
            Thread keepAlive = new Thread(() -> keepAlive(out), "game-server-standin-keepalive");
            keepAlive.setDaemon(true);
            keepAlive.start();
            // Play state: the client's packets (keep-alive replies, movement, chat) are read and
            // dropped; the connection lasts until the client closes it.
            try {
                while (Wire.readPacket(in) != null) {
                    // read and dropped
                }
            } finally {
                keepAlive.interrupt();
            }
        } finally {
            synchronized (playing) {
                playing.remove(out);
            }
            synchronized (online) {
                online.remove(name);
            }
        }
    }

    private void joinWorld(OutputStream out) throws IOException {
        Wire.Packet join = new Wire.Packet(0x01);
        synchronized (online) {
            join.data.writeInt(online.size());  // entity id
        }
        join.data.writeByte(0);                 // survival
        join.data.writeByte(0);                 // overworld
        join.data.writeByte(1);                 // easy
        join.data.writeByte(maxPlayers);
        Wire.writeString(join.data, "flat");
        join.data.writeBoolean(false);          // full debug info
        join.sendTo(out);
        Wire.Packet spawn = new Wire.Packet(0x05);
        spawn.data.writeLong(position(0, 4, 0));
        spawn.sendTo(out);
        Wire.Packet look = new Wire.Packet(0x08);
        look.data.writeDouble(0.5);
        look.data.writeDouble(4);
        look.data.writeDouble(0.5);
        look.data.writeFloat(0);
        look.data.writeFloat(0);
        look.data.writeByte(0);                 // absolute
        look.sendTo(out);
    }

    private void keepAlive(OutputStream out) {
        int id = 1;
        try {
            while (!Thread.currentThread().isInterrupted()) {
                Thread.sleep(KEEP_ALIVE_MILLIS);
                Wire.Packet packet = new Wire.Packet(0x00);
                Wire.writeVarInt(packet.data, id++);
                packet.sendTo(out);
            }
        } catch (InterruptedException | IOException stopped) {
            // the connection ended
        }
    }

    private String statusJson() {
        StringBuilder sample = new StringBuilder();
        int count;
        synchronized (online) {
            count = online.size();
            for (Map.Entry<String, UUID> player : online.entrySet()) {
                if (sample.length() > 0) sample.append(',');
                sample.append("{\"name\":\"").append(escape(player.getKey()))
                        .append("\",\"id\":\"").append(player.getValue()).append("\"}");
            }
        }
        return "{\"version\":{\"name\":\"1.8.9\",\"protocol\":" + PROTOCOL + "},"
                + "\"players\":{\"max\":" + maxPlayers + ",\"online\":" + count
                + ",\"sample\":[" + sample + "]},"
                + "\"description\":{\"text\":\"" + escape(description) + "\"}}";
    }

    private static long position(int x, int y, int z) {
        return ((long) (x & 0x3FFFFFF) << 38) | ((long) (y & 0xFFF) << 26) | (z & 0x3FFFFFF);
    }

    static String escape(String text) {
        StringBuilder out = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\') out.append('\\').append(c);
            else if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
            else out.append(c);
        }
        return out.toString();
    }

    private static void sleep(long millis) {
        if (millis <= 0) return;
        try {
            Thread.sleep(millis);
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0])
                : Integer.getInteger("neutron.standin.game.port", 25565);
        String description = args.length > 1 ? args[1] : "A Minecraft Server";
        GameServer server = new GameServer(port, description, 20);
        System.out.println("Game server stand-in on 127.0.0.1:" + server.port());
        Thread.currentThread().join();
    }
}
