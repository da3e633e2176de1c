/*
 * Stand-in for the game: marks hostile mobs.
 */
package net.minecraft.entity.monster;

import net.minecraft.entity.passive.IAnimals;

public interface IMob extends IAnimals {
}
