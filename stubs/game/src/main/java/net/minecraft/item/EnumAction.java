/*
 * Stand-in for the game: what using an item with the use key does (EnumAction of 1.8.9): nothing,
 * eating, drinking, blocking with a sword or drawing a bow.
 */
package net.minecraft.item;

public enum EnumAction {
    NONE, EAT, DRINK, BLOCK, BOW
}
