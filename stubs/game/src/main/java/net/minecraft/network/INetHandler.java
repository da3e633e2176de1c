/*
 * Stand-in for the game: a handler of packets of one connection state.
 */
package net.minecraft.network;

public interface INetHandler {
}
