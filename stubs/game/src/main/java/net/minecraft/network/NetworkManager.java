/*
 * Stand-in for the game: the connection, the last handler of a Netty pipeline. A packet that
 * arrives is handed to the current handler (channelRead0); the connection state travels with the
 * channel. Singleplayer runs over a local channel to the integrated server, a server joined with
 * the `join` command over TCP through the splitter, decoder, prepender and encoder. A server entry
 * that the `connect` command only names gets a manager with that address and no channel: no
 * traffic leaves the process. Its anonymous classes come in the game's order (the event loops, the
 * send task, the server connection's initializer as NetworkManager$5, the local one), as the
 * program's hooks name them.
 */
package net.minecraft.network;

import java.net.InetAddress;
import java.net.SocketAddress;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.epoll.Epoll;
import io.netty.channel.epoll.EpollEventLoopGroup;
import io.netty.channel.epoll.EpollSocketChannel;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.local.LocalChannel;
import io.netty.channel.local.LocalEventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.util.AttributeKey;
import io.netty.util.concurrent.DefaultThreadFactory;
import net.minecraft.util.LazyLoadBase;
import net.minecraft.util.MessageDeserializer;
import net.minecraft.util.MessageDeserializer2;
import net.minecraft.util.MessageSerializer;
import net.minecraft.util.MessageSerializer2;

public class NetworkManager extends SimpleChannelInboundHandler<Packet> {
    public static final AttributeKey<EnumConnectionState> attrKeyConnectionState = AttributeKey.valueOf("protocol");
    public static final LazyLoadBase<NioEventLoopGroup> CLIENT_NIO_EVENTLOOP = new LazyLoadBase<NioEventLoopGroup>() {
        @Override
        protected NioEventLoopGroup load() {
            return new NioEventLoopGroup(0, new DefaultThreadFactory("Netty Client IO", true));
        }
    };
    public static final LazyLoadBase<EpollEventLoopGroup> CLIENT_EPOLL_EVENTLOOP = new LazyLoadBase<EpollEventLoopGroup>() {
        @Override
        protected EpollEventLoopGroup load() {
            return new EpollEventLoopGroup(0, new DefaultThreadFactory("Netty Epoll Client IO", true));
        }
    };
    /** The one thread of the local channels, the client's and the integrated server's. */
    public static final LazyLoadBase<LocalEventLoopGroup> CLIENT_LOCAL_EVENTLOOP = new LazyLoadBase<LocalEventLoopGroup>() {
        @Override
        protected LocalEventLoopGroup load() {
            return new LocalEventLoopGroup(1, new DefaultThreadFactory("Netty Local Client IO", true));
        }
    };

    private final EnumPacketDirection direction;
    private Channel channel;
    private SocketAddress socketAddress;
    private INetHandler packetListener;
    private final Queue<Packet> outboundPacketsQueue = new ConcurrentLinkedQueue<>();

    public NetworkManager(EnumPacketDirection direction) {
        this.direction = direction;
    }

    /** A connection to an address only named, with no channel. */
    public NetworkManager(SocketAddress remoteAddress) {
        this(EnumPacketDirection.CLIENTBOUND);
        this.socketAddress = remoteAddress;
    }

    /** Sends a packet on the network thread, or once the channel is active (a proxy may hold it back). */
    public void sendPacket(Packet packet) {
        outboundPacketsQueue.add(packet);
        if (isChannelOpen()) {
            channel.eventLoop().execute(new Runnable() {
                @Override
                public void run() {
                    flushOutboundQueue();
                }
            });
        }
    }

    /** On the network thread: writes the queued packets, each in the state it belongs to. */
    private void flushOutboundQueue() {
        for (Packet packet; (packet = outboundPacketsQueue.poll()) != null; ) {
            EnumConnectionState state = EnumConnectionState.getFromPacket(packet);
            if (state != channel.attr(attrKeyConnectionState).get()) setConnectionState(state);
            channel.writeAndFlush(packet);
        }
    }

    /** Connects to a server over TCP, with the native transport when asked for and there is one. */
    public static NetworkManager createNetworkManagerAndConnect(InetAddress address, int port, boolean useNativeTransport) {
        // The launcher's blocked-servers check on every connection: by the name given, then by the address.
        String name = address.toString().substring(0, address.toString().indexOf('/'));
        if (com.mojang.patchy.BlockedServers.isBlockedServer(name) || com.mojang.patchy.BlockedServers.isBlockedServer(address.getHostAddress())) {
            throw new IllegalStateException("Server is blocked: " + address);
        }
        NetworkManager manager = new NetworkManager(EnumPacketDirection.CLIENTBOUND);
        boolean epoll = useNativeTransport && Epoll.isAvailable();
        Class<? extends Channel> type = epoll ? EpollSocketChannel.class : NioSocketChannel.class;
        EventLoopGroup loop = epoll ? CLIENT_EPOLL_EVENTLOOP.getValue() : CLIENT_NIO_EVENTLOOP.getValue();
        new Bootstrap().group(loop).handler(new ChannelInitializer<Channel>() {
            @Override
            protected void initChannel(Channel socket) {
                socket.pipeline().addLast("splitter", new MessageDeserializer2())
                        .addLast("decoder", new MessageDeserializer(EnumPacketDirection.CLIENTBOUND))
                        .addLast("prepender", new MessageSerializer2())
                        .addLast("encoder", new MessageSerializer(EnumPacketDirection.SERVERBOUND))
                        .addLast("packet_handler", manager);
            }
        }).channel(type).connect(address, port).syncUninterruptibly();
        return manager;
    }

    /** Connects to a local address (the integrated server's) over a local channel. */
    public void connectLocal(SocketAddress address) {
        new Bootstrap().group(CLIENT_LOCAL_EVENTLOOP.getValue()).channel(LocalChannel.class).handler(new ChannelInitializer<Channel>() {
            @Override
            protected void initChannel(Channel local) {
                local.pipeline().addLast("packet_handler", NetworkManager.this);
            }
        }).connect(address).syncUninterruptibly();
    }

    @Override
    public void channelActive(ChannelHandlerContext context) throws Exception {
        super.channelActive(context);
        channel = context.channel();
        socketAddress = channel.remoteAddress();
        setConnectionState(EnumConnectionState.HANDSHAKING);
        flushOutboundQueue();
    }

    public void setConnectionState(EnumConnectionState state) {
        channel.attr(attrKeyConnectionState).set(state);
    }

    @Override
    protected void channelRead0(ChannelHandlerContext context, Packet packet) throws Exception {
        if (channel.isOpen()) {
            try {
                packet.processPacket(packetListener);
            } catch (ThreadQuickExitException queued) {
                // handed to the game thread
            }
        }
    }

    public void setNetHandler(INetHandler handler) { packetListener = handler; }

    public void closeChannel() {
        if (channel != null && channel.isOpen()) channel.close().awaitUninterruptibly();
    }

    public SocketAddress getRemoteAddress() { return socketAddress; }

    public boolean isLocalChannel() { return channel instanceof LocalChannel; }

    public boolean isChannelOpen() { return channel != null && channel.isOpen(); }
}
