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

    /** The player's row of the player list, or null. */
    protected net.minecraft.client.network.NetworkPlayerInfo getPlayerInfo() {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getMinecraft();
        return mc.getNetHandler() == null ? null : mc.getNetHandler().getPlayerInfo(getUniqueID());
    }

    /** The skin texture: the one of the player's row of the player list, else the default one. */
    public net.minecraft.util.ResourceLocation getLocationSkin() {
        net.minecraft.client.network.NetworkPlayerInfo info = getPlayerInfo();
        return info == null ? net.minecraft.client.resources.DefaultPlayerSkin.getDefaultSkin(getUniqueID()) : info.getLocationSkin();
    }

    /** "default" or "slim", the arms of the player's skin. */
    public String getSkinType() {
        net.minecraft.client.network.NetworkPlayerInfo info = getPlayerInfo();
        return info == null ? net.minecraft.client.resources.DefaultPlayerSkin.getSkinType(getUniqueID()) : info.getSkinType();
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
