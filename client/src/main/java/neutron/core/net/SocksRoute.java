/*
 * Sends the game's server connections through a SOCKS5 proxy (RFC 1928, no authentication,
 * CONNECT). The proxy-connect hook reports each connection's channel initializer and target
 * address through connecting; the proxy-channel hook then hands over the initialized Netty channel
 * through initialize, and a handler placed first in its pipeline turns the TCP connect towards the
 * proxy, asks the proxy to connect to the target, holds the game's outgoing bytes until the proxy
 * has answered, and then steps out of the pipeline. The game's Netty is reached only by
 * reflection, through the channel's own class loader.
 */
package neutron.core.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.ClosedChannelException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

/** Routes game server connections through the configured SOCKS5 proxy. */
public final class SocksRoute {
    private static final String HANDLER_NAME = "neutron_socks";
    private static final Set<String> OUTBOUND = new java.util.HashSet<>(Arrays.asList(
            "bind", "connect", "disconnect", "close", "deregister", "read", "write", "flush"));

    /** Targets of connections being set up, by their channel initializer. */
    private final Map<Object, InetAddress> pending = Collections.synchronizedMap(new WeakHashMap<>());
    /** Context method for each handler method it forwards to. */
    private final Map<Method, Method> forwards = new ConcurrentHashMap<>();
    /** The target of the last connection routed through each proxy address, for ServerPinger. */
    private static final Map<InetSocketAddress, InetSocketAddress> ROUTED = new ConcurrentHashMap<>();
    private volatile InetSocketAddress proxy;

    public SocksRoute() {
    }

    /**
     * Routes the connections that start from now on through this proxy; null connects directly.
     * A connection already under way keeps the route it started with.
     */
    public void proxy(InetSocketAddress proxy) {
        this.proxy = proxy;
    }

    /** The server a connection to this address was routed to, or null when it is no proxy of a route. */
    static InetSocketAddress routedTarget(InetSocketAddress remote) {
        return ROUTED.get(remote);
    }

    /** Records the target of a connection whose channel is about to be initialized. */
    public void connecting(Object key, InetAddress address) {
        if (proxy != null && key != null && address != null) pending.put(key, address);
    }

    /**
     * Puts the proxy handler first in the channel's pipeline when connecting recorded this
     * connection while a proxy was set; any other channel is left untouched.
     */
    public void initialize(Object key, Object channel) {
        InetAddress target = key == null ? null : pending.remove(key);
        InetSocketAddress via = proxy;
        if (target == null || via == null || channel == null) return;
        try {
            ClassLoader loader = channel.getClass().getClassLoader();
            Class<?> handlerType = Class.forName("io.netty.channel.ChannelHandler", false, loader);
            Object handler = java.lang.reflect.Proxy.newProxyInstance(loader, new Class<?>[] {
                    Class.forName("io.netty.channel.ChannelInboundHandler", false, loader),
                    Class.forName("io.netty.channel.ChannelOutboundHandler", false, loader)},
                    new Route(target, via));
            Object pipeline = call(Class.forName("io.netty.channel.Channel", false, loader),
                    channel, "pipeline");
            Class.forName("io.netty.channel.ChannelPipeline", false, loader)
                    .getMethod("addFirst", String.class, handlerType)
                    .invoke(pipeline, HANDLER_NAME, handler);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
            throw new IllegalStateException("Cannot route the connection through the SOCKS proxy", error);
        }
    }

    /** The proxy handler of one channel; every event it does not handle passes on unchanged. */
    private final class Route implements InvocationHandler {
        private final InetAddress target;
        private final InetSocketAddress via;
        /** Writes held while the proxy has not yet confirmed the connection: message, promise. */
        private final List<Object[]> held = new ArrayList<>();
        private Handshake handshake;

        Route(InetAddress target, InetSocketAddress via) {
            this.target = target;
            this.via = via;
        }

        @Override
        public Object invoke(Object self, Method method, Object[] args) throws Throwable {
            try {
                return handle(self, method, args);
            } catch (InvocationTargetException failed) {
                throw failed.getCause();
            }
        }

