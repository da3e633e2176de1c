/*
 * Stand-in for the game: a player as the client sees it.
 */
package net.minecraft.client.entity;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.world.World;

public abstract class AbstractClientPlayer extends EntityPlayer {
    protected AbstractClientPlayer(World world, String name) {
        super(world, name);
    }
}
