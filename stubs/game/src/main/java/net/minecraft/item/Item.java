/*
 * Stand-in for the game: an item kind, known by its name and its durability. The kinds the game
 * knows are in itemRegistry under their numeric id and name (see Items); an item made elsewhere
 * (a renamed armour piece of the `armor` command) has no id.
 */
package net.minecraft.item;

import net.minecraft.block.Block;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.util.RegistryNamespaced;
import net.minecraft.util.ResourceLocation;
import net.minecraft.world.World;

public class Item {
    public static final RegistryNamespaced<ResourceLocation, Item> itemRegistry = new RegistryNamespaced<>();
    private final String name;
    private final int maxDamage;
    protected boolean hasSubtypes;
    protected int maxStackSize = 64;

    public Item(String name, int maxDamage) {
        this.name = name;
        this.maxDamage = maxDamage;
    }

    public int getMaxDamage() { return maxDamage; }

    /** Registers an item kind under its id and name (minecraft:<textualId>). */
    public static Item registerItem(int id, String textualId, Item item) {
        itemRegistry.register(id, new ResourceLocation(textualId), item);
        return item;
    }

    /** The numeric id of the item kind, or -1 when it is not registered. */
    public static int getIdFromItem(Item item) { return item == null ? 0 : itemRegistry.getIDForObject(item); }

    public static Item getItemById(int id) { return itemRegistry.getObjectById(id); }

    /** The item form of a block, or null. */
    public static Item getItemFromBlock(Block block) {
        for (Item item : itemRegistry) {
            if (item instanceof ItemBlock && ((ItemBlock) item).getBlock() == block) return item;
        }
        return null;
    }

    /** Whether the item, used as a tool, harvests the block; the stand-in's pickaxe-less items harvest what needs no tool. */
    public boolean canHarvestBlock(Block block) { return block.getMaterial().isToolNotRequired(); }

    /** By name (stone, minecraft:stone) or numeric id, or null. */
    public static Item getByNameOrId(String id) {
        Item item = itemRegistry.getObject(new ResourceLocation(id));
        if (item == null) {
            try {
                item = getItemById(Integer.parseInt(id));
            } catch (NumberFormatException notNumber) {
                // no such item
            }
        }
        return item;
    }

    /** Using the item with the use key; returns the stack left in the hand. */
    public ItemStack onItemRightClick(ItemStack stack, World world, EntityPlayer player) { return stack; }

    /** What using the item with the use key does, and for how many ticks at most. */
    public EnumAction getItemUseAction(ItemStack stack) { return EnumAction.NONE; }

    public int getMaxItemUseDuration(ItemStack stack) { return 0; }

    /** The use ran its full time (eaten, drunk); returns the stack left in the hand. */
    public ItemStack onItemUseFinish(ItemStack stack, World world, EntityPlayer player) { return stack; }

    /** Whether the stack shimmers (enchanted, potions with effects). */
    public boolean hasEffect(ItemStack stack) { return stack.isItemEnchanted(); }

    /** The colour a layer of the item's model is tinted with: the stand-in's colour of the item's name. */
    public int getColorFromItemStack(ItemStack stack, int tintIndex) {
        return 0x404040 + (stack.getDisplayName().hashCode() & 0xBFBFBF);
    }

    public boolean getHasSubtypes() { return hasSubtypes; }

    public Item setHasSubtypes(boolean subtypes) {
        this.hasSubtypes = subtypes;
        return this;
    }

    public int getItemStackLimit() { return maxStackSize; }

    public Item setMaxStackSize(int size) {
        this.maxStackSize = size;
        return this;
    }

    public String getItemStackDisplayName(ItemStack stack) { return name; }

    /** The stacks of this item the creative inventory lists. */
    public void getSubItems(java.util.List<ItemStack> subItems) { subItems.add(new ItemStack(this, 1, 0)); }
}
