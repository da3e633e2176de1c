/*
 * Stand-in for the game: the world border, centred on 0, 0 at the game's default size.
 */
package net.minecraft.world.border;

import net.minecraft.util.BlockPos;

public class WorldBorder {
    private double diameter = 6.0E7;

    public boolean contains(BlockPos pos) {
        return Math.abs(pos.getX() + 1) <= diameter / 2 && Math.abs(pos.getZ() + 1) <= diameter / 2;
    }

    public double getDiameter() { return diameter; }

    public void setTransition(double size) { this.diameter = size; }
}
