/*
 * Stand-in for the game: another player on the server, as the client sees it.
 */
package net.minecraft.client.entity;

import net.minecraft.world.World;

public class EntityOtherPlayerMP extends AbstractClientPlayer {
    public EntityOtherPlayerMP(World world, String name) {
        super(world, name);
    }
}
