/*
 * Stands in for a SOCKS5 proxy server (RFC 1928): it accepts the "no authentication" method and
 * the CONNECT command for IPv4, IPv6 and domain-name targets, connects to the target and relays
 * bytes both ways until either side closes. Other methods and commands get the protocol's refusal
 * codes. It listens on loopback only and connects only to loopback targets, so no traffic leaves
 * the machine. The port comes from the first argument or the system property
 * neutron.standin.socks.port (default 1080).
 */
package neutron.stubs.servers;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Each accepted client is served on its own daemon thread: it reads the greeting and the request,
 * dials the target and replies, then copies client bytes to the target while a second daemon
 * thread copies target bytes back. Serving returns only once both directions have ended, and then
 * closes both sockets. The list of connected targets is the only state these threads share; it is
 * locked on every access and read out as a copy.
 */
public final class SocksProxy implements Closeable {
    private final ServerSocket server;
    /** Targets the proxy connected to, in order. */
    private final List<InetSocketAddress> connected = new ArrayList<>();

    public SocksProxy(int port) throws IOException {
        this.server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(this::acceptLoop, "socks-standin");
        accept.setDaemon(true);
        accept.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    public List<InetSocketAddress> connected() {
        synchronized (connected) {
            return new ArrayList<>(connected);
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
                Thread worker = new Thread(() -> serve(client), "socks-standin-client");
                worker.setDaemon(true);
                worker.start();
            } catch (IOException closed) {
                return;
            }
        }
    }

    private void serve(Socket client) {
        Socket target = null;
        try {
            DataInputStream in = new DataInputStream(client.getInputStream());
            OutputStream out = client.getOutputStream();
            if (in.readUnsignedByte() != 5) return;
            byte[] methods = new byte[in.readUnsignedByte()];
            in.readFully(methods);
            boolean noAuth = false;
            for (byte method : methods) noAuth |= method == 0;
            out.write(new byte[] {5, (byte) (noAuth ? 0 : 0xFF)});
            out.flush();
            if (!noAuth) return;

            if (in.readUnsignedByte() != 5) return;
            int command = in.readUnsignedByte();
            in.readUnsignedByte();
            int type = in.readUnsignedByte();
            InetAddress address;
            if (type == 1 || type == 4) {
                byte[] raw = new byte[type == 1 ? 4 : 16];
                in.readFully(raw);
                address = InetAddress.getByAddress(raw);
            } else if (type == 3) {
                byte[] name = new byte[in.readUnsignedByte()];
                in.readFully(name);
                address = resolve(new String(name, StandardCharsets.US_ASCII));
            } else {
                reply(out, 8, null);
                return;
            }
            int port = in.readUnsignedShort();
            if (command != 1) {
                reply(out, 7, null);
                return;
            }
            if (address == null) {
                reply(out, 4, null);
                return;
            }
            if (!address.isLoopbackAddress()) {
                reply(out, 2, null);
                return;
            }
            target = new Socket();
            try {
                target.connect(new InetSocketAddress(address, port), 5_000);
            } catch (IOException refused) {
                reply(out, 5, null);
                return;
            }
            synchronized (connected) {
                connected.add(new InetSocketAddress(address, port));
            }
            reply(out, 0, (InetSocketAddress) target.getLocalSocketAddress());
            Socket upstream = target;
            Thread back = new Thread(() -> pump(upstream, client), "socks-standin-relay");
            back.setDaemon(true);
            back.start();
            pump(client, upstream);
            back.join();
        } catch (IOException | InterruptedException dropped) {
            // the client went away
        } finally {
            closeQuietly(target);
            closeQuietly(client);
        }
    }

    private static InetAddress resolve(String host) {
        try {
            return InetAddress.getByName(host);
        } catch (IOException unknown) {
            return null;
        }
    }

    /** Copies from one socket to the other until end of stream, then half-closes the other. */
    private static void pump(Socket from, Socket to) {
        byte[] buffer = new byte[8192];
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            int n;
            while ((n = in.read(buffer)) >= 0) {
                out.write(buffer, 0, n);
                out.flush();
            }
            to.shutdownOutput();
        } catch (IOException ended) {
            closeQuietly(to);
            closeQuietly(from);
        }
    }

    private static void reply(OutputStream out, int code, InetSocketAddress bound) throws IOException {
        InetAddress address = bound == null ? null : bound.getAddress();
        byte[] raw = address == null ? new byte[4] : address.getAddress();
        int port = bound == null ? 0 : bound.getPort();
        int type = address == null || address instanceof Inet4Address ? 1 : 4;
        out.write(new byte[] {5, (byte) code, 0, (byte) type});
        out.write(raw);
        out.write(new byte[] {(byte) (port >> 8), (byte) port});
        out.flush();
    }

    private static void closeQuietly(Socket socket) {
        if (socket == null) return;
        try {
            socket.close();
        } catch (IOException ignored) {
            // already closed
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0])
                : Integer.getInteger("neutron.standin.socks.port", 1080);
        SocksProxy proxy = new SocksProxy(port);
        System.out.println("SOCKS5 proxy stand-in on 127.0.0.1:" + proxy.port());
        Thread.currentThread().join();
    }
}
