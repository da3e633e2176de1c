/*
 * Stand-in for the game: a stack of one item with its damage, as Minecraft 1.8.9 names it.
 */
package net.minecraft.item;

public final class ItemStack {
    public int stackSize;
    private final Item item;
    private int itemDamage;
    /** The lines of text a server gives the stack (the display lore of its tag); shown in its tooltip. */
    private java.util.List<String> lore = new java.util.ArrayList<>();
    /** Enchantments by id, with their levels. */
    private final java.util.Map<String, Integer> enchantments = new java.util.LinkedHashMap<>();

    public ItemStack(Item item, int stackSize, int damage) {
        this.item = item;
        this.stackSize = stackSize;
        this.itemDamage = damage;
    }

    public ItemStack(Item item) {
        this(item, 1, 0);
    }

    public ItemStack(Item item, int stackSize) {
        this(item, stackSize, 0);
    }

    public Item getItem() { return item; }

    public ItemStack useItemRightClick(net.minecraft.world.World world, net.minecraft.entity.player.EntityPlayer player) {
        return item.onItemRightClick(this, world, player);
    }

    public EnumAction getItemUseAction() { return item.getItemUseAction(this); }

    public int getMaxItemUseDuration() { return item.getMaxItemUseDuration(this); }

    public ItemStack onItemUseFinish(net.minecraft.world.World world, net.minecraft.entity.player.EntityPlayer player) {
        return item.onItemUseFinish(this, world, player);
    }

    public boolean hasEffect() { return item.hasEffect(this); }

    public boolean isItemEnchanted() { return !enchantments.isEmpty(); }

    public void addEnchantment(String id, int level) { enchantments.put(id, level); }

    /** The damage value read as the variant (potion kind, wool colour, ...). */
    public int getMetadata() { return itemDamage; }

    public int getItemDamage() { return itemDamage; }

    public void setItemDamage(int damage) { this.itemDamage = damage; }

    public int getMaxDamage() { return item.getMaxDamage(); }

    public String getDisplayName() { return item.getItemStackDisplayName(this); }

    public java.util.List<String> getLore() { return lore; }

    public void setLore(java.util.List<String> lines) { lore = new java.util.ArrayList<>(lines); }

    @Override
    public String toString() { return stackSize + "x" + getDisplayName() + "@" + itemDamage; }
}
