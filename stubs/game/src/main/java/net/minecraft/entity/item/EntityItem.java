/*
 * Stand-in for the game: a dropped item stack lying in the world. It falls to the ground and
 * disappears after five minutes, as in the game.
 */
package net.minecraft.entity.item;

import net.minecraft.entity.Entity;
import net.minecraft.item.ItemStack;
import net.minecraft.world.World;

public class EntityItem extends Entity {
    private ItemStack stack;
    private int age;
    /** A random start angle for the turning of the drawn item. */
    public float hoverStart = (float) (Math.random() * Math.PI * 2);

    public EntityItem(World world, double x, double y, double z, ItemStack stack) {
        super(world);
        this.stack = stack;
        width = 0.25F;
        height = 0.25F;
        setPositionAndRotation(x, y, z, 0F, 0F);
    }

    public ItemStack getEntityItem() { return stack; }

    public void setEntityItemStack(ItemStack stack) { this.stack = stack; }

    public int getAge() { return age; }

    @Override
    public String getName() { return hasCustomName() ? getCustomNameTag() : "item." + stack.getDisplayName(); }

    @Override
    public void onUpdate() {
        super.onUpdate();
        motionY -= 0.04;
        moveEntity(0, motionY, 0);
        if (onGround) motionY = 0;
        if (++age >= 6000) setDead();
    }
}
