package neutron.core.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.junit.jupiter.api.Test;

import neutron.stubs.servers.GameServer;

class ServerPingerTest {
    @Test
    void reportsTheMeasuredPingPongRoundTrip() throws Exception {
        try (GameServer server = new GameServer(0, "Stand-in", 20)) {
            server.latency(150);
            ServerPinger pinger = new ServerPinger(
                    new InetSocketAddress(InetAddress.getLoopbackAddress(), server.port()),
                    "localhost:" + server.port(), 47);
            try {
                long deadline = System.currentTimeMillis() + 5_000;
                while (pinger.value() < 0 && System.currentTimeMillis() < deadline) Thread.sleep(20);
                // The pong is held back 150 ms, so the reading is the exchange's round trip, not
                // the connection setup; the status request went first, as the protocol requires.
                assertTrue(pinger.value() >= 150 && pinger.value() < 1_000, "ping " + pinger.value());
                assertEquals(1, server.statusRequests());
            } finally {
                pinger.close();
            }
        }
    }
}
