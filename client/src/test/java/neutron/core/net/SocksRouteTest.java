/*
 * Drives SocksRoute.Handshake by hand over a plain socket to a SocksProxy stub, then checks that
 * the opened route carries a status exchange to a GameServer stub. start and each receive call
 * return the bytes to send next, and open tells the loop when the proxy has connected. From then
 * on the socket is a raw pipe to the game server.
 */
package neutron.core.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

import neutron.stubs.servers.GameServer;
import neutron.stubs.servers.SocksProxy;

class SocksRouteTest {
    @Test
    void handshakeOpensARouteThatRelaysTheServersBytes() throws Exception {
        try (GameServer game = new GameServer(0, "Behind the proxy", 20);
                SocksProxy proxy = new SocksProxy(0);
                Socket socket = new Socket(InetAddress.getLoopbackAddress(), proxy.port())) {
            // A 5 s read timeout stops a stuck handshake from hanging the test.
            socket.setSoTimeout(5_000);
            InetSocketAddress target = new InetSocketAddress(InetAddress.getLoopbackAddress(), game.port());
            SocksRoute.Handshake handshake = new SocksRoute.Handshake(target);
            OutputStream out = socket.getOutputStream();
            DataInputStream in = new DataInputStream(socket.getInputStream());
            out.write(handshake.start());
            // The proxy's answers are fed one byte at a time, as a stream may split them.
            while (!handshake.open()) out.write(handshake.receive(new byte[] {in.readByte()}));
            // The proxy stub records each target it connected to, so exactly one connect to the
            // game server is expected.
            assertEquals(List.of(target), proxy.connected());

            // A status request sent on the opened route reaches the game server, whose reply
            // comes back through the proxy.
            byte[] host = "localhost".getBytes(StandardCharsets.US_ASCII);
            // Handshake packet. The length 6 + host length covers the id, protocol 47, the
            // host-length byte, the host, the two port bytes and the next state; for "localhost"
            // that is 15, which fits in one varint byte.
            out.write(new byte[] {(byte) (6 + host.length), 0x00, 47, (byte) host.length});
            out.write(host);
            // Port high byte, then low byte, then next state 1 (status). The last two bytes are a
            // second packet: length 1, id 0x00, the status request.
            out.write(new byte[] {(byte) (game.port() >> 8), (byte) game.port(), 1, 1, 0x00});
            // The leading varint is the packet length. The reply still starts with the packet id
            // and the string's length, which the contains check below tolerates.
            byte[] reply = new byte[readVarInt(in)];
            in.readFully(reply);
            String status = new String(reply, StandardCharsets.UTF_8);
            assertTrue(status.contains("\"protocol\":47") && status.contains("Behind the proxy"), status);
        }
    }

    /**
     * Reads a varint: 7 bits per byte, lowest group first, with the high bit meaning more bytes
     * follow. For example, 0xAC 0x02 gives 44 | 2 << 7 = 300.
     */
    private static int readVarInt(DataInputStream in) throws Exception {
        int value = 0;
        for (int shift = 0; ; shift += 7) {
            int b = in.readUnsignedByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
    }
}
