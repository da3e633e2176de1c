/*
 * Stand-in for the game: the built-in server of a singleplayer world. It listens on a local
 * (in-process) Netty address; when the client connects it sends the join and the player's place,
 * and afterwards what the stand-in's commands have it send. The world itself runs in the client.
 */
package net.minecraft.server.integrated;

import java.net.SocketAddress;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.local.LocalAddress;
import io.netty.channel.local.LocalServerChannel;
import net.minecraft.network.NetworkManager;
import net.minecraft.network.Packet;
import net.minecraft.network.play.server.S01PacketJoinGame;
import net.minecraft.network.play.server.S08PacketPlayerPosLook;
import net.minecraft.world.World;

public class IntegratedServer {
    private final String folderName;
    private Channel endpoint;
    private volatile Channel player;
    /** Entity ids the server gives out, clear of those the stand-in's commands give directly. */
    private int nextEntityId = 100000;

    public IntegratedServer(String folderName) {
        this.folderName = folderName;
    }

    public String getFolderName() { return folderName; }

    /** Opens the world to the local network and returns the address the client connects to. */
    public SocketAddress startLocal() {
        ServerBootstrap bootstrap = new ServerBootstrap().group(NetworkManager.CLIENT_LOCAL_EVENTLOOP.getValue())
                .channel(LocalServerChannel.class)
                .childHandler(new ChannelInboundHandlerAdapter() {
                    @Override
                    public void channelActive(ChannelHandlerContext context) {
                        player = context.channel();
                        sendPacket(new S01PacketJoinGame(nextEntityId(), 0, 0, 1, 8, "flat", false));
                        sendPacket(new S08PacketPlayerPosLook(0.5, World.GROUND + 1, 0.5, 0F, 0F));
                    }
                });
        endpoint = bootstrap.bind(LocalAddress.ANY).syncUninterruptibly().channel();
        return endpoint.localAddress();
    }

    public synchronized int nextEntityId() { return nextEntityId++; }

    /** Sends a packet to the player, when one is connected. */
    public void sendPacket(Packet packet) {
        Channel to = player;
        if (to != null && to.isActive()) to.writeAndFlush(packet);
    }

    public void stopServer() {
        if (player != null) player.close();
        if (endpoint != null) endpoint.close();
    }
}
