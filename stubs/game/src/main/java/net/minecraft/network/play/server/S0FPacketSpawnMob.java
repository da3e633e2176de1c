/*
 * Stand-in for the game: a mob appears: its entity id, kind (EntityList id), position in 1/32
 * blocks and view angles in 1/256 turns. The game's metadata carries the name tag; the stand-in
 * writes it as a string (empty for none).
 */
package net.minecraft.network.play.server;

import java.io.IOException;

import net.minecraft.network.Packet;
import net.minecraft.network.PacketBuffer;
import net.minecraft.network.play.INetHandlerPlayClient;

/**
 * The game's packet also sends head yaw and three velocity shorts after pitch, and none of these
 * are written here.
 */
public class S0FPacketSpawnMob implements Packet<INetHandlerPlayClient> {
    private int entityId;
    private int type;
    private int x, y, z;
    private byte yaw, pitch;
    private String name;

    public S0FPacketSpawnMob() {
    }

    public S0FPacketSpawnMob(int entityId, int type, double x, double y, double z, float yaw, float pitch, String name) {
        this.entityId = entityId;
        this.type = type;
        this.x = (int) Math.floor(x * 32);
        this.y = (int) Math.floor(y * 32);
        this.z = (int) Math.floor(z * 32);
        // For example, yaw 90 gives 64, and yaw 270 gives 192, which the byte cast stores as -64.
        this.yaw = (byte) (yaw * 256 / 360);
        this.pitch = (byte) (pitch * 256 / 360);
        this.name = name == null ? "" : name;
    }

    @Override
    public void readPacketData(PacketBuffer buffer) throws IOException {
        entityId = buffer.readVarIntFromBuffer();
        type = buffer.readUnsignedByte();
        x = buffer.readInt();
        y = buffer.readInt();
        z = buffer.readInt();
        yaw = buffer.readByte();
        pitch = buffer.readByte();
        name = buffer.readStringFromBuffer(64);
    }

    @Override
    public void writePacketData(PacketBuffer buffer) throws IOException {
        buffer.writeVarIntToBuffer(entityId);
        buffer.writeByte(type);
        buffer.writeInt(x);
        buffer.writeInt(y);
        buffer.writeInt(z);
        buffer.writeByte(yaw);
        buffer.writeByte(pitch);
        buffer.writeString(name);
    }

    @Override
    public void processPacket(INetHandlerPlayClient handler) { handler.handleSpawnMob(this); }

    public int getEntityID() { return entityId; }

    public int getEntityType() { return type; }

    public int getX() { return x; }

    public int getY() { return y; }

    public int getZ() { return z; }

    public byte getYaw() { return yaw; }

    public byte getPitch() { return pitch; }

    public String getName() { return name; }
}
