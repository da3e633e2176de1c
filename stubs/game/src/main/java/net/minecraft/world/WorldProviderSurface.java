/*
 * Stand-in for the game: the provider of the overworld, with the sun's day cycle.
 */
package net.minecraft.world;

public class WorldProviderSurface extends WorldProvider {
}
