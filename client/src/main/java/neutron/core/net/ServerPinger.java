/*
 * Measures the latency to the game server the client is connected to, the way the multiplayer
 * list does: a separate connection sends the status handshake and a status request, reads the
 * status response, then times a ping/pong exchange. One daemon thread repeats this every few
 * seconds until close; value() holds the latest round trip in milliseconds.
 */
package neutron.core.net;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/** Status-ping latency of one server connection. */
public final class ServerPinger {
    private static final long INTERVAL_MILLIS = 5_000;
    private static final int TIMEOUT_MILLIS = 5_000;
    /** A status response longer than this many bytes is refused as malformed. */
    private static final int MAX_PACKET = 1 << 21;

    private final InetSocketAddress remote;
    /** The server behind remote when remote is the SOCKS proxy the connection went through, else null. */
    private final InetSocketAddress routed;
    private final String host;
    private final int protocol;
    private final Thread thread;
    private volatile int value = -1;
    private volatile boolean closed;
    /** The connection of the exchange in progress, closed by close() to end a blocked read. */
    private volatile Socket socket;

    /**
     * Starts pinging at once. The handshake names the host of the configured server entry (port
     * and IPv6 brackets removed) when there is one, otherwise the endpoint's host string, and the
     * endpoint's port; servers behind a shared address pick the backend by that name.
     */
    public ServerPinger(InetSocketAddress remote, String configured, int protocol) {
        this.remote = remote;
        this.routed = SocksRoute.routedTarget(remote);
        this.host = handshakeHost(configured, routed == null ? remote : routed);
        this.protocol = protocol;
        this.thread = new Thread(this::run, "Neutron server ping");
        thread.setDaemon(true);
        thread.start();
    }

    /** Latest measured round trip in milliseconds; -1 before the first reply or after a failed one. */
    public int value() {
        return value;
    }

    /** Stops pinging and ends an exchange in progress. */
    public void close() {
        closed = true;
        thread.interrupt();
        Socket current = socket;
        if (current != null) {
            try {
                current.close();
            } catch (IOException ignored) {
                // closing only unblocks the worker
            }
        }
    }

    private void run() {
        while (!closed) {
            int measured;
            try {
                measured = exchange();
            } catch (IOException | RuntimeException failed) {
                measured = -1;
            }
            if (closed) return;
            value = measured;
            try {
                Thread.sleep(INTERVAL_MILLIS);
            } catch (InterruptedException interrupted) {
                return;
            }
        }
    }

    /** One status exchange on a fresh connection; returns the ping/pong time in milliseconds. */
    private int exchange() throws IOException {
        // Through the proxy the connection went through, the exchange reaches the server behind it.
        InetSocketAddress server = routed == null ? remote : routed;
        try (Socket connection = routed == null ? new Socket() : new Socket(new Proxy(Proxy.Type.SOCKS, remote))) {
            socket = connection;
            if (closed) return -1;
            connection.setTcpNoDelay(true);
            connection.setSoTimeout(TIMEOUT_MILLIS);
            connection.connect(server, TIMEOUT_MILLIS);
            OutputStream out = connection.getOutputStream();
            InputStream in = connection.getInputStream();

            ByteArrayOutputStream handshake = new ByteArrayOutputStream();
            DataOutputStream fields = new DataOutputStream(handshake);
            writeVarInt(fields, 0x00);
            writeVarInt(fields, protocol);
            byte[] name = host.getBytes(StandardCharsets.UTF_8);
            writeVarInt(fields, name.length);
            fields.write(name);
            fields.writeShort(server.getPort());
            writeVarInt(fields, 1);  // next state: status
            send(out, handshake.toByteArray());
            send(out, new byte[] {0x00});  // status request

            DataInputStream response = receive(in);
            if (readVarInt(response) != 0x00) throw new IOException("Expected a status response");
            int length = readVarInt(response);
            if (length < 0 || length > response.available()) throw new IOException("Bad status text");

            long payload = System.nanoTime();
            ByteArrayOutputStream ping = new ByteArrayOutputStream();
            DataOutputStream pingFields = new DataOutputStream(ping);
            writeVarInt(pingFields, 0x01);
            pingFields.writeLong(payload);
            long sent = System.nanoTime();
            send(out, ping.toByteArray());
            DataInputStream pong = receive(in);
            long received = System.nanoTime();
            // The pong must carry the ping's payload back; anything else is not this exchange.
            if (readVarInt(pong) != 0x01 || pong.readLong() != payload) {
                throw new IOException("Pong does not match the ping");
            }
            return (int) Math.min(Integer.MAX_VALUE, (received - sent) / 1_000_000L);
        } finally {
            socket = null;
        }
    }

    static String handshakeHost(String configured, InetSocketAddress remote) {
        if (configured == null || configured.trim().isEmpty()) return remote.getHostString();
        String text = configured.trim();
        if (text.startsWith("[")) {
            int end = text.indexOf(']');
            return end > 1 ? text.substring(1, end) : remote.getHostString();
        }
        int colon = text.indexOf(':');
        // A single colon separates the port; more than one is a bare IPv6 literal.
        if (colon >= 0 && colon == text.lastIndexOf(':')) text = text.substring(0, colon);
        return text.isEmpty() ? remote.getHostString() : text;
    }

    private static void send(OutputStream out, byte[] packet) throws IOException {
        ByteArrayOutputStream framed = new ByteArrayOutputStream(packet.length + 5);
        writeVarInt(framed, packet.length);
        framed.write(packet);
        out.write(framed.toByteArray());
        out.flush();
    }

    private static DataInputStream receive(InputStream in) throws IOException {
        int length = readVarInt(in);
        if (length <= 0 || length > MAX_PACKET) throw new IOException("Bad packet length " + length);
        byte[] body = new byte[length];
        new DataInputStream(in).readFully(body);
        return new DataInputStream(new java.io.ByteArrayInputStream(body));
    }

    private static int readVarInt(InputStream in) throws IOException {
        int value = 0;
        for (int shift = 0; shift < 35; shift += 7) {
            int b = in.read();
            if (b < 0) throw new EOFException();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
        throw new IOException("VarInt too long");
    }

    private static void writeVarInt(OutputStream out, int value) throws IOException {
        while ((value & ~0x7F) != 0) {
            out.write((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        out.write(value);
    }
}
