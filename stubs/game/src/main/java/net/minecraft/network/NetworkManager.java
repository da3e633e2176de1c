/*
 * Stand-in for the game: the connection. No traffic leaves the process; it only knows the address
 * it stands for (a local address in singleplayer, the `connect` address otherwise).
 */
package net.minecraft.network;

import java.net.SocketAddress;

public class NetworkManager {
    private final SocketAddress remoteAddress;

    public NetworkManager(SocketAddress remoteAddress) {
        this.remoteAddress = remoteAddress;
    }

    public SocketAddress getRemoteAddress() { return remoteAddress; }

    public boolean isLocalChannel() { return !(remoteAddress instanceof java.net.InetSocketAddress); }
}
