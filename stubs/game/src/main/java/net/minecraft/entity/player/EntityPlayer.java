/*
 * Stand-in for the game: a player, with a name, an inventory and capabilities.
 */
package net.minecraft.entity.player;

import net.minecraft.entity.EntityLivingBase;
import net.minecraft.item.ItemStack;
import net.minecraft.scoreboard.Scoreboard;
import net.minecraft.util.FoodStats;
import net.minecraft.world.World;

public abstract class EntityPlayer extends EntityLivingBase {
    public InventoryPlayer inventory = new InventoryPlayer(this);
    public PlayerCapabilities capabilities = new PlayerCapabilities();
    protected FoodStats foodStats = new FoodStats();
    private final String name;

    protected EntityPlayer(World world, String name) {
        super(world);
        this.name = name;
    }

    @Override
    public String getName() { return name; }

    public boolean isSpectator() { return false; }

    public FoodStats getFoodStats() { return foodStats; }

    @Override
    public ItemStack getHeldItem() { return inventory.getCurrentItem(); }

    public Scoreboard getWorldScoreboard() { return worldObj.getScoreboard(); }
}
