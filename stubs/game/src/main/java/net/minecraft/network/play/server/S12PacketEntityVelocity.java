/*
 * Stand-in for the game: the server sets an entity's motion, in 1/8000 blocks a tick.
 */
package net.minecraft.network.play.server;

import java.io.IOException;

import net.minecraft.network.Packet;
import net.minecraft.network.PacketBuffer;
import net.minecraft.network.play.INetHandlerPlayClient;

public class S12PacketEntityVelocity implements Packet<INetHandlerPlayClient> {
    private int entityID;
    private int motionX, motionY, motionZ;

    public S12PacketEntityVelocity() {
    }

    public S12PacketEntityVelocity(int entityID, double x, double y, double z) {
        this.entityID = entityID;
        this.motionX = (int) (Math.max(-3.9, Math.min(3.9, x)) * 8000);
        this.motionY = (int) (Math.max(-3.9, Math.min(3.9, y)) * 8000);
        this.motionZ = (int) (Math.max(-3.9, Math.min(3.9, z)) * 8000);
    }

    @Override
    public void readPacketData(PacketBuffer buffer) throws IOException {
        entityID = buffer.readVarIntFromBuffer();
        motionX = buffer.readShort();
        motionY = buffer.readShort();
        motionZ = buffer.readShort();
    }

    @Override
    public void writePacketData(PacketBuffer buffer) throws IOException {
        buffer.writeVarIntToBuffer(entityID);
        buffer.writeShort(motionX);
        buffer.writeShort(motionY);
        buffer.writeShort(motionZ);
    }

    @Override
    public void processPacket(INetHandlerPlayClient handler) { handler.handleEntityVelocity(this); }

    public int getEntityID() { return entityID; }

    public int getMotionX() { return motionX; }

    public int getMotionY() { return motionY; }

    public int getMotionZ() { return motionZ; }
}
