/*
 * Stand-in for the game: the blocks of the stand-in's flat world.
 */
package net.minecraft.init;

import net.minecraft.block.Block;
import net.minecraft.block.material.Material;

public final class Blocks {
    public static final Block air = Block.registerBlock(0, "air", new Block(Material.air, "Air", 0F));
    public static final Block stone = Block.registerBlock(1, "stone", new Block(Material.rock, "Stone", 1.5F));
    public static final Block grass = Block.registerBlock(2, "grass", new Block(Material.grass, "Grass Block", 0.6F));
    public static final Block dirt = Block.registerBlock(3, "dirt", new Block(Material.ground, "Dirt", 0.5F));
    public static final Block water = Block.registerBlock(9, "water", new Block(Material.water, "Water", 100F));
    public static final Block glass = Block.registerBlock(20, "glass", new Block(Material.glass, "Glass", 0.3F));

    private Blocks() {
    }
}
