/*
 * Stand-in for the game: the creative inventory; the stand-in shows it as the player inventory.
 */
package net.minecraft.client.gui.inventory;

import net.minecraft.entity.player.EntityPlayer;

public class GuiContainerCreative extends GuiInventory {
    public GuiContainerCreative(EntityPlayer player) {
        super(player);
    }
}
