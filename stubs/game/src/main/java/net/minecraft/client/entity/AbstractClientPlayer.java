/*
 * Stand-in for the game: a player as the client sees it.
 */
package net.minecraft.client.entity;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.SharedMonsterAttributes;
import net.minecraft.entity.ai.attributes.IAttributeInstance;
import net.minecraft.item.Items;
import net.minecraft.world.World;

public abstract class AbstractClientPlayer extends EntityPlayer {
    protected AbstractClientPlayer(World world, String name) {
        super(world, name);
    }

    /** The skin texture; every player wears the default one (drawn blank). */
    public net.minecraft.util.ResourceLocation getLocationSkin() {
        return new net.minecraft.util.ResourceLocation("textures/entity/steve.png");
    }

    /**
     * How much wider the view gets: flying widens it by a tenth, and moving faster than walking
     * (sprinting, the speed effect) by half the gain in speed; drawing a bow narrows it.
     */
    public float getFovModifier() {
        float modifier = 1.0F;
        if (capabilities.isFlying) modifier *= 1.1F;
        IAttributeInstance speed = getEntityAttribute(SharedMonsterAttributes.movementSpeed);
        modifier = (float) (modifier * ((speed.getAttributeValue() / capabilities.getWalkSpeed() + 1.0) / 2.0));
        if (capabilities.getWalkSpeed() == 0.0F || Float.isNaN(modifier) || Float.isInfinite(modifier)) modifier = 1.0F;
        if (isUsingItem() && getItemInUse().getItem() == Items.bow) {
            float drawn = getItemInUseDuration() / 20.0F;
            drawn = drawn > 1.0F ? 1.0F : drawn * drawn;
            modifier *= 1.0F - drawn * 0.15F;
        }
        return modifier;
    }
}
