/*
 * Stand-in for the game: the client-side world.
 */
package net.minecraft.client.multiplayer;

import net.minecraft.world.World;

public class WorldClient extends World {
    public void tick() {
        updateEntities();
    }
}