        private Object handle(Object self, Method method, Object[] args) throws Throwable {
            switch (method.getName()) {
                case "hashCode": return System.identityHashCode(self);
                case "equals": return self == args[0];
                case "toString": return "SocksRoute";
                case "handlerAdded":
                case "handlerRemoved":
                    return null;
                default:
                    break;
            }
            Object ctx = args[0];
            Class<?> ctxType = method.getParameterTypes()[0];
            switch (method.getName()) {
                case "connect":
                    if (handshake == null && args[1] instanceof InetSocketAddress) {
                        handshake = new Handshake(new InetSocketAddress(target,
                                ((InetSocketAddress) args[1]).getPort()));
                        InetSocketAddress proxyAddress = via.isUnresolved()
                                ? new InetSocketAddress(via.getHostString(), via.getPort()) : via;
                        args = args.clone();
                        args[1] = proxyAddress;
                        ROUTED.put(proxyAddress, handshake.target);
                    }
                    break;
                case "channelActive":
                    if (handshake != null) {
                        // The game sees the channel open at once and may write; its bytes are
                        // held below until the proxy has connected to the target.
                        writeAndFlush(ctxType, ctx, handshake.start());
                    }
                    break;
                case "channelRead":
                    if (handshake != null && !handshake.open()) {
                        byte[] bytes = drain(ctxType, args[1]);
                        try {
                            byte[] reply = handshake.receive(bytes);
                            if (reply.length > 0) writeAndFlush(ctxType, ctx, reply);
                        } catch (IOException refused) {
                            // The held writes will never be sent: their buffers are released and
                            // their promises failed before the game hears of the refusal.
                            Class<?> references = Class.forName("io.netty.util.ReferenceCountUtil",
                                    false, ctxType.getClassLoader());
                            Class<?> promiseType = ctxType.getMethod("newPromise").getReturnType();
                            for (Object[] message : held) {
                                references.getMethod("release", Object.class).invoke(null, message[0]);
                                promiseType.getMethod("setFailure", Throwable.class)
                                        .invoke(message[1], refused);
                            }
                            held.clear();
                            call(ctxType, ctx, "fireExceptionCaught", refused);
                            call(ctxType, ctx, "close");
                            return null;
                        }
                        if (handshake.open()) opened(ctxType, ctx, self);
                        return null;
                    }
                    break;
                case "channelInactive":
                    if (!held.isEmpty()) {
                        // The channel closed before the proxy confirmed: the held writes are
                        // released and their promises failed.
                        Class<?> references = Class.forName("io.netty.util.ReferenceCountUtil",
                                false, ctxType.getClassLoader());
                        Class<?> promiseType = ctxType.getMethod("newPromise").getReturnType();
                        ClosedChannelException closed = new ClosedChannelException();
                        for (Object[] message : held) {
                            references.getMethod("release", Object.class).invoke(null, message[0]);
                            promiseType.getMethod("setFailure", Throwable.class)
                                    .invoke(message[1], closed);
                        }
                        held.clear();
                    }
                    break;
                case "write":
                    if (handshake != null && !handshake.open()) {
                        held.add(new Object[] {args[1], args[2]});
                        return null;
                    }
                    break;
                case "flush":
                    if (handshake != null && !handshake.open()) return null;
                    break;
                default:
                    break;
            }
            Method forward = forwards.computeIfAbsent(method, handled -> contextMethod(ctxType, handled));
            return forward.invoke(ctx, Arrays.copyOfRange(args, 1, args.length));
        }

        /** Sends the held writes, passes on bytes that came after the reply, then steps out. */
        private void opened(Class<?> ctxType, Object ctx, Object self) throws ReflectiveOperationException {
            Method write = ctxType.getMethod("write", Object.class,
                    ctxType.getMethod("newPromise").getReturnType());
            for (Object[] message : held) write.invoke(ctx, message[0], message[1]);
            held.clear();
            call(ctxType, ctx, "flush");
            byte[] rest = handshake.leftover();
            if (rest.length > 0) call(ctxType, ctx, "fireChannelRead", buffer(ctxType, ctx, rest));
            Object pipeline = call(ctxType, ctx, "pipeline");
            Class<?> pipelineType = ctxType.getMethod("pipeline").getReturnType();
            pipelineType.getMethod("remove", Class.forName("io.netty.channel.ChannelHandler", false,
                    ctxType.getClassLoader())).invoke(pipeline, self);
        }
    }

    /** The context method a handler method forwards to: fireX for inbound events, the same name outbound. */
    private static Method contextMethod(Class<?> ctxType, Method handled) {
        String name = handled.getName();
        if (!OUTBOUND.contains(name)) {
            name = "fire" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
        }
        Class<?>[] types = handled.getParameterTypes();
        try {
            return ctxType.getMethod(name, Arrays.copyOfRange(types, 1, types.length));
        } catch (NoSuchMethodException missing) {
            throw new IllegalStateException(missing);
        }
    }

    private static void writeAndFlush(Class<?> ctxType, Object ctx, byte[] bytes)
            throws ReflectiveOperationException {
        ctxType.getMethod("writeAndFlush", Object.class).invoke(ctx, buffer(ctxType, ctx, bytes));
    }

