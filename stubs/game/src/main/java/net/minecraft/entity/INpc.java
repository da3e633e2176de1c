/*
 * Stand-in for the game: marks villagers and other non-player characters.
 */
package net.minecraft.entity;

import net.minecraft.entity.passive.IAnimals;

public interface INpc extends IAnimals {
}
