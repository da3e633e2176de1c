/*
 * Stand-in for the game: a packet; it reads and writes its fields in the protocol's form and hands
 * itself to the handler's method for its kind.
 */
package net.minecraft.network;

import java.io.IOException;

public interface Packet<T extends INetHandler> {
    void readPacketData(PacketBuffer buffer) throws IOException;

    void writePacketData(PacketBuffer buffer) throws IOException;

    void processPacket(T handler);
}