    private static Object buffer(Class<?> ctxType, Object ctx, byte[] bytes)
            throws ReflectiveOperationException {
        Object allocator = call(ctxType, ctx, "alloc");
        Method allocate = ctxType.getMethod("alloc").getReturnType().getMethod("buffer", int.class);
        Object buffer = allocate.invoke(allocator, bytes.length);
        allocate.getReturnType().getMethod("writeBytes", byte[].class).invoke(buffer, (Object) bytes);
        return buffer;
    }

    /** Copies a received buffer's readable bytes and releases it. */
    private static byte[] drain(Class<?> ctxType, Object message) throws ReflectiveOperationException {
        Class<?> bufferType = Class.forName("io.netty.buffer.ByteBuf", false, ctxType.getClassLoader());
        if (!bufferType.isInstance(message)) throw new IllegalStateException("Unexpected " + message);
        try {
            byte[] bytes = new byte[(Integer) bufferType.getMethod("readableBytes").invoke(message)];
            bufferType.getMethod("readBytes", byte[].class).invoke(message, (Object) bytes);
            return bytes;
        } finally {
            bufferType.getMethod("release").invoke(message);
        }
    }

    private static Object call(Class<?> type, Object target, String name, Object... args)
            throws ReflectiveOperationException {
        for (Method method : type.getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                try {
                    return method.invoke(target, args);
                } catch (IllegalArgumentException otherOverload) {
                    // try the next method of that name
                }
            }
        }
        throw new NoSuchMethodException(type.getName() + "." + name);
    }

    /**
     * The client side of the SOCKS5 exchange, free of Netty: the greeting offers only "no
     * authentication", the request asks the proxy to connect to an IPv4 or IPv6 address, and the
     * reply's code decides. Bytes are fed in as they arrive, in any split.
     */
    static final class Handshake {
        private static final String[] REPLIES = {"succeeded", "general SOCKS server failure",
                "connection not allowed by ruleset", "network unreachable", "host unreachable",
                "connection refused", "TTL expired", "command not supported",
                "address type not supported"};

        private final InetSocketAddress target;
        private final ByteArrayOutputStream received = new ByteArrayOutputStream();
        /** 0: awaiting the method choice, 1: awaiting the connect reply, 2: open. */
        private int state;
        private byte[] leftover = new byte[0];

        Handshake(InetSocketAddress target) {
            this.target = target;
        }

        /** The greeting: version 5, one method, "no authentication". */
        byte[] start() {
            return new byte[] {5, 1, 0};
        }

        boolean open() {
            return state == 2;
        }

        /** Bytes the proxy sent after its reply, which belong to the target's stream. */
        byte[] leftover() {
            return leftover;
        }

        /**
         * Takes the next bytes from the proxy; returns what to send next (empty when nothing).
         * Throws when the proxy refuses the method or the connection.
         */
        byte[] receive(byte[] bytes) throws IOException {
            if (state == 2) throw new IllegalStateException("Handshake already complete");
            received.write(bytes, 0, bytes.length);
            byte[] data = received.toByteArray();
            if (state == 0) {
                if (data.length < 2) return new byte[0];
                if (data[0] != 5) throw new IOException("Not a SOCKS5 proxy");
                if (data[1] != 0) throw new IOException("SOCKS proxy requires authentication");
                received.reset();
                received.write(data, 2, data.length - 2);
                state = 1;
                return request();
            }
            if (data.length < 5) return new byte[0];
            int addressLength;
            switch (data[3]) {
                case 1: addressLength = 4; break;
                case 4: addressLength = 16; break;
                case 3: addressLength = 1 + (data[4] & 0xFF); break;
                default: throw new IOException("SOCKS reply with unknown address type " + data[3]);
            }
            int length = 4 + addressLength + 2;
            if (data.length < length) return new byte[0];
            if (data[0] != 5) throw new IOException("Not a SOCKS5 reply");
            int code = data[1] & 0xFF;
            if (code != 0) {
                throw new IOException("SOCKS proxy: "
                        + (code < REPLIES.length ? REPLIES[code] : "error " + code));
            }
            leftover = Arrays.copyOfRange(data, length, data.length);
            received.reset();
            state = 2;
            return new byte[0];
        }

        private byte[] request() {
            byte[] address = target.getAddress().getAddress();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(5);
            out.write(1);  // CONNECT
            out.write(0);
            out.write(target.getAddress() instanceof Inet4Address ? 1 : 4);
            out.write(address, 0, address.length);
            out.write(target.getPort() >> 8);
            out.write(target.getPort() & 0xFF);
            return out.toByteArray();
        }
    }
}
