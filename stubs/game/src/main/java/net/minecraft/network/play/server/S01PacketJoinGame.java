/*
 * Stand-in for the game: the server puts the client into a world: the player's entity id, game
 * mode, dimension, difficulty, player limit, world type and whether the debug screen is reduced.
 */
package net.minecraft.network.play.server;

import java.io.IOException;

import net.minecraft.network.Packet;
import net.minecraft.network.PacketBuffer;
import net.minecraft.network.play.INetHandlerPlayClient;

/**
 * Keeps the raw byte, int and string values where the game converts them to its own types.
 */
public class S01PacketJoinGame implements Packet<INetHandlerPlayClient> {
    private int entityId;
    private int gameType;
    private int dimension;
    private int difficulty;
    private int maxPlayers;
    private String worldType;
    private boolean reducedDebugInfo;

    public S01PacketJoinGame() {
    }

    public S01PacketJoinGame(int entityId, int gameType, int dimension, int difficulty, int maxPlayers, String worldType,
                             boolean reducedDebugInfo) {
        this.entityId = entityId;
        this.gameType = gameType;
        this.dimension = dimension;
        this.difficulty = difficulty;
        this.maxPlayers = maxPlayers;
        this.worldType = worldType;
        this.reducedDebugInfo = reducedDebugInfo;
    }

    @Override
    public void readPacketData(PacketBuffer buffer) throws IOException {
        entityId = buffer.readInt();
        // The game splits the hardcore bit (8) off this byte before looking up the game type, but
        // this stub keeps the whole byte.
        gameType = buffer.readUnsignedByte();
        dimension = buffer.readByte();
        difficulty = buffer.readUnsignedByte();
        maxPlayers = buffer.readUnsignedByte();
        worldType = buffer.readStringFromBuffer(16);
        reducedDebugInfo = buffer.readBoolean();
    }

    @Override
    public void writePacketData(PacketBuffer buffer) throws IOException {
        buffer.writeInt(entityId);
        buffer.writeByte(gameType);
        buffer.writeByte(dimension);
        buffer.writeByte(difficulty);
        buffer.writeByte(maxPlayers);
        buffer.writeString(worldType);
        buffer.writeBoolean(reducedDebugInfo);
    }

    @Override
    public void processPacket(INetHandlerPlayClient handler) { handler.handleJoinGame(this); }

    public int getEntityId() { return entityId; }
}
