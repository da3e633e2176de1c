/*
 * Stand-in for the game: the protocol's connection states and, for each direction, the packet
 * classes by id. Only the packets the stand-in and its server send are registered, under their
 * 1.8.9 ids.
 */
package net.minecraft.network;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.network.handshake.client.C00Handshake;
import net.minecraft.network.login.client.C00PacketLoginStart;
import net.minecraft.network.login.server.S00PacketDisconnect;
import net.minecraft.network.login.server.S02PacketLoginSuccess;
import net.minecraft.network.play.client.C17PacketCustomPayload;
import net.minecraft.network.play.server.S00PacketKeepAlive;
import net.minecraft.network.play.server.S01PacketJoinGame;
import net.minecraft.network.play.server.S02PacketChat;
import net.minecraft.network.play.server.S05PacketSpawnPosition;
import net.minecraft.network.play.server.S08PacketPlayerPosLook;
import net.minecraft.network.play.server.S0FPacketSpawnMob;
import net.minecraft.network.play.server.S12PacketEntityVelocity;
import net.minecraft.network.play.server.S19PacketEntityStatus;
import net.minecraft.network.play.server.S3FPacketCustomPayload;

public enum EnumConnectionState {
    HANDSHAKING(-1) {
        {
            registerPacket(EnumPacketDirection.SERVERBOUND, 0x00, C00Handshake.class);
        }
    },
    PLAY(0) {
        {
            registerPacket(EnumPacketDirection.CLIENTBOUND, 0x00, S00PacketKeepAlive.class);
            registerPacket(EnumPacketDirection.CLIENTBOUND, 0x01, S01PacketJoinGame.class);
            registerPacket(EnumPacketDirection.CLIENTBOUND, 0x02, S02PacketChat.class);
            registerPacket(EnumPacketDirection.CLIENTBOUND, 0x05, S05PacketSpawnPosition.class);
            registerPacket(EnumPacketDirection.CLIENTBOUND, 0x08, S08PacketPlayerPosLook.class);
            registerPacket(EnumPacketDirection.CLIENTBOUND, 0x0F, S0FPacketSpawnMob.class);
            registerPacket(EnumPacketDirection.CLIENTBOUND, 0x12, S12PacketEntityVelocity.class);
            registerPacket(EnumPacketDirection.CLIENTBOUND, 0x1A, S19PacketEntityStatus.class);
            registerPacket(EnumPacketDirection.CLIENTBOUND, 0x27, net.minecraft.network.play.server.S27PacketExplosion.class);
            registerPacket(EnumPacketDirection.CLIENTBOUND, 0x3F, S3FPacketCustomPayload.class);
            registerPacket(EnumPacketDirection.SERVERBOUND, 0x17, C17PacketCustomPayload.class);
        }
    },
    LOGIN(2) {
        {
            registerPacket(EnumPacketDirection.CLIENTBOUND, 0x00, S00PacketDisconnect.class);
            registerPacket(EnumPacketDirection.CLIENTBOUND, 0x02, S02PacketLoginSuccess.class);
            registerPacket(EnumPacketDirection.SERVERBOUND, 0x00, C00PacketLoginStart.class);
        }
    };

    private static final Map<Class<? extends Packet>, EnumConnectionState> STATES_BY_CLASS = new HashMap<>();

    private final int id;
    private final Map<EnumPacketDirection, Map<Integer, Class<? extends Packet>>> directionMaps =
            new EnumMap<>(EnumPacketDirection.class);

    EnumConnectionState(int id) {
        this.id = id;
    }

    public int getId() { return id; }

    /** The state of the id, or null for one the stand-in does not have. */
    public static EnumConnectionState getById(int id) {
        // The game also has a STATUS state with id 1, which this stub lacks, so getById(1) gives
        // null here.
        for (EnumConnectionState state : values()) if (state.id == id) return state;
        return null;
    }

    protected void registerPacket(EnumPacketDirection direction, int id, Class<? extends Packet> type) {
        // A repeated id overwrites the earlier class, and a repeated class is kept under both ids;
        // the game's registerPacket throws IllegalArgumentException for either.
        directionMaps.computeIfAbsent(direction, unused -> new HashMap<>()).put(id, type);
    }

    /** The state a packet belongs to. */
    public static EnumConnectionState getFromPacket(Packet packet) {
        return STATES_BY_CLASS.get(packet.getClass());
    }

    /** The packet's id in this state and direction, or null when it has none. */
    public Integer getPacketId(EnumPacketDirection direction, Packet packet) {
        for (Map.Entry<Integer, Class<? extends Packet>> entry : directionMaps.getOrDefault(direction, Map.of()).entrySet()) {
            if (entry.getValue() == packet.getClass()) return entry.getKey();
        }
        return null;
    }

    /** A new, empty packet of the id, or null for an unknown id. */
    public Packet getPacket(EnumPacketDirection direction, int id) throws ReflectiveOperationException {
        Class<? extends Packet> type = directionMaps.getOrDefault(direction, Map.of()).get(id);
        return type == null ? null : type.getConstructor().newInstance();
    }

    static {
        for (EnumConnectionState state : values()) {
            for (Map<Integer, Class<? extends Packet>> packets : state.directionMaps.values()) {
                // A class registered in two states ends up under the later one here, where the
                // game throws an Error instead.
                for (Class<? extends Packet> type : packets.values()) STATES_BY_CLASS.put(type, state);
            }
        }
    }
}
