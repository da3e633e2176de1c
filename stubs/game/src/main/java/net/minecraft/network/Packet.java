/*
 * Stand-in for the game: a packet; it hands itself to the handler's method for its kind.
 */
package net.minecraft.network;

public interface Packet<T extends INetHandler> {
    void processPacket(T handler);
}
