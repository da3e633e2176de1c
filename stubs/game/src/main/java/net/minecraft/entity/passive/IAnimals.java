/*
 * Stand-in for the game: marks animals.
 */
package net.minecraft.entity.passive;

public interface IAnimals {
}
