/*
 * Stand-in for the game: the world's spawn point, packed into a long as the protocol packs block
 * positions.
 */
package net.minecraft.network.play.server;

import java.io.IOException;

import net.minecraft.network.Packet;
import net.minecraft.network.PacketBuffer;
import net.minecraft.network.play.INetHandlerPlayClient;

public class S05PacketSpawnPosition implements Packet<INetHandlerPlayClient> {
    private long spawnBlockPos;

    public S05PacketSpawnPosition() {
    }

    @Override
    public void readPacketData(PacketBuffer buffer) throws IOException {
        spawnBlockPos = buffer.readLong();
    }

    @Override
    public void writePacketData(PacketBuffer buffer) throws IOException {
        buffer.writeLong(spawnBlockPos);
    }

    @Override
    public void processPacket(INetHandlerPlayClient handler) { handler.handleSpawnPosition(this); }
}
