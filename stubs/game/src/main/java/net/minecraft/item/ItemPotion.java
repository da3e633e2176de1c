/*
 * Stand-in for the game: a potion. Its metadata says which: the low four bits the kind (1
 * regeneration, 2 speed, 3 fire resistance, 4 poison, 5 instant health, 6 night vision, 8
 * weakness, 9 strength, 10 slowness, 12 harming, 13 water breathing, 14 invisibility), bit 5 level
 * II, bit 6 the extended time and bit 14 a splash potion (e.g. 16421 splash instant health II).
 */
package net.minecraft.item;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.potion.PotionEffect;
import net.minecraft.world.World;

public class ItemPotion extends Item {
    /** The effect id of each of the sixteen kinds, 0 for none. */
    private static final int[] EFFECTS = {0, 10, 1, 12, 19, 6, 16, 0, 18, 5, 2, 0, 7, 13, 14, 0};
    private static final String[] NAMES = {"Water Bottle", "Regeneration", "Swiftness", "Fire Resistance", "Poison",
            "Healing", "Night Vision", "Potion", "Weakness", "Strength", "Slowness", "Potion", "Harming",
            "Water Breathing", "Invisibility", "Potion"};

    public ItemPotion() {
        super("Potion", 0);
        setHasSubtypes(true);
        setMaxStackSize(1);
    }

    /** A splash potion is thrown at once (the player gets its effects); another is drunk for 32 ticks. */
    @Override
    public ItemStack onItemRightClick(ItemStack stack, World world, EntityPlayer player) {
        if (!isSplash(stack.getMetadata())) {
            player.setItemInUse(stack, getMaxItemUseDuration(stack));
            return stack;
        }
        return onItemUseFinish(stack, world, player);
    }

    @Override
    public EnumAction getItemUseAction(ItemStack stack) { return EnumAction.DRINK; }

    @Override
    public int getMaxItemUseDuration(ItemStack stack) { return 32; }

    /** Drunk (or thrown): the player gets the effects. */
    @Override
    public ItemStack onItemUseFinish(ItemStack stack, World world, EntityPlayer player) {
        for (PotionEffect effect : getEffects(stack)) player.addPotionEffect(effect);
        --stack.stackSize;
        return stack;
    }

    public static boolean isSplash(int meta) { return (meta & 16384) != 0; }

    @Override
    public boolean hasEffect(ItemStack stack) {
        List<PotionEffect> effects = getEffects(stack);
        return effects != null && !effects.isEmpty();
    }

    /** The effects the potion gives (an instant one lasts a single tick). */
    public List<PotionEffect> getEffects(ItemStack stack) { return getEffects(stack.getMetadata()); }

    public List<PotionEffect> getEffects(int meta) {
        List<PotionEffect> effects = new ArrayList<>();
        int id = EFFECTS[meta & 15];
        if (id == 0) return effects;
        boolean instant = id == 6 || id == 7;
        int duration = instant ? 1 : (meta & 64) != 0 ? 9600 : 3600;
        if (isSplash(meta) && !instant) duration = duration * 3 / 4;
        effects.add(new PotionEffect(id, duration, (meta & 32) != 0 ? 1 : 0));
        return effects;
    }

    /** The water bottle, then each kind with an effect as a drinkable and a splash potion. */
    @Override
    public void getSubItems(List<ItemStack> subItems) {
        subItems.add(new ItemStack(this, 1, 0));
        for (int kind = 1; kind < 16; kind++) {
            if (EFFECTS[kind] == 0) continue;
            subItems.add(new ItemStack(this, 1, kind));
            subItems.add(new ItemStack(this, 1, kind | 16384));
        }
    }

    @Override
    public String getItemStackDisplayName(ItemStack stack) {
        String name = NAMES[stack.getMetadata() & 15];
        String kind = isSplash(stack.getMetadata()) ? "Splash " : "";
        return (stack.getMetadata() & 15) == 0 ? name : kind + "Potion of " + name;
    }
}
