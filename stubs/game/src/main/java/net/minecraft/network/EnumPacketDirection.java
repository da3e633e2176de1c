/*
 * Stand-in for the game: which way a packet travels, to the server or to the client.
 */
package net.minecraft.network;

public enum EnumPacketDirection {
    SERVERBOUND,
    CLIENTBOUND
}
