/*
 * Stand-in for the game: an entity's status from the server (2: it was hit).
 */
package net.minecraft.network.play.server;

import java.io.IOException;

import net.minecraft.network.Packet;
import net.minecraft.network.PacketBuffer;
import net.minecraft.network.play.INetHandlerPlayClient;

public class S19PacketEntityStatus implements Packet<INetHandlerPlayClient> {
    private int entityId;
    private byte logicOpcode;

    public S19PacketEntityStatus() {
    }

    public S19PacketEntityStatus(int entityId, byte opcode) {
        this.entityId = entityId;
        this.logicOpcode = opcode;
    }

    @Override
    public void readPacketData(PacketBuffer buffer) throws IOException {
        entityId = buffer.readInt();
        logicOpcode = buffer.readByte();
    }

    @Override
    public void writePacketData(PacketBuffer buffer) throws IOException {
        buffer.writeInt(entityId);
        buffer.writeByte(logicOpcode);
    }

    @Override
    public void processPacket(INetHandlerPlayClient handler) { handler.handleEntityStatus(this); }

    public int getEntityId() { return entityId; }

    public byte getOpCode() { return logicOpcode; }
}
