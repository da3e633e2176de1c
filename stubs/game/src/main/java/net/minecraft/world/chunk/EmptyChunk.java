/*
 * Stand-in for the game: a chunk that is not loaded (outside the stand-in's ground).
 */
package net.minecraft.world.chunk;

import net.minecraft.world.World;

public class EmptyChunk extends Chunk {
    public EmptyChunk(World world, int x, int z) {
        super(world, x, z);
    }

    @Override
    public int getHeightValue(int x, int z) { return 0; }

    @Override
    public boolean isEmpty() { return true; }
}
