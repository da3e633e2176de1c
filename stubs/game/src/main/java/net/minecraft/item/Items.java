/*
 * Stand-in for the game: the item kinds the stand-in knows, registered in Item.itemRegistry under
 * their Minecraft 1.8.9 ids and names.
 */
package net.minecraft.item;

import net.minecraft.init.Blocks;

public final class Items {
    public static final Item stone = Item.registerItem(1, "stone", new ItemBlock(Blocks.stone));
    public static final Item grass = Item.registerItem(2, "grass", new ItemBlock(Blocks.grass));
    public static final Item dirt = Item.registerItem(3, "dirt", new ItemBlock(Blocks.dirt));
    public static final Item planks = Item.registerItem(5, "planks", new ItemBlock("Wood Planks"));
    public static final Item wool = Item.registerItem(35, "wool", new ItemBlock("Wool").setHasSubtypes(true));
    public static final Item tnt = Item.registerItem(46, "tnt", new ItemBlock("TNT"));
    public static final Item pumpkin = Item.registerItem(86, "pumpkin", new ItemBlock(Blocks.pumpkin));
    public static final Item torch = Item.registerItem(50, "torch", new ItemBlock("Torch"));
    public static final Item chest = Item.registerItem(54, "chest", new ItemBlock("Chest"));
    public static final Item bow = Item.registerItem(261, "bow", new ItemBow());
    public static final Item arrow = Item.registerItem(262, "arrow", new Item("Arrow", 0));
    public static final Item iron_sword = Item.registerItem(267, "iron_sword", new ItemSword("Iron Sword", 250));
    public static final Item diamond_sword = Item.registerItem(276, "diamond_sword",
            new ItemSword("Diamond Sword", 1561));
    public static final Item bread = Item.registerItem(297, "bread", new ItemFood("Bread", 5, 0.6F));
    /**
     * The game makes the diamond armour pieces ItemArmor of the DIAMOND material; here they are
     * plain Item, so instanceof ItemArmor checks fail on them.
     */
    public static final Item diamond_helmet = Item.registerItem(310, "diamond_helmet",
            new Item("Diamond Helmet", 363).setMaxStackSize(1));
    public static final Item diamond_chestplate = Item.registerItem(311, "diamond_chestplate",
            new Item("Diamond Chestplate", 528).setMaxStackSize(1));
    public static final Item diamond_leggings = Item.registerItem(312, "diamond_leggings",
            new Item("Diamond Leggings", 495).setMaxStackSize(1));
    public static final Item diamond_boots = Item.registerItem(313, "diamond_boots",
            new Item("Diamond Boots", 429).setMaxStackSize(1));
    /**
     * In the game the golden apple is ItemAppleGold and can be eaten even when not hungry; this
     * ItemFood only starts eating when the player needs food.
     */
    public static final Item golden_apple = Item.registerItem(322, "golden_apple",
            new ItemFood("Golden Apple", 4, 1.2F).setHasSubtypes(true));
    public static final Item fishing_rod = Item.registerItem(346, "fishing_rod", new ItemFishingRod());
    public static final Item filled_map = Item.registerItem(358, "filled_map", new ItemMap());
    public static final Item cooked_beef = Item.registerItem(364, "cooked_beef", new ItemFood("Steak", 8, 0.8F));
    public static final Item ender_pearl = Item.registerItem(368, "ender_pearl", new Item("Ender Pearl", 0).setMaxStackSize(16));
    public static final Item potionitem = Item.registerItem(373, "potion", new ItemPotion());
    public static final Item spawn_egg = Item.registerItem(383, "spawn_egg", new Item("Spawn Egg", 0).setHasSubtypes(true));
    public static final Item name_tag = Item.registerItem(421, "name_tag", new Item("Name Tag", 0));

    private Items() {
    }
}
