/*
 * Stand-in for the game: a filled map; held in the hand it shows the ground around the player.
 */
package net.minecraft.item;

public class ItemMap extends Item {
    public ItemMap() {
        super("Map", 0);
        setHasSubtypes(true);
    }
}
